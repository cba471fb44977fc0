/*
 * Drives the text-decoration colour panel, where the user edits a focused text stamp's fill
 * colour, stroke width, outline colour and outline width with either a palette picker or an HSV
 * picker. lazyInit inflates the panel once, and showTextColorUI copies the focused stamp's
 * TextInfo into working fields that the picker callbacks then change. Each change renders a fresh
 * text bitmap on a worker thread and posts it to the stamp on the UI thread. At most one render
 * runs at a time, and calls that arrive during a render are folded into one rerun. Closing commits
 * the working values to the stamp, while back or cancel can restore or reopen the text input
 * screen.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.TextInputActivity;
import jp.quatenex.pick.android.camera.activity.TextInputActivity.TextResultType;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.deco.helper.DecoUIChanger;
import jp.quatenex.pick.android.camera.deco.helper.TextImageHelper;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.android.camera.deco.widget.TextColorPicker;
import jp.quatenex.pick.android.camera.deco.widget.TextHsvColorPickerStrategy;
import jp.quatenex.pick.android.camera.deco.widget.TextPaletteColorPickerStrategy;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextColorController implements NStatModeAware {
	private static final LogObject LOG = new LogObject("TextColorController");
	
	/**
	 * Text colours for the Fill and Outline tab buttons in their unselected and selected states;
	 * setFillOrStrokeBtnSelected applies them.
	 */
	private static final int NO_SELECTED_BUTTON_TEXT_COLOR = 0xff7c7c7c;
	private static final int SELECTED_BUTTON_TEXT_COLOR = 0xfffffefe;
	private static final int ANIM_DURATION = 300;
	
	public static final String AREA_CODE_TCM = "cmr_tcm";

	private int color = Color.BLACK;
	/**
	 * -1 is the unset value; setDefaultInfo replaces it with 0 for the stroke and 25 for the
	 * outline when it loads a stamp.
	 */
	private float textStrokeWidth = -1;
	private float outlineWidth = -1;
	/**
	 * The outline width that is actually rendered, never below 5.0; it is kept apart from
	 * outlineWidth so the slider value is unchanged.
	 */
	private float effectiveOutlineWidth = 5.0F;
	private int outlineColor = 0x00000000;
	/**
	 * Snapshot of the focused stamp when the panel opened; it is the baseline for deciding whether
	 * anything changed and for what the close button commits.
	 */
	private TextInfo originTextInfo = new TextInfo();
	
	private ColorPickerType type;
	
	private TextResultType textResultType = TextResultType.NONE;

	private Activity owner;
	private StampController stampCtl;
	private MarginController marginCtl;
	private DecoModel decoModel;
	private OnStateChangedListener stateChangedListener;
	
	private TextImageHelper textImageHelper;
	
	private View gnbLayout;
	private TextHsvColorPickerStrategy hsvColorPicker;
	private TextPaletteColorPickerStrategy paletteColorPicker;
	private TextColorPicker textColorPicker;
	
	private boolean inited = false;

	/**
	 * Last palette/HSV choice for each mode, so switching between Fill and Outline returns to the
	 * picker kind last used in that mode.
	 */
	private ColorPickerType prevFillType = ColorPickerType.FILL_PALETTE;
	private ColorPickerType prevOutlineType = ColorPickerType.OUT_LINE_PALETTE;
	
	private View closeBtn;
	private TextView fillBtn;
	private TextView outlineBtn;

	TextColorPicker.OnStatusChangedListener statusChangedListener = new TextColorPicker.OnStatusChangedListener() {

		@Override
		public void onColorChanged(int color) {
			// Compares against the working value of whichever mode is active.
			int prevColor = (type.isFillType()) ? TextColorController.this.color : outlineColor; 
			
			if (prevColor != color) {
				int prevAlpha = Color.alpha(prevColor);
				int curAlpha = Color.alpha(color);
				// A change from one fully transparent colour to another is ignored, e.g.
				// 0x00000000 to 0x00FFFFFF, because both alphas are 0 and the text would look the
				// same.
				if(prevAlpha != 0 || curAlpha != 0) {
					if(type.isFillType()) {
						TextColorController.this.color = color;
						// In fill mode the thickness slider stays usable while either the fill or
						// the outline is non-zero.
						textColorPicker.setSeekbarEnabled(TextColorController.this.color != 0 || outlineColor != 0);
					}
					else {
						outlineColor = color;
						textColorPicker.setSeekbarEnabled(outlineColor != 0);
					}
					applyTextColor();
				}
			}
		}

		@Override
		public void onStrokeWidthChanged(int width) {
			if (textStrokeWidth != width) {
				textStrokeWidth = width;
				
				applyTextColor();
			}
		}

		@Override
		public void onOutlineWidthChanged(int width) {
			if (outlineWidth != width) {
				outlineWidth = width;
				// The effective width is recomputed before rendering, because the render thread
				// reads effectiveOutlineWidth and not outlineWidth.
				setEffectiveOutlineWidth();

				applyTextColor();
			}
		}

		@Override
		public void onMoveHSVColorPicker() {
			NStatHelper.sendEvent(getNStatMode(), AREA_CODE_TCM, "movetodetail");
			toggleTextColorUI();
		}
	};

	/**
	 * Render pipeline state: textColorThread is the render in flight, threadReserved records that
	 * values changed while it ran, and handler is bound to the looper of the thread that builds
	 * the controller.
	 */
	private RunTextColorReserved runTextColorIfReserved = new RunTextColorReserved();
	private boolean threadReserved;
	private Thread textColorThread;
	private Handler handler = new Handler();

	public TextColorController(Activity owner, StampController stampCtl, MarginController marginCtl,
			DecoModel decoModel,
			OnStateChangedListener stateChangedListener) {
		this.owner = owner;
		this.stampCtl = stampCtl;
		this.marginCtl = marginCtl;
		this.decoModel = decoModel;
		this.stateChangedListener = stateChangedListener;
	}

	/**
	 * Idempotent: inflating the three ViewStubs a second time would fail, because each stub is
	 * replaced by its layout on the first inflate.
	 */
	public void lazyInit() {
		if(inited) {
			return;
		}

		inited = true;

		ViewStub colorTopStub = (ViewStub)owner.findViewById(R.id.text_bottom_color_top_stub); 
		colorTopStub.inflate();

		ViewStub hsvColorStub = (ViewStub)owner.findViewById(R.id.text_bottom_hsv_color_stub); 
		hsvColorStub.inflate();

		ViewStub paletteColorStub = (ViewStub)owner.findViewById(R.id.text_bottom_palette_color_stub); 
		paletteColorStub.inflate();
		
		// The helpers and both pickers are created only after the stubs are inflated, and
		// initViews and the inflated-id lookup below depend on the inflated layouts.
		textImageHelper = new TextImageHelper(owner);
		
		paletteColorPicker = new TextPaletteColorPickerStrategy(owner, decoModel.isBeautyMode());
		paletteColorPicker.setOnColorChangedListener(statusChangedListener);
		hsvColorPicker = new TextHsvColorPickerStrategy(owner, decoModel.isBeautyMode());
		hsvColorPicker.setOnColorChangedListener(statusChangedListener);

		initViews();
		// Starts in Fill mode on the palette; init=true is passed as the last argument, so
		// setThicknessSeekBarProperties receives false as its third argument.
		setFillOrStrokeBtnSelected(true);
		setPickerType(ColorPickerType.FILL_PALETTE, true);
		View textBottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
		
		// 이곳을 터치해도 아래 레이어와 이벤트가 연결되지 않도록 하기 위해 리스너를 등록함.
		textBottomColorTopLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams(); 
				int margin = params.topMargin;
				// The top margin may be negative, so its magnitude is used; e.g. with topMargin
				// -40, touches with y < 40 return false and are not consumed.
				margin = Math.abs(margin);
				float y = e.getY();
				return (y >= margin);
			}
		});
	}
	
	private void initViews() {
		this.gnbLayout = owner.findViewById(R.id.menubar_layout);
		
		closeBtn = owner.findViewById(R.id.text_color_close_btn);
		closeBtn.setBackgroundColor(0);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The analytics event is chosen by picker kind and by whether the close button is
				// selected, which means the current values differ from the originals.
				if(type.isPaletteType()) {
					NStatHelper.sendEvent(getNStatMode(), AREA_CODE_TCM, v.isSelected() ? "palletdone" : "palletcancel");
				}
				else {
					NStatHelper.sendEvent(getNStatMode(), AREA_CODE_TCM, v.isSelected() ? "detaildone" : "detailcancel");
				}
				onClickCloseBtn();
			}
		});
		View closeBtnLayout = owner.findViewById(R.id.text_color_close_btn_layout);
		closeBtnLayout.setBackgroundResource(R.drawable.camera_color_bg01);
		
		fillBtn = (TextView)owner.findViewById(R.id.text_color_fill_btn);
		fillBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickFillBtn();
			}
		});
		outlineBtn = (TextView)owner.findViewById(R.id.text_color_outline_btn);
		outlineBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickOutLineBtn();
			}
		});
		
		owner.findViewById(R.id.hsv_color_switch_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(getNStatMode(), AREA_CODE_TCM, "movetocolor");
				toggleTextColorUI();
			}
		});
	}
	
	/**
	 * Selects one tab and raises it, then raises the background and shadow layers above it; the
	 * shadow's selected state follows the Outline tab.
	 */
	private void setFillOrStrokeBtnSelected(boolean isFillBtn) {
		fillBtn.setSelected(isFillBtn);
		outlineBtn.setSelected(!isFillBtn);
		
		if (isFillBtn) {
			fillBtn.setTextColor(SELECTED_BUTTON_TEXT_COLOR);
			outlineBtn.setTextColor(NO_SELECTED_BUTTON_TEXT_COLOR);
			fillBtn.bringToFront();
		}
		else {
			fillBtn.setTextColor(NO_SELECTED_BUTTON_TEXT_COLOR);
			outlineBtn.setTextColor(SELECTED_BUTTON_TEXT_COLOR);
			outlineBtn.bringToFront();
		}
		
		View bgLayout = owner.findViewById(R.id.text_color_bg_layout);
		bgLayout.bringToFront();
		View shadowLayout = owner.findViewById(R.id.text_color_shadow);
		shadowLayout.setSelected(!isFillBtn);
		shadowLayout.bringToFront();
	}

	private void setCloseBtnSelected(TextInfo textInfo, int color, float strokeWidth, float outlineWidth, int outlineColor) {
		boolean isSame = false;
		
		// Despite its name, the variable becomes true when the fill differs: the colour, or the
		// stroke width once it is positive.
		boolean isSameFill = textInfo.textColor != color;
		if (strokeWidth > 0) {
			isSameFill |= textInfo.textStrokeWidth != strokeWidth;
		}
		
		// the outline width only counts when both the original and the current outline are visible
		boolean isSameOutline = textInfo.textOutlineColor != outlineColor;
		if (outlineWidth > 0 && textInfo.textOutlineColor != 0 && outlineColor != 0) {
			isSameOutline |= textInfo.textOutlineWidth != outlineWidth;
		}
		
		// The button is selected, meaning "changes pending", when either part differs or the panel
		// was opened from a text input result.
		isSame = isSameFill || isSameOutline;
		isSame |= textResultType != TextResultType.NONE;
		
		closeBtn.setSelected(isSame);
	}
	
	private void onClickCloseBtn() {
		DecoUIChanger.setGnbBtnEnabled(this.gnbLayout, true);
		hideTextColorUI(true);

		// Only writes to the stamp when the picker type or any colour or width differs from the
		// snapshot, so closing unchanged avoids a redundant bitmap rebuild.
		if (originTextInfo.type != type
				|| originTextInfo.textColor != color
				|| originTextInfo.textStrokeWidth != textStrokeWidth
				|| originTextInfo.textOutlineWidth != outlineWidth
				|| originTextInfo.textOutlineColor != outlineColor) {
			
			originTextInfo.setInfo(color, textStrokeWidth, outlineWidth, outlineColor, type);
			stampCtl.changeFocusedBitmap(originTextInfo);

			// A colour is passed to the history only when the palette picker reports it as a
			// natural colour; otherwise null is passed for that slot.
			Integer fillColor = (paletteColorPicker.isNaturalColorSelected(color)) ? new Integer(color) : null;
			Integer outlineColor = (paletteColorPicker.isNaturalColorSelected(this.outlineColor)) ? new Integer(this.outlineColor) : null;
			hsvColorPicker.saveColorHistory(fillColor, outlineColor);
		}
	}
	
	private void onClickFillBtn() {
		// Does nothing if Fill is already active, so tapping the selected tab does not toggle the
		// mode.
		if(!type.isFillType()) {
			setFillOrStrokeBtnSelected(true);
			toggleTextModeUI();
		}
	}
	
	private void onClickOutLineBtn() {
		if(type.isFillType()) {
			setFillOrStrokeBtnSelected(false);
			toggleTextModeUI();
		}
	}

	/**
	 * Returns true and consumes back only while the panel is visible. A font or history result
	 * discards the new stamp and reopens that input screen; the font path is reset only for the
	 * font case. Pending changes made in the panel ask for confirmation, and anything else just
	 * closes.
	 */
	public boolean onBackPressed(int resultCode, TextTabType lastTabType, int gridHeight, Rect margin) {
		if(isColorPickerShowing()) {
			NStatHelper.sendEvent(getNStatMode(), DecoType.TEXT.nStatAreaCode, "backbutton");
			if (textResultType == TextResultType.TEXT_FONT) {
				stampCtl.selectStamp(null, DecoType.TEXT, false);
				stampCtl.deleteFocusedStamp();
				originTextInfo.resetTextFontPath();
				TextInputActivity.startFontActivityForResult(owner, resultCode, lastTabType, gridHeight, 
						decoModel.getOriginalImgPixelSize(), margin, TextResultType.TEXT_FONT, originTextInfo, decoModel.isBeautyMode());
			} else if (textResultType == TextResultType.TEXT_HISTORY) {
				stampCtl.selectStamp(null, DecoType.TEXT, false);
				stampCtl.deleteFocusedStamp();
				TextInputActivity.startHistoryActivityForResult(owner, resultCode, lastTabType, gridHeight, 
						decoModel.getOriginalImgPixelSize(), margin, TextResultType.TEXT_HISTORY, decoModel.isBeautyMode());
			} else if (closeBtn.isSelected() && (textResultType == TextResultType.NONE)) {
				showCancelDialog();
		} else {
				DecoUIChanger.setGnbBtnEnabled(gnbLayout, true);
				hideTextColorUI(true);
			}
			
			return true;
		}
		else {
			return false;
		}
	}

	private void showCancelDialog() {
		// Only the positive button acts: it reloads the focused stamp, which drops the unsaved
		// colour edits, and closes the panel; the other button leaves the panel open.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					stampCtl.reloadFocusedStamp(true);
					DecoUIChanger.setGnbBtnEnabled(gnbLayout, true);
					hideTextColorUI(true);
				}
			}
		};
		CustomAlertDialog.show(owner, R.string.common_cancel_message, R.string.alert_common_cancel_message_positive,
				R.string.alert_canceling_cancel, listener, null);
	}
	
	public void setPickerType(ColorPickerType type) {
		setPickerType(type, false);
	}
	
	/**
	 * Calls lazyInit first, so it is safe as the first call into the controller. It then selects
	 * the strategy object, loads the active mode's colour and thickness into it, and refreshes the
	 * slider and close-button state.
	 */
	public void setPickerType(ColorPickerType type, boolean init) {

		lazyInit();

		this.type = type;

		textColorPicker = (type.isPaletteType()) ? paletteColorPicker : hsvColorPicker;
		
		textColorPicker.setFillTypeEnabled(type.isFillType());

		int color = (type.isFillType()) ? this.color : outlineColor;
		textColorPicker.setColor(color);
		
		// The first thickness argument is 20 in fill mode and 50 in outline mode; the current
		// value comes from the matching working width.
		int menuThickness = (type.isFillType()) ? 20 : 50;
		int thickness = (type.isFillType()) ? (int)textStrokeWidth : (int)outlineWidth;
		textColorPicker.setThicknessSeekBarProperties(menuThickness, thickness, !init);
		
		boolean enabled = false;
		if(type.isFillType()) {
			// The fill slider is enabled when there is a fill colour or a visible outline with a
			// non-zero width; the outline slider only needs a non-zero outline colour.
			enabled = (color != 0 || (outlineColor != 0 && outlineWidth != 0));
		}
		else {
			enabled = (outlineColor != 0);
		}
		textColorPicker.setSeekbarEnabled(enabled);
		
		setCloseBtnSelected(originTextInfo, this.color, textStrokeWidth, outlineWidth, outlineColor);
	}

	public ColorPickerType getPickerType() {
		return type;
	}

	public void showTextColorUI(boolean isAnimation) {
		showTextColorUI(isAnimation, TextResultType.NONE);
	}
	
	/**
	 * setDefaultInfo must run first, because the remembered per-mode types and setPickerType both
	 * read the freshly loaded snapshot.
	 */
	public void showTextColorUI(boolean isAnimation, final TextResultType textResultType) {
		setDefaultInfo();
		final ColorPickerType prevType = originTextInfo.type;
		// The mode the stamp was saved in keeps its picker kind, and the other mode starts on its
		// palette.
		if(prevType.isFillType()) {
			prevFillType = prevType;
			prevOutlineType = ColorPickerType.OUT_LINE_PALETTE;
		}
		else {
			prevFillType = ColorPickerType.FILL_PALETTE;
			prevOutlineType = prevType;
		}

		setPickerType(originTextInfo.type, true);
		setFillOrStrokeBtnSelected(originTextInfo.type.isFillType());
		// Assigned after setPickerType, so the close-button state computed there uses the previous
		// result type; it is overwritten below.
		this.textResultType = textResultType;
		
		View textBottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
		final View innerLayout = textColorPicker.getAnimationLayout(); 
		if(isAnimation) {
			// Animates only when both layers are hidden, so calling this while the panel is
			// already open does not replay the slide-in.
			if (textBottomColorTopLayout.getVisibility() != View.VISIBLE && innerLayout.getVisibility() != View.VISIBLE) {
			AnimationHelper.switchVerticalityAnimationWithDelta(textBottomColorTopLayout, 
					textBottomColorTopLayout.getBottom() - textBottomColorTopLayout.getTop(), true, null);
				AnimationHelper.switchVerticalityAnimationWithDelta(innerLayout, 
						innerLayout.getBottom() - innerLayout.getTop(), true, null);
			}
		}
		
		textBottomColorTopLayout.setVisibility(View.VISIBLE);
		innerLayout.setVisibility(View.VISIBLE);
		textBottomColorTopLayout.bringToFront();
		innerLayout.bringToFront();

		// show color
		textColorPicker.setColor(type.isFillType() ? color : outlineColor);

		// On open nothing has changed yet, so the button reports pending changes only for a text
		// input result.
		closeBtn.setSelected(textResultType != TextResultType.NONE);
		stateChangedListener.onChangedDetailLayoutVisibility(true);
	}
	
	private void setDefaultInfo() {
		originTextInfo = stampCtl.getTextInfoFromFocusedStamp();

		if (originTextInfo.textStrokeWidth <= -1) {
			originTextInfo.textStrokeWidth = 0;
		}
		// An unset outline width opens at 25.
		if (originTextInfo.textOutlineWidth <= -1) {
			originTextInfo.textOutlineWidth = 25.0F;
		}

		textStrokeWidth = originTextInfo.textStrokeWidth;
		color = originTextInfo.textColor;
		outlineColor = originTextInfo.textOutlineColor;
		outlineWidth = originTextInfo.textOutlineWidth;
		setEffectiveOutlineWidth();
	}

	private void setEffectiveOutlineWidth() {
		effectiveOutlineWidth = outlineWidth;
		if (effectiveOutlineWidth < 5.0F) {
			effectiveOutlineWidth = 5.0F;
		}
	}
	
	/**
	 * Uses textColorPicker, so it assumes setPickerType or showTextColorUI has already run.
	 */
	public void hideTextColorUI(boolean isAnimation) {
		View textBottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
		final View innerLayout = textColorPicker.getAnimationLayout(); 
		if(isAnimation) {
			// The slide-out runs only if both layers are currently visible; the views are hidden
			// immediately either way.
			if (textBottomColorTopLayout.getVisibility() == View.VISIBLE && innerLayout.getVisibility() == View.VISIBLE) {
			AnimationHelper.switchVerticalityAnimationWithDelta(textBottomColorTopLayout, 
					textBottomColorTopLayout.getBottom() - textBottomColorTopLayout.getTop(), false, ANIM_DURATION, null);
				AnimationHelper.switchVerticalityAnimationWithDelta(innerLayout, 
						innerLayout.getBottom() - innerLayout.getTop(), false, ANIM_DURATION, null);
			}
		}
		
		textBottomColorTopLayout.setVisibility(View.GONE);
		innerLayout.setVisibility(View.GONE);

		stateChangedListener.onChangedDetailLayoutVisibility(false);
	}

	public void toggleTextModeUI() {
		final ColorPickerType newType;

		// Saves the current type for its mode and takes the saved type of the other mode. E.g.
		// from FILL_HSV with prevOutlineType OUT_LINE_PALETTE it goes to OUT_LINE_PALETTE, and
		// toggling back returns to FILL_HSV.
		if(type.isFillType()) {
			prevFillType = type;
			newType = prevOutlineType;
		}
		else {
			prevOutlineType = type;
			newType = prevFillType;
		}

		final View textBottomPaletteColorLayout = paletteColorPicker.getAnimationLayout();
		final View textBottomHsvColorLayout = hsvColorPicker.getAnimationLayout();

		// Swaps visibility without animation, unlike toggleTextColorUI.
		if(newType.isPaletteType()) {
			textBottomHsvColorLayout.setVisibility(View.GONE);
			textBottomPaletteColorLayout.setVisibility(View.VISIBLE);
			textBottomPaletteColorLayout.bringToFront();
		}
		else {
			textBottomPaletteColorLayout.setVisibility(View.GONE);
			textBottomHsvColorLayout.setVisibility(View.VISIBLE);
			textBottomHsvColorLayout.bringToFront();
		}
		
		setPickerType(newType);		
	}
	
 	/**
 	 * Keeps the current fill/outline mode and flips palette and HSV, with a horizontal slide
 	 * between the two layouts.
 	 */
 	public void toggleTextColorUI() {
		final ColorPickerType newType;

		if(type.isFillType()) {
			newType = (type == ColorPickerType.FILL_PALETTE) ? ColorPickerType.FILL_HSV : ColorPickerType.FILL_PALETTE;
		}
		else {
			newType = (type == ColorPickerType.OUT_LINE_PALETTE) ? ColorPickerType.OUT_LINE_HSV : ColorPickerType.OUT_LINE_PALETTE;
		}
 		showTextColorUIToggleAnimation(newType.isPaletteType());

 		setPickerType(newType);		
 	}
 	
 	private void showTextColorUIToggleAnimation(boolean isActivePalatte) {
		final View textBottomPaletteColorLayout = paletteColorPicker.getAnimationLayout();
		final View textBottomHsvColorLayout = hsvColorPicker.getAnimationLayout();
		
		AnimationHelper.switchHorizontalityAnimation(textBottomPaletteColorLayout, isActivePalatte, isActivePalatte, null);
		AnimationHelper.switchHorizontalityAnimation(textBottomHsvColorLayout, !isActivePalatte, isActivePalatte, null);

		textBottomPaletteColorLayout.setVisibility((isActivePalatte) ? View.VISIBLE : View.GONE);
		textBottomHsvColorLayout.setVisibility((!isActivePalatte) ? View.VISIBLE : View.GONE);
		// Both layouts are raised, palette first, so the HSV layout ends on top of the palette
		// when both are drawn.
		textBottomPaletteColorLayout.bringToFront();
		textBottomHsvColorLayout.bringToFront();
	}

 	/**
 	 * Null-checked throughout, because it may run before lazyInit has inflated the panel or chosen
 	 * a picker.
 	 */
 	public void bringToFrontLayout() {
 		View textBottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
		if(textBottomColorTopLayout != null && textBottomColorTopLayout.getVisibility() == View.VISIBLE) {
			textBottomColorTopLayout.bringToFront();
		}

		if(textColorPicker != null) {
			View layout = textColorPicker.getAnimationLayout();
			if(layout != null && layout.getVisibility() == View.VISIBLE) {
				layout.bringToFront();
			}
		}
	}
 	
 	public boolean isColorPickerShowing() {
		View textBottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
		// Before inflation the inflated id is not found and this returns false.
		return (textBottomColorTopLayout != null && textBottomColorTopLayout.getVisibility() == View.VISIBLE);
 	}

	/**
	 * Coalesces renders: while a thread is alive, a call only marks a rerun. The finishing thread
	 * then starts one new render with whatever the fields hold by then, so ten quick slider moves
	 * cause at most one extra render.
	 */
	private void applyTextColor() {
		if (textColorThread != null && textColorThread.isAlive()) {
			LOG.debug("applyTextColor() reserved, return");
			threadReserved = true;
			return;
		}

		runTextColorAsync();
	}

	private void runTextColorAsync() {
		// The flag is cleared before the new thread captures the current values, so changes made
		// after this point mark a fresh rerun.
		threadReserved = false;
		textColorThread = new TextColorThread(textStrokeWidth, color, effectiveOutlineWidth, outlineColor);
		textColorThread.start();
	}

	/**
	 * The worker copies the colour and width values in its constructor, so each render uses a
	 * consistent set even if the fields change while it runs.
	 */
	private class TextColorThread extends Thread {

		private int color;
		private float textStrokeWidth;
		private float outlineWidth;
		private int outlineColor;

		public TextColorThread(float textStrokeWidth, int color, float effectiveOutlineWidth, int outlineColor) {
			this.color = color;
			this.textStrokeWidth = textStrokeWidth;
			this.outlineWidth = effectiveOutlineWidth;
			this.outlineColor = outlineColor;
		}

		@Override
		public void run() {
			LOG.debug("----TextColorThread(" + TextColorThread.this + ") start----");
			// Text, font, size and type come from the snapshot, and the colours and widths come
			// from this thread's captured values.
			final TextInfo textInfo = new TextInfo(originTextInfo.textList, originTextInfo.textFontPath, 
					originTextInfo.textSize, color, textStrokeWidth, outlineWidth, outlineColor, originTextInfo.type);

			int leftMargin = marginCtl.getLeftMargin();
			int topMargin = marginCtl.getTopMargin();
			// The left and top margins are reused as the right and bottom, giving a symmetric
			// margin around the text bitmap.
			final Rect margin = new Rect(leftMargin, topMargin, leftMargin, topMargin);
			final Bitmap bitmap = textImageHelper.makeTextBitmapForTextThread(textInfo, margin, decoModel.getOriginalImgPixelSize());

			// The stamp and the close button are updated on the UI thread through the close
			// button's message queue, not from the worker.
			closeBtn.post(new Runnable() {

				@Override
				public void run() {
					SafeBitmap safeBmp = new SafeBitmap(bitmap, "TextColorController.ColorThread");

					stampCtl.setFocusedStampBitmapForTextThread(safeBmp);
					
					// Uses this render's values; the outline width here is the clamped effective
					// width.
					setCloseBtnSelected(originTextInfo, color, textStrokeWidth, outlineWidth, outlineColor);

					// Posted after the bitmap is applied, so any reserved rerun starts only once
					// this result is on screen.
					handler.post(runTextColorIfReserved);
				}
			});

			LOG.debug("----TextColorThread(" + TextColorThread.this + ") run finished----");
		}
	}

	/**
	 * Runs on the handler's thread; it starts a reserved render only if one was requested, and
	 * clears the flag first.
	 */
	private class RunTextColorReserved implements Runnable {
		@Override
		public void run() {
			if (threadReserved) {
				LOG.debug("RunTextColorReserved : threadReserved(true)");
				threadReserved = false;
				runTextColorAsync();
			}
		}
	}

	/** 
	 * type을 설명하기 위한 Enum 
	 * fillType: 글자색
	 * stroke: 외곽선
	 */
		public enum ColorPickerType {
		FILL_PALETTE,
		FILL_HSV,
		OUT_LINE_PALETTE,
		OUT_LINE_HSV;
		
		/**
		 * The four constants cover two independent choices: palette versus HSV, and fill versus
		 * outline.
		 */
		public boolean isPaletteType() {
			return (this == FILL_PALETTE || this == OUT_LINE_PALETTE);
		}

		public boolean isFillType() {
			return (this == FILL_PALETTE || this == FILL_HSV);
		}
	}

	@Override
	public NStatHelper.NStatMode getNStatMode() {
		// Analytics events are tagged as beauty mode when the deco model is in beauty mode, and
		// untagged otherwise.
		return decoModel.isBeautyMode() ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE;
	}
}
