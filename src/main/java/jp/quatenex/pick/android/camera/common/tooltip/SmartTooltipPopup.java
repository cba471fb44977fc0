/*
 * Shows a tooltip PopupWindow with text and an optional icon, placed relative to an anchor view.
 * The constructor maps the screen orientation to an OrientationType and stores it on the
 * SmartPickerType constant before init inflates the layout, because that constant picks the layout
 * and rotates views from it. show fills in text and icon, measures the content, and gets x and y
 * from the picker type. It then sizes the background, swapping width and height at quarter turns,
 * lets the picker type resize background pieces, and shows the popup at an absolute spot in
 * parent. After the first layout pass it recomputes x.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.util.OrientationUtil;
import jp.quatenex.pick.android.common.widget.RotatableFrameLayout;
import jp.quatenex.pick.camera.R;

public class SmartTooltipPopup implements HidablePopup {
	static final LogObject LOG = new LogObject("njapp");

	/**
	 * Pixel gap kept between a BOTTOM popup and the parent's left and right edges. RIGHT and NONE
	 * ignore it.
	 */
	final int minLeftRightMargin;

	PopupWindow popup;
	ImageButton closeBtn;
	TextView tooltipTextView;
	ImageView iconImageView;
	View tooltipBody;
	View tooltipBg;
	/**
	 * Pixel gap BOTTOM leaves between the popup's bottom and the anchor's y. RIGHT and NONE ignore
	 * it.
	 */
	private int yOffset;
	/**
	 * View the popup is shown in; its width bounds the BOTTOM clamp. It is assigned after init,
	 * which does not read it.
	 */
	private View parent;
	private Context context;
	private SmartPickerType pickerType;
	/**
	 * May be null; body clicks are then ignored.
	 */
	OnClickBodyListener onClickBodyListener;
	private OrientationType orientationType;

	public SmartTooltipPopup(Context context, View parent, SmartPickerType pickerType, int orientation) {
		this.context = context;
		this.pickerType = pickerType;
		// Must run before init: getLayoutResId and adjustOrientation read the constant's
		// orientationType while the layout is inflated.
		this.orientationType = OrientationType.getOrientationTypeFromOrientation(orientation);
		pickerType.setOrientationType(orientationType);

		init(context);
		Resources res = context.getResources();
		minLeftRightMargin = res.getDimensionPixelSize(R.dimen.camera_tooltip_min_left_right_margin);
		yOffset = res.getDimensionPixelSize(R.dimen.camera_smart_tooltip_y_offset);
		this.parent = parent;
	}

	public void setOnClickBodyListener(OnClickBodyListener onClickBodyListener) {
		this.onClickBodyListener = onClickBodyListener;
	}

	/**
	 * Fills in text and icon, measures the content with no size limits, and hands the anchor's
	 * window position to the private show. A yPopupLocation greater than 0 replaces the anchor's
	 * y; 0 or less keeps it.
	 */
	public void show(final View tooltipPosition, int yPopupLocation, int iconResId, int stringId) {
		int[] xyLocation = new int[2];
		// Anchor position in window coordinates: index 0 is x, index 1 is y.
		tooltipPosition.getLocationInWindow(xyLocation);

		View popupView = popup.getContentView();

		tooltipTextView.setText(stringId);
		// EMPTY_ICON_ID (-1) means no icon. The icon view is removed from layout, and the text
		// gets the no-icon maximum width and left margin.
		if (iconResId == TooltipConst.EMPTY_ICON_ID) {
			iconImageView.setVisibility(View.GONE);
			tooltipTextView.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.camera_smart_tooltip_max_text_width_if_no_icon));
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tooltipTextView.getLayoutParams();
			Resources res = context.getResources();
			params.leftMargin = res.getDimensionPixelSize(R.dimen.camera_smart_tooltip_text_left_margin_if_no_icon);
		} else {
			iconImageView.setImageResource(iconResId);
		}

		//1. ui 사이즈 잰다
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		//2. 사이즈 정보를 기반으로해서 bg를 조절
		if (yPopupLocation > 0) {
			// Only BOTTOM uses this y. RIGHT and NONE compute y from the anchor height alone.
			xyLocation[1] = yPopupLocation;
		}
		// The measure above must come first, because the private show reads getMeasuredWidth and
		// getMeasuredHeight.
		show(tooltipPosition, xyLocation, popupView);
	}

	/**
	 * Places the popup's bottom edge at the given y; for example, 500 with height 120 gives 380. v
	 * is not read.
	 */
	int getYPopupLocation(View v, int originYPopupLocation, final int popupHeight) {
		return originYPopupLocation - popupHeight;
	}

	private void show(final View tooltipPosition, int[] xyLocation, View popupView) {
		final int popupWidth = popupView.getMeasuredWidth();
		final int popupHeight = popupView.getMeasuredHeight();

		LOG.info(String.format("show popupWidth (%d) * popupHeight (%d) ", popupWidth, popupHeight));

		int xPopupLocation = pickerType.getXPopupLocation(context, tooltipPosition, xyLocation[0], popupWidth, minLeftRightMargin, parent, closeBtn);
		int yPopupLocation = pickerType.getYPopupLocation(context, tooltipPosition, xyLocation[1], popupHeight, yOffset);

		//width, height reverse
		if (orientationType.kindOf90) {
			// At 90 or 270 the content is turned a quarter, so the background's unrotated size is
			// the measured size swapped. A 300x100 popup gives a background width of 100 and a
			// height of 300.
			tooltipBg.getLayoutParams().width = popupHeight;
			tooltipBg.getLayoutParams().height = popupWidth;
		} else {
			tooltipBg.getLayoutParams().width = popupWidth;
			tooltipBg.getLayoutParams().height = popupHeight;
		}

		// Runs after the background is sized and before showing, so the picker type works from the
		// final x and measured width.
		pickerType.adjustLayout(context, popup, xyLocation[0], tooltipPosition, xPopupLocation, popupWidth);

		try {
			LOG.info(String.format("showAtLocation (xPopupLocation, yPopupLocation) = ( %d, %d) ", xPopupLocation, yPopupLocation));
			// With NO_GRAVITY, x and y are absolute offsets within parent's window. Any exception
			// from showing is logged, not rethrown.
			popup.showAtLocation(parent, Gravity.NO_GRAVITY, xPopupLocation, yPopupLocation);

			// fix ui (get right x value)
			popupView.post(new Runnable() {
				@Override
				public void run() {
					// Runs after the popup's first layout. It recomputes x from the anchor's
					// current window position with no extra offset.
					updateXPopupLocation(tooltipPosition, 0);
				}
			});

		} catch (Exception e) {
			LOG.warn(e);
		}
	}

	/**
	 * Recomputes x from the width kept by the last measure and adds offset. It then moves the
	 * popup, keeping its current window y and size (-1 leaves width and height as they are). For
	 * RIGHT, a negative result hides the popup instead. For example, an anchor 200 wide and a
	 * popup 260 wide give 200 - 260 = -60, so the popup is hidden.
	 */
	public void updateXPopupLocation(View tooltipPosition, int offset) {
		int[] xyLocation = new int[2];
		tooltipPosition.getLocationInWindow(xyLocation);

		View popupView = popup.getContentView();

		final int popupWidth = popupView.getMeasuredWidth();

		int xPopupLocation = pickerType.getXPopupLocation(context, tooltipPosition, xyLocation[0], popupWidth, minLeftRightMargin, parent, closeBtn);

		xPopupLocation += offset;

		if (SmartPickerType.RIGHT.equals(pickerType) && xPopupLocation < 0) {
			hide();
		} else {
			// The shown popup's root view carries WindowManager.LayoutParams, and p.y is reused so
			// that only x changes.
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) popupView.getRootView().getLayoutParams();
			popup.update(xPopupLocation, p.y, -1, -1);
		}
	}

	@Override
	public boolean isShowing() {
		return popup.isShowing();
	}

	@Override
	public void hide() {
		// Hiding an already closed popup does nothing. Dismiss failures are logged, not rethrown.
		if (isShowing()) {
			try {
				popup.dismiss();
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}

	/**
	 * Set on the body only. A touch listener sees events before the body's own click handling.
	 */
	public void setTouchInterceptor(View.OnTouchListener onTouchListener) {
		tooltipBody.setOnTouchListener(onTouchListener);
	}

	/**
	 * The close button hides this popup and notifies no outside listener.
	 */
	View.OnClickListener onClickListenerForCloseBtn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hide();
		}
	};
	View.OnClickListener onClickListenerForBody = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (onClickBodyListener != null) {
				onClickBodyListener.onClickBody();
			}
		}
	};

	/**
	 * Inflates the picker type's layout and applies its orientation changes before any view
	 * lookup, so the fields hold views of the rotated layout. The layout must contain the close
	 * button, text, icon, body and background ids. Setting a null background drawable leaves only
	 * the layout's own background visible.
	 */
	private void init(Context context) {
		PopupWindow p = new PopupWindow(context);
		p.setBackgroundDrawable(null);
		View v = LayoutInflater.from(context).inflate(pickerType.getLayoutResId(), null);
		pickerType.adjustOrientation(context, v);

		closeBtn = (ImageButton) v.findViewById(R.id.close_tooltip_btn);
		closeBtn.setOnClickListener(onClickListenerForCloseBtn);
		tooltipTextView = (TextView) v.findViewById(R.id.tooltip_tv);
		iconImageView = (ImageView) v.findViewById(R.id.tooltip_icon_iv);
		tooltipBody = v.findViewById(R.id.tooltip_body);
		tooltipBody.setOnClickListener(onClickListenerForBody);

		tooltipBg = v.findViewById(R.id.tooltip_bg);

		p.setContentView(v);

		// The window wraps its content. Below API 11, width and height are also set to
		// WRAP_CONTENT directly.
		p.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (Build.VERSION.SDK_INT < 11) {
			p.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			p.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		p.setAnimationStyle(R.style.tooltipAnimation);
		popup = p;
	}

	interface OnClickBodyListener {
		public void onClickBody();
	}

	/**
	 * Right-angle orientations. kindOf90 marks 90 and 270, where width and height swap.
	 */
	public static enum OrientationType {
		ORIENTATION_0(0, false),
		ORIENTATION_90(90, true),
		ORIENTATION_180(180, false),
		ORIENTATION_270(270, true),
		;

		int orientation;
		boolean kindOf90;

		OrientationType(int orientation, boolean kindOf90) {
			this.orientation = orientation;
			this.kindOf90 = kindOf90;
		}

		/**
		 * Normalizes first and then matches exactly. Any normalized value other than 0, 90, 180 or
		 * 270 falls back to ORIENTATION_0.
		 */
		public static OrientationType getOrientationTypeFromOrientation(int orientation) {
			orientation = OrientationUtil.getNormalizedOrientation(orientation);
			for (OrientationType type : OrientationType.values()) {
				if (type.orientation == orientation) {
					return type;
				}
			}
			return ORIENTATION_0;
		}
	}

	/**
	 * Placement strategy for each arrow style. Each constant picks the layout, rotates views for
	 * the orientation, computes x and y, and resizes background pieces.
	 */
	public static enum SmartPickerType {
		BOTTOM {
			@Override
			public void adjustLayout(Context context, PopupWindow popup, int xLocation, View tooltipPosition, int xPopupLocation, int popupWidth) {
				// Only at 0 or 180 is the left piece sized so the center piece sits under the
				// anchor's middle. Example: an anchor 100 wide at x 400, a center piece 20 wide
				// and a popup at x 350 give 50 + 400 - 10 - 350 = 90. That value is then clamped
				// between minLeftBg and popupWidth - minRightBg.
				if (!orientationType.kindOf90) {
					View popupView = popup.getContentView();
					View tooltipBgLeft = popupView.findViewById(R.id.tooltip_bg_left);
					View tooltipBgCenter = popupView.findViewById(R.id.tooltip_bg_center);

					Resources res = context.getResources();
					int minLeftBg = res.getDimensionPixelSize(R.dimen.camera_tooltip_min_left_bg);
					int minRightBg = res.getDimensionPixelSize(R.dimen.camera_tooltip_min_right_bg);

					int tooltipBgLeftWidth = tooltipPosition.getWidth() / 2 + xLocation - tooltipBgCenter.getLayoutParams().width / 2 - xPopupLocation;
					tooltipBgLeftWidth = Math.min(Math.max(minLeftBg, tooltipBgLeftWidth), popupWidth - minRightBg);
					tooltipBgLeft.getLayoutParams().width = tooltipBgLeftWidth;
				}
			}

			@Override
			public int getYPopupLocation(Context context, final View tooltipPosition, int yViewLocation, final int popupHeight, int yOffset) {
				// Example: a y of 800, a height of 120 and an offset of 10 give 670.
				int yPopupLocation = yViewLocation - popupHeight - yOffset;
				return yPopupLocation;
			}

			@Override
			public int getXPopupLocation(Context context, final View tooltipPosition, int xLocation, final int popupWidth, final int minLeftRightMargin, final View parent,
					final View closeBtn) {
				int xPopupLocationMin = minLeftRightMargin;
				// Centers the popup on the anchor. An anchor 100 wide at x 600 with a popup 300
				// wide gives 50 + 600 - 150 = 500. With a parent 1080 wide and a margin of 20, the
				// maximum is 760, so 500 is kept.
				int xPopupLocation = tooltipPosition.getWidth() / 2 + xLocation - popupWidth / 2;
				int xPopupLocationMax = parent.getWidth() - popupWidth - minLeftRightMargin;
				if (xPopupLocation > xPopupLocationMax) {
					// When centering would pass the right limit at 0 or 180, the close button's
					// gravity is cleared.
					if (!orientationType.kindOf90) {
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
						params.gravity = Gravity.NO_GRAVITY;
					}
				}
				// If the popup is wider than the parent minus both margins, the maximum falls
				// below the minimum and the result is the maximum. A parent 300 wide, a popup 290
				// wide and a margin of 20 give a maximum of -10, so x is -10.
				xPopupLocation = Math.min(Math.max(xPopupLocationMin, xPopupLocation), xPopupLocationMax);
				return xPopupLocation;
			}

			@Override
			int getLayoutResId() {
				// Quarter turns use the layout that RIGHT uses at 0 and 180, and the reverse.
				return orientationType.kindOf90 ? R.layout.smart_tooltip_popup_right
						: R.layout.smart_tooltip_popup;
			}

			@Override
			public void adjustOrientation(Context context, View v) {
				// At 90 and 270 the main layout is rotated to the orientation. At 270 the close
				// button is pinned to the bottom right. At 90 its gravity is cleared, the
				// background is flipped 180, and the text's right margin is added to the icon's
				// left margin.
				if (orientationType.kindOf90) {
					RotatableFrameLayout mainLayout = (RotatableFrameLayout) v.findViewById(R.id.smart_tooltip_rotatable_layout);
					RotatableFrameLayout bgLayout = (RotatableFrameLayout) v.findViewById(R.id.smart_tooltip_rotatable_bg);
					mainLayout.setOrientation(orientationType.orientation, false);
					View closeBtn = v.findViewById(R.id.close_tooltip_btn);
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
					if (OrientationType.ORIENTATION_270.equals(orientationType)) {
						params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
					} else {
						params.gravity = Gravity.NO_GRAVITY;
						bgLayout.setOrientation(OrientationType.ORIENTATION_180.orientation, false);
						View iv = v.findViewById(R.id.tooltip_icon_iv);
						View tv = v.findViewById(R.id.tooltip_tv);
						ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
						param.leftMargin += ((ViewGroup.MarginLayoutParams) tv.getLayoutParams()).rightMargin;
					}

				}
			}
		},
		RIGHT {
			@Override
			public void adjustLayout(Context context, PopupWindow popup, int xLocation, View tooltipPosition, int xPopupLocation, int popupWidth) {
				// At quarter turns, the left and right background pieces fill equal shares (weight
				// 1 each).
				if (orientationType.kindOf90) {
					View popupView = popup.getContentView();
					View tooltipBg = popupView.findViewById(R.id.tooltip_bg_left);
					tooltipBg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

					tooltipBg = popupView.findViewById(R.id.tooltip_bg_right);
					tooltipBg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
				}
			}

			@Override
			public int getYPopupLocation(Context context, final View tooltipPosition, int yViewLocation, final int popupHeight, int yOffset) {
				// Ignores the anchor's window position and yOffset. An anchor 200 high and a popup
				// 80 high give 100 - 40 = 60.
				int yPopupLocation = tooltipPosition.getHeight() / 2 - popupHeight / 2;
				return yPopupLocation;
			}

			@Override
			public int getXPopupLocation(Context context, final View tooltipPosition, int xLocation, final int popupWidth, final int minLeftRightMargin, final View parent,
					final View closeBtn) {
				// Puts the popup's right edge at the anchor's width, counted from 0, ignoring
				// xLocation and margins. The result is negative when the popup is wider than the
				// anchor.
				return tooltipPosition.getWidth() - popupWidth;
			}

			@Override
			int getLayoutResId() {
				return orientationType.kindOf90 ? R.layout.smart_tooltip_popup : R.layout.smart_tooltip_popup_right;
			}

			@Override
			public void adjustOrientation(Context context, View v) {
				// At 0 and 180 the close button moves to the left. At 270 it is pinned bottom
				// right with a resource right margin, the background is flipped 180, and the
				// text's top and bottom margins are set. The icon's top margin becomes the text's
				// top margin minus a resource difference. At 90 only the close button's gravity is
				// cleared.
				if (!orientationType.kindOf90) {
					View closeBtn = v.findViewById(R.id.close_tooltip_btn);
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
					params.gravity = Gravity.LEFT;
				} else {
					RotatableFrameLayout mainLayout = (RotatableFrameLayout) v.findViewById(R.id.smart_tooltip_rotatable_layout);
					RotatableFrameLayout bgLayout = (RotatableFrameLayout) v.findViewById(R.id.smart_tooltip_rotatable_bg);

					mainLayout.setOrientation(orientationType.orientation, false);
					View closeBtn = v.findViewById(R.id.close_tooltip_btn);
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
					if (OrientationType.ORIENTATION_270.equals(orientationType)) {
						Resources res = context.getResources();
						params.rightMargin = res.getDimensionPixelSize(R.dimen.camera_tooltip_min_left_right_margin);
						params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
						bgLayout.setOrientation(OrientationType.ORIENTATION_180.orientation, false);
						View tv = v.findViewById(R.id.tooltip_tv);
						View iv = v.findViewById(R.id.tooltip_icon_iv);
						ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
						param.bottomMargin = res.getDimensionPixelSize(R.dimen.camera_smart_tooltip_bottom_margin_right_270);
						param.topMargin = res.getDimensionPixelSize(R.dimen.camera_smart_tooltip_top_margin_right_270);
						int topMarginForIv = param.topMargin - res.getDimensionPixelSize(R.dimen.camera_smart_tooltip_top_margin_right_270_diff_for_iv);
						ViewGroup.MarginLayoutParams param1 = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
						param1.topMargin = topMarginForIv;
					} else {
						params.gravity = Gravity.NO_GRAVITY;
					}

				}
			}
		},
		NONE {
			@Override
			public void adjustLayout(Context context, PopupWindow popup, int xLocation, View tooltipPosition, int xPopupLocation, int popupWidth) {
				// Applies at every orientation: the center piece is removed from layout, and the
				// left and right pieces share the width equally.
				View popupView = popup.getContentView();
				popupView.findViewById(R.id.tooltip_bg_center).setVisibility(View.GONE);
				View tooltipBg = popupView.findViewById(R.id.tooltip_bg_left);
				tooltipBg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

				tooltipBg = popupView.findViewById(R.id.tooltip_bg_right);
				tooltipBg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			}

			@Override
			public int getYPopupLocation(Context context, final View tooltipPosition, int yViewLocation, final int popupHeight, int yOffset) {
				int yPopupLocation = tooltipPosition.getHeight() / 2 - popupHeight / 2;
				return yPopupLocation;
			}

			@Override
			public int getXPopupLocation(Context context, final View tooltipPosition, int xLocation, final int popupWidth, final int minLeftRightMargin, final View parent,
					final View closeBtn) {
				// Centers on the anchor's size, ignoring its position. An anchor 400 wide and a
				// popup 300 wide give 200 - 150 = 50.
				return tooltipPosition.getWidth() / 2 - popupWidth / 2;
			}

			@Override
			int getLayoutResId() {
				// Always the unrotated layout. With the empty adjustOrientation, NONE never
				// rotates views, though show still swaps the background size at quarter turns.
				return R.layout.smart_tooltip_popup;
			}

			@Override
			public void adjustOrientation(Context context, View v) {
			}
		},;
		abstract int getLayoutResId();

		/**
		 * ORIENTATION_0 until a popup constructor sets it. A constant is a single instance, so
		 * every popup of that type shares this value, and each new popup overwrites it.
		 */
		OrientationType orientationType = OrientationType.ORIENTATION_0;

		public void setOrientationType(OrientationType orientationType) {
			this.orientationType = orientationType;
		}

		public abstract int getYPopupLocation(Context context, View tooltipPosition, int yViewLocation, int popupHeight, int yOffset);

		public abstract int getXPopupLocation(Context context, View tooltipPosition, int xLocation, int popupWidth,
				int minLeftRightMargin, View parent, View closeBtn);

		public abstract void adjustLayout(Context context, PopupWindow popup, int xLocation, View tooltipPosition, int xPopupLocation, int popupWidth);

		public abstract void adjustOrientation(Context context, View v);
	}
}
