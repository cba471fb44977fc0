/*
 * Runs the brush tool panel of the decoration editor. It wires the style, detail, eraser, undo,
 * clear-all, thickness and fill controls in the owner activity, switches the panel between the
 * paint thickness, eraser thickness and detail layouts, and passes user choices to an
 * OnBrushUIChangeListener that owns the real brush view. The selected state of the detail and
 * eraser buttons records which mode is showing; when animated it is usually set only once the
 * slide ends, and competing buttons stay unclickable meanwhile. The detail layout edits a working
 * BrushEffectInfo through four seek bars. Bitmap effects are refiltered on a background BHSTThread
 * with at most one pending rerun, while color effects are recomputed at once. Thickness, effect
 * and panel state are saved to and restored from a Bundle.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipType;
import jp.quatenex.pick.android.camera.common.widget.BrushDetailImageView;
import jp.quatenex.pick.android.camera.common.widget.BrushView;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectInfo;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectType;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.brush.BrushThickness;
import jp.quatenex.pick.android.camera.deco.brush.BrushThicknessType;
import jp.quatenex.pick.android.camera.deco.filter.HandyFilter;
import jp.quatenex.pick.android.camera.deco.filter.HandyFilterImpl;
import jp.quatenex.pick.android.camera.deco.helper.BrushBHSTHelper;
import jp.quatenex.pick.android.camera.deco.helper.DecoUIChanger;
import jp.quatenex.pick.android.camera.deco.model.BHSTProperties;
import jp.quatenex.pick.android.camera.live.controller.EndAnimationListener;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

/**
 * Implements NStatModeAware so every event reported here is tagged BEAUTY or NONE, depending on
 * the isBeautyMode flag passed to the constructor.
 */
public class BrushUIController implements NStatModeAware {
    private static final LogObject LOG = new LogObject("BrushUIController");
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; changing a value makes
     * state saved under the old key unreadable on restore.
     */
    private static final String PARAM_STYLE_BTN_RESOURCE_ID = "paramStyleBtnResourceId";
    private static final String PARAM_THICKNESS_TYPE = "paramThicknessType";
    private static final String PARAM_PAINT_THICKNESS = "paramPaintThickness";
    private static final String PARAM_ERASER_THICKNESS = "paramEraserThickness";
    private static final String PARAM_PAINT_FILL_BUTTON_ENABLED = "paramPaintFillButtonEnabled";
    private static final String PARAM_PAINT_FILL_BUTTON_CHECKED = "paramPaintFillButtonChecked";
    private static final String PARAM_BRUSH_EFFECT_INFO = "pramBrushEffectInfo";
    private static final String PARAM_PREV_DETAIL_LAYOUT_VISIBLE = "pramPrevDetailLayoutVisible";
    /**
     * Activity whose view tree holds the controls; most controls are looked up again by id on each
     * use rather than kept in fields.
     */
    private Activity owner;
    private TooltipController tooltipController;

    /**
     * Root of the brush panel; it is brought to front before a sub-layout is shown, and its bottom
     * edge is the reference for the touch rectangles in moveThicknessLayout.
     */
    private View toolLayout;
    private BrushDetailImageView detailImageView;
    private Button detailBtn;
    private Button eraserBtn;
    private Button undoBtn;
    private Button clearAllBtn;
    private View styleBtn;
    private View detailLayout;
    private ImageButton detailCloseBtn;

    private boolean isBeautyMode = false;
    public BrushTabType lastSelectedBrushTab = BrushTabType.SIMPLE;

    /**
     * Last chosen paint and eraser thickness, kept apart so switching modes restores each one;
     * both start at THICKNESS_3 and are updated by the radio button listeners in setThicknessBtn.
     */
    private BrushThickness prevThickness = BrushThickness.THICKNESS_3;
    private BrushThickness prevEraserThickness = BrushThickness.THICKNESS_3;
    /**
     * Active thickness set: NORMAL or DASH while painting (DASH only for the DASHED_LINE effect),
     * ERASER in eraser mode; it selects which radio buttons are wired and which stored thickness
     * applies.
     */
    private BrushThicknessType thicknessType = BrushThicknessType.NORMAL;
    /**
     * Drawable behind the style button preview, kept so the adjusted preview can be rebuilt from
     * the plain image and so it survives saved state.
     */
    private int styleBtnImageResourceId = R.drawable.simple_01_01;

    /**
     * One seek bar per BHST value, indexed by enum ordinal so any handler can reach a bar
     * directly; filled in initBhstDetailViews.
     */
    private SeekBar[] paramBhstSeekBars = new SeekBar[DecoImageManualEditor.BHST.values().length];

    //for DetailViews
    private BrushEffectInfo brushEffectInfo = new BrushEffectInfo();

    /**
     * One listener for all four bars: on any change it reads all four progresses, so which bar
     * moved does not matter, and it ignores programmatic changes such as those from updateSeekBars
     * because fromUser is false for them.
     */
    SeekBar.OnSeekBarChangeListener onBhstSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                int brightness = paramBhstSeekBars[DecoImageManualEditor.BHST.BRI.ordinal()].getProgress();
                int hue = paramBhstSeekBars[DecoImageManualEditor.BHST.HUE.ordinal()].getProgress();
                int saturation = paramBhstSeekBars[DecoImageManualEditor.BHST.SAT.ordinal()].getProgress();
                int transparency = paramBhstSeekBars[DecoImageManualEditor.BHST.TRA.ordinal()].getProgress();

                // 색보정 값 변경통지
                brushEffectInfo.bhstProperties.setProperties(brightness, hue, saturation, transparency);

                // Bitmap effects need a per-pixel filter and go to the background thread; other
                // effects carry only three colors, which are recomputed right here on the UI
                // thread.
                BrushEffectType type = brushUIChangeListener.getPaintBrushEffectType();
                if (type.isBitmapEffectType() == true) {
                    applyBHST();
                } else {
                    // brightness[0,200]->[-100,100], hue[0,200]->[-100,100], saturation[0,200]->[-100,100] transparency[0,255]->[255,0]
                    brightness = brightness - 100;
                    hue = hue - 100;
                    saturation = saturation - 100;
                    // Example: brightness progress 130 becomes +30 and transparency progress 55
                    // becomes 200 before the colors are rebuilt.
                    transparency = 255 - transparency;

                    // Colors are always derived from the listener's original effect, not from the
                    // working copy, so repeated slider moves do not compound: each call applies
                    // the full offsets to untouched colors.
                    BrushEffectInfo originInfo = brushUIChangeListener.getOriginPaintBrushEffectInfo();
                    brushEffectInfo.innerColor = BrushBHSTHelper.getBHSTColor(
                            originInfo.innerColor, brightness, hue, saturation, transparency);
                    brushEffectInfo.midColor = BrushBHSTHelper.getBHSTColor(
                            originInfo.midColor, brightness, hue, saturation, transparency);
                    brushEffectInfo.outerColor = BrushBHSTHelper.getBHSTColor(
                            originInfo.outerColor, brightness, hue, saturation, transparency);

                    detailImageView.setBrushEffect(brushEffectInfo, false);
                    // The close button's selected state follows isPropertiesChanged, as it does in
                    // updateSeekBars and in the thread callback.
                    detailCloseBtn.setSelected(brushEffectInfo.bhstProperties.isPropertiesChanged() == true);
                }
            }
        }
    };

    /**
     * Whether the detail layout was open when the panel was last hidden or when state was saved;
     * callers read it back through getPrevDetailLayoutVisible.
     */
    private boolean prevDetailLayoutVisible = false;
    /**
     * True while the slide-down in hideThicknessItemView runs; moveThicknessLayout ignores touches
     * until the posted end runnable clears it.
     */
    private boolean isThicknessItemAnimShowing = false;

    /**
     * Toggle rectangle at the last slide, so touches landing on the same spot do not start the
     * slide again; resetButtonsPosition empties it.
     */
    private Rect prevThicknessToggleBtnRect = new Rect();

    /**
     * Posted after each filter result is applied; it starts another run only if applyBHST was
     * called while the thread was busy.
     */
    private RunBHSTReserved runFilterIfReserved = new RunBHSTReserved();
    /**
     * Created with the looper of the thread that constructs the controller; used to post the
     * reserve check.
     */
    private Handler handler = new Handler();
    /**
     * Most recent filter thread; applyBHST checks isAlive on it to choose between starting a run
     * and reserving one.
     */
    private BHSTThread bhstThread;
    private boolean threadReserved;

    private HandyFilter handyFilter = new HandyFilterImpl();
    /**
     * Receives every brush change and is called without null checks, so it must be supplied.
     */
    private OnBrushUIChangeListener brushUIChangeListener;

    /**
     * The views must already be inflated in owner, since the controls are looked up at once;
     * toolLayout is found first because initBhstDetailViews searches inside it. Undo and clear-all
     * start disabled, the NORMAL radio buttons are wired with THICKNESS_3 checked, and the style
     * image shows the default drawable.
     */
    public BrushUIController(Activity owner, OnBrushUIChangeListener brushUIChangeListener,
            TooltipController tooltipController, boolean isBeautyMode) {
        this.owner = owner;
        this.tooltipController = tooltipController;
        this.isBeautyMode = isBeautyMode;
        this.brushUIChangeListener = brushUIChangeListener;

        this.toolLayout = owner.findViewById(R.id.brush_tool_layout_id);

        initButtons();
        setThicknessBtn();
        initBhstDetailViews();
        setStyleBtnImageResource(styleBtnImageResourceId);
    }

    public void setLastSelectedBrushTab(BrushTabType type) {
        this.lastSelectedBrushTab = type;
    }

    /**
     * The two thickness toggle buttons are not kept in fields and are found again by id wherever
     * they are needed.
     */
    private void initButtons() {
        styleBtn = owner.findViewById(R.id.brush_style_btn);
        styleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickStyleBtn();
            }
        });

        detailBtn = (Button) owner.findViewById(R.id.brush_paint_detail_btn);
        detailBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickDetailBtn(v);
            }
        });

        eraserBtn = (Button) owner.findViewById(R.id.brush_eraser_btn);
        eraserBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickEraserBtn(v);
            }
        });

        owner.findViewById(R.id.brush_thickness_toggle_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickThicknessToggleBtn(v);
            }
        });

        owner.findViewById(R.id.brush_thickness_eraser_toggle_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickEraserThicknessToggleBtn(v);
            }
        });

        undoBtn = (Button) owner.findViewById(R.id.brush_undo_btn);
        setUndoBtnStatus(false);
        undoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After an undo, both mutable buttons are refreshed from the listener, because the
                // undo may have emptied the history or the drawing.
                NStatHelper.sendEvent(getNStatMode(), "cmr_drm","undobutton");
                brushUIChangeListener.undoBrushView();
                setMutableBtnStatus();
            }
        });

        clearAllBtn = (Button) owner.findViewById(R.id.brush_clear_all_btn);
        setClearAllBtnStatus(false);
        clearAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(getNStatMode(), "cmr_drm","clearallbutton");
                onBrushClearAll();
            }
        });
    }

    /**
     * From eraser mode the style button swaps panels and reapplies the stored paint thickness.
     * From detail mode it closes the detail panel and commits the edited effect. Only in plain
     * paint mode does it ask the listener to open the style picker.
     */
    private void onClickStyleBtn() {
        NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "brushbutton");

        if (eraserBtn.isSelected()) {
            // 지우개 모드일때 -> 선택했을때(브러쉬모드 전환)
            hideEraserThicknessView(true);
            showPaintThicknessView(true);
            brushUIChangeListener.setBrushPaintMode();

            // Only DASHED_LINE uses the DASH set; every other effect goes back to NORMAL.
            BrushEffectType type = brushEffectInfo.type;
            setThicknessType(type == BrushEffectType.DASHED_LINE
                    ? BrushThicknessType.DASH
                    : BrushThicknessType.NORMAL);
        } else if (detailBtn.isSelected()) {
            // 디테일 모드일때 -> 선택했을때(브러쉬모드 전환)
            hidePaintDetailView(true);
            showPaintThicknessView(true);

            // Leaving detail mode through the style button commits the edits in the same way the
            // close button does, and in the same order: listener first, then preview.
            brushUIChangeListener.onBrushEffectInfoChanged(this.brushEffectInfo);
            setStyleBtnImageBitmapForBHST(styleBtnImageResourceId);
        } else {
            brushUIChangeListener.onStyleButtonClicked();
        }
    }

    /**
     * Does nothing when detail is already selected. The preview is resized before the bars are
     * synced and redrawn, then the thickness panel is swapped for the detail panel.
     */
    private void onClickDetailBtn(View v) {
        if (!v.isSelected()) {
            NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "detailbutton");

            adjustDetailImageViewSize();
            updateSeekBars();
            this.detailImageView.invalidate();
            hidePaintThicknessView(true);
            showPaintDetailView(true);
        }
    }

    /**
     * Shrinks the square preview so the detail panel fits between the top bar and the bottom
     * buttons; it never enlarges it. Example: a 1920 px long side at density 3 gives 1920 - 75 - 8
     * = 1837; with a gnb of 144, a bottom layout of 200 and a wrapper of 300 the room is 1193,
     * which is applied only if the current height is larger.
     */
    private void adjustDetailImageViewSize() {
        Display display = this.owner.getWindowManager().getDefaultDisplay();
        // Taking the longer side makes the result the same in either orientation; a fixed 25dp
        // status bar allowance is subtracted next.
        int screenHeight = Math.max(display.getWidth(), display.getHeight());
        int statusBarHeight = (int) Math.ceil(25 * this.owner.getResources().getDisplayMetrics().density);
        screenHeight = screenHeight - statusBarHeight - 8;
        int gnbHeight = this.owner.getResources().getDimensionPixelSize(R.dimen.gnb_height);

        View detailWrapper = this.toolLayout.findViewById(R.id.brush_detail_wrapper);
        RelativeLayout.LayoutParams detailWrapperLp = (RelativeLayout.LayoutParams) detailWrapper
                .getLayoutParams();
        View bottomBtnLayout = this.owner.findViewById(R.id.deco_bottom_parent_layout);
        LinearLayout.LayoutParams detailImgViewLp = (LinearLayout.LayoutParams) this.detailImageView
                .getLayoutParams();

        int calcHeight = screenHeight - gnbHeight - bottomBtnLayout.getHeight() - detailWrapperLp.height;
        if (calcHeight < detailImgViewLp.height) {
            detailImgViewLp.width = calcHeight;
            detailImgViewLp.height = calcHeight;
            this.detailImageView.setLayoutParams(detailImgViewLp);
            // The preview path is recomputed for the new size right after the params change.
            this.detailImageView.forceTransformPath();
        }
    }

    /**
     * Does nothing when eraser is already selected. The eraser toggle is marked selected exactly
     * when its item row is hidden, which is the convention the toggle handler expects: a selected
     * toggle shows the row on tap.
     */
    private void onClickEraserBtn(View v) {
        if (!v.isSelected()) {
            NStatHelper.sendEvent(getNStatMode(), "cmr_drm","eraserbutton");

            View itemLayout = owner.findViewById(R.id.brush_thickness_eraser_item_layout);
            setEraserThicknessToggleBtnSelected(itemLayout.getVisibility() != View.VISIBLE);

            hidePaintThicknessView(true);
            showEraserThicknessView(true);
            brushUIChangeListener.setBrushEraserMode();

            // Switching to the ERASER set pushes the stored eraser thickness to the brush view and
            // rewires the radio buttons.
            setThicknessType(BrushThicknessType.ERASER);
        }
    }

    /**
     * A selected toggle means the item row is hidden, so a tap shows it; otherwise the tap hides
     * it. Each show or hide flips the toggle's state itself.
     */
    private void onClickThicknessToggleBtn(View v) {
        if (v.isSelected()) {
            showThicknessItemView(false, true);
        } else {
            hideThicknessItemView(false, true);
        }
    }

    private void onClickEraserThicknessToggleBtn(View v) {
        if (v.isSelected()) {
            showThicknessItemView(true, true);
        } else {
            hideThicknessItemView(true, true);
        }
    }

    /**
     * Brightness, hue and saturation use 0..200 with 100 as neutral, and transparency uses 0..255
     * with 0 as neutral; the listener maps these to signed offsets. Each bar is tagged with its
     * enum value, and the flip button is hidden in this panel.
     */
    private void initBhstDetailViews() {
        detailImageView = (BrushDetailImageView) this.toolLayout.findViewById(R.id.brush_detail_img_view);
        // One transparent drawable is shared by all bars, so no filled track is drawn.
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        toolLayout.findViewById(R.id.detail_flip_btn).setVisibility(View.GONE);

        for (DecoImageManualEditor.BHST type : DecoImageManualEditor.BHST.values()) {
            paramBhstSeekBars[type.ordinal()] = (SeekBar) toolLayout.findViewById(type.resourceId);
            paramBhstSeekBars[type.ordinal()].setProgressDrawable(colorDrawable);
            paramBhstSeekBars[type.ordinal()].setMax(type == DecoImageManualEditor.BHST.TRA ? 255 : 200);
            paramBhstSeekBars[type.ordinal()].setProgress(type == DecoImageManualEditor.BHST.TRA ? 0 : 100);
            paramBhstSeekBars[type.ordinal()].setOnSeekBarChangeListener(onBhstSeekBarChangeListener);
            paramBhstSeekBars[type.ordinal()].setTag(type);
        }

        detailLayout = toolLayout.findViewById(R.id.brush_detail_layout);
        toolLayout.findViewById(R.id.detail_reset_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.isClickable() == true) {
                    // Reset replaces the working copy with the listener's original effect, redraws
                    // the preview and moves the bars back, which also updates the close button
                    // state.
                    brushEffectInfo = brushUIChangeListener.getOriginPaintBrushEffectInfo();
                    detailImageView.setBrushEffect(brushEffectInfo, true);
                    updateSeekBars();
                }
            }
        });

        detailCloseBtn = (ImageButton) this.toolLayout.findViewById(R.id.detail_close_btn);
        // Closing commits the working effect to the listener and then rebuilds the style preview;
        // the preview reads the listener's effect, so this order is needed.
        detailCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hidePaintDetailView(true);
                showPaintThicknessView(true);
                brushUIChangeListener.onBrushEffectInfoChanged(brushEffectInfo);
                setStyleBtnImageBitmapForBHST(styleBtnImageResourceId);
            }
        });
    }

    /**
     * Attaches the shared listener to all four bars, or detaches it with null, after which moving
     * a bar no longer reaches the working effect.
     */
    public void initSeekBarListener() {
        updateBhstSeekBarListener(onBhstSeekBarChangeListener);
    }

    public void destorySeekBarListener() {
        updateBhstSeekBarListener(null);
    }

    private void updateBhstSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        for (DecoImageManualEditor.BHST type : DecoImageManualEditor.BHST.values()) {
            this.paramBhstSeekBars[type.ordinal()].setOnSeekBarChangeListener(listener);
        }
    }

    /**
     * Copies the working copy's stored progress values into the bars. The listener ignores these
     * non-user changes, so no filtering or recoloring is triggered.
     */
    private void updateSeekBars() {
        BHSTProperties bhstProperties = brushEffectInfo.bhstProperties;
        paramBhstSeekBars[DecoImageManualEditor.BHST.BRI.ordinal()].setProgress(bhstProperties.brightness);
        paramBhstSeekBars[DecoImageManualEditor.BHST.HUE.ordinal()].setProgress(bhstProperties.hue);
        paramBhstSeekBars[DecoImageManualEditor.BHST.SAT.ordinal()].setProgress(bhstProperties.saturation);
        paramBhstSeekBars[DecoImageManualEditor.BHST.TRA.ordinal()].setProgress(bhstProperties.transparency);

        this.detailCloseBtn.setSelected(bhstProperties.isPropertiesChanged() == true);
    }

    /**
     * Any bitmap cached in the view is released before the plain drawable is set; the id is stored
     * even when the view is absent, so the preview can be rebuilt later.
     */
    public void setStyleBtnImageResource(int imageId) {
        ImageView imageView = (ImageView) this.owner.findViewById(R.id.brush_style_img);
        if (imageView != null) {
            ImageCacheHelper.releaseBitmapInImageView(imageView);
            imageView.setImageResource(imageId);
        }
        this.styleBtnImageResourceId = imageId;
    }

    /**
     * Shows the style image with the listener's current paint adjustment. When nothing is changed
     * the plain drawable is used; otherwise the drawable is decoded, converted to 32-bit, filtered
     * with the effective values and wrapped in a SafeBitmap for the view. If decoding or
     * conversion yields null, nothing new is set after the release.
     */
    private void setStyleBtnImageBitmapForBHST(int imageId) {
        ImageView imageView = (ImageView) this.owner.findViewById(R.id.brush_style_img);
        if (imageView != null) {
            ImageCacheHelper.releaseBitmapInImageView(imageView);
            // Reads the listener's paint effect, not the local working copy, so callers hand the
            // edits over through onBrushEffectInfoChanged first.
            BHSTProperties bhstProper = brushUIChangeListener.getPaintBrushEffectInfo().bhstProperties;
            if (bhstProper.isPropertiesChanged() == false) {
                imageView.setImageResource(imageId);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(this.owner.getResources(), this.styleBtnImageResourceId);
                if (bitmap != null) {
                    bitmap = ImageUtils.get32bitBitmap(bitmap, true);
                    if (bitmap != null) {
                        BHSTProperties effectivePoper = bhstProper.getEffectiveProperties();
                        Bitmap bhstBitmap = handyFilter.adjustBHST(bitmap,
                                effectivePoper.brightness, effectivePoper.hue,
                                effectivePoper.saturation, effectivePoper.transparency);
                        // adjustBHST may return its input; the source is recycled only when a
                        // different bitmap came back, so the bitmap about to be displayed is not
                        // recycled here.
                        if (bitmap != bhstBitmap) {
                            bitmap.recycle();
                        }

                        SafeBitmap safeBitmap = new SafeBitmap(bhstBitmap, "BrushUIController.previewStyleImage");
                        if (safeBitmap != null && safeBitmap.getBitmap() != null) {
                            ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, imageView);
                        } else {
                            imageView.setImageResource(this.styleBtnImageResourceId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing happens only on the positive button of the confirmation, and either answer is
     * reported. After a clear, undo and clear-all are refreshed from the listener.
     */
    private void onBrushClearAll() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    NStatHelper.sendEvent(getNStatMode(), "cmr_dmc", "clearall");
                    brushUIChangeListener.clearBrushView();
                    setMutableBtnStatus();
                } else {
                    NStatHelper.sendEvent(getNStatMode(), "cmr_dmc", "cancel");
                }
            }
        };

        String message = owner.getString(R.string.clear_all);

        AlertDialogHelper.showAlertDialog(owner, message,
                R.string.alert_common_cancel,
                R.string.alert_clear_all_positive,
                listener,
                null);
    }

    /**
     * Applies the stored thickness for the new set to the brush view. Paint sets also resend the
     * rolling image ratio, which is not sent for the eraser. The radio buttons are rewired
     * afterwards.
     */
    public void setThicknessType(BrushThicknessType thicknessType) {
        this.thicknessType = thicknessType;
        if (this.thicknessType == BrushThicknessType.ERASER) {
            brushUIChangeListener.setBrushViewThickness(prevEraserThickness.getIntThickness(this.thicknessType));
        } else {
            brushUIChangeListener.setBrushViewThickness(prevThickness.getIntThickness(this.thicknessType));
            brushUIChangeListener.setPaintBrushRollingImageRatio(prevThickness.rollingImageRatio);
        }
        setThicknessBtn();
    }

    public boolean getPrevDetailLayoutVisible() {
        return prevDetailLayoutVisible;
    }

    /**
     * Detail mode is read from the detail button's selected state, which is set only after the
     * opening slide ends.
     */
    public boolean isDetailMode() {
        return detailBtn.isSelected();
    }

    /**
     * Only hiding records whether the detail layout was open; showing leaves the stored flag
     * unchanged.
     */
    public void setToolLayoutVisibility(boolean visible) {
        if (visible == false) {
            this.prevDetailLayoutVisible = detailLayout.getVisibility() == View.VISIBLE;
        }
        this.toolLayout.setVisibility(visible == true ? View.VISIBLE : View.GONE);
    }

    /**
     * When the layout is already visible, only bringToFront runs, so repeated calls do not replay
     * the slide.
     */
    public void showPaintThicknessView(boolean withAnim) {
        this.toolLayout.bringToFront();

        View thicknessLayout = owner.findViewById(R.id.brush_thickness_layout);
        if (thicknessLayout.getVisibility() != View.VISIBLE) {
            if (withAnim) {
                AnimationHelper.switchVerticalityAnimation(thicknessLayout, true);
            }
            thicknessLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The preview receives the caller's object, while the controller keeps a new BrushEffectInfo
     * built from it for slider edits; the bars are then synced to it.
     */
    public void setBrushEffect(BrushEffectInfo info) {
        this.detailImageView.setBrushEffect(info);
        this.brushEffectInfo = new BrushEffectInfo(info);
        this.updateSeekBars();
    }

    /**
     * The listener is notified first, and drawing on the brush view is disabled while the panel is
     * open. With animation, eraser and style taps are blocked and the selection states are applied
     * when the slide ends. Undo and clear-all are forced off for the whole detail session.
     */
    public void showPaintDetailView(boolean withAnim) {
        this.toolLayout.bringToFront();
        // 디테일 창
        if (detailLayout.getVisibility() != View.VISIBLE) {
            brushUIChangeListener.onChangedDetailLayoutVisibility(true);
            if (withAnim) {
                this.eraserBtn.setClickable(false);
                this.styleBtn.setClickable(false);

                AnimationHelper.switchVerticalityAnimation(detailLayout, true, new EndAnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        detailBtn.setSelected(true);
                        setEraserBtnStatus(false);
                        setMutableBtnStatus(false);

                        eraserBtn.setClickable(true);
                        styleBtn.setClickable(true);
                        detailImageView.invalidate();
                    }
                });
            } else {
                this.detailBtn.setSelected(true);
                setEraserBtnStatus(false);
                setMutableBtnStatus(false);

                detailImageView.invalidate();
            }
            // Visibility is set at once even when animating, so a second call during the slide
            // returns early.
            detailLayout.setVisibility(View.VISIBLE);
            brushUIChangeListener.setBrushViewEnabled(false);
        }
    }

    /**
     * Reverse of showPaintDetailView: drawing is re-enabled at once, while the detail button
     * state, eraser enablement, undo and clear-all refresh and the listener notice wait for the
     * slide to end when animated.
     */
    private void hidePaintDetailView(boolean withAnim) {
        if (detailLayout.getVisibility() != View.GONE) {
            if (withAnim) {
                AnimationHelper.switchVerticalityAnimation(detailLayout, false, new EndAnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        detailBtn.setSelected(false);
                        setEraserBtnStatus(true);
                        setMutableBtnStatus();

                        brushUIChangeListener.onChangedDetailLayoutVisibility(false);
                    }
                });
            } else {
                detailBtn.setSelected(false);
                setEraserBtnStatus(true);
                setMutableBtnStatus();
                brushUIChangeListener.onChangedDetailLayoutVisibility(false);
            }
            detailLayout.setVisibility(View.GONE);
            brushUIChangeListener.setBrushViewEnabled(true);
        }
    }

    public void hidePaintThicknessView(boolean withAnim) {
        View thicknessLayout = owner.findViewById(R.id.brush_thickness_layout);
        // Skipped when already gone, so the exit slide is not replayed.
        if (thicknessLayout.getVisibility() != View.GONE) {
            if (withAnim) {
                AnimationHelper.switchVerticalityAnimation(thicknessLayout, false);
            }
            thicknessLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The slide distance adds the toggle row height when the toggle is visible and the item row
     * height when the items are open; with neither, yDelta stays 0.
     */
    public void showEraserThicknessView(boolean withAnim) {
        this.toolLayout.bringToFront();

        final View eraserThicknessLayout = owner.findViewById(R.id.brush_thickness_eraser_layout);
        if (eraserThicknessLayout.getVisibility() != View.VISIBLE) {

            int yDelta = 0;

            View toggleBtn = owner.findViewById(R.id.brush_thickness_eraser_toggle_btn);
            if (toggleBtn.getVisibility() == View.VISIBLE) {
                yDelta = owner.getResources().getDimensionPixelSize(R.dimen.live_stamp_close_control_height);
            }

            View itemLayout = eraserThicknessLayout.findViewById(R.id.brush_thickness_eraser_item_layout);
            if (itemLayout.getVisibility() == View.VISIBLE) {
                yDelta += owner.getResources().getDimensionPixelSize(R.dimen.brush_thickness_item_view_height);
            }

            if (withAnim) {
                // Detail and style are blocked during the slide so no second panel switch can
                // start midway; the detail button is disabled once eraser mode is fully shown.
                this.detailBtn.setClickable(false);
                styleBtn.setClickable(false);
                AnimationHelper.switchVerticalityAnimationWithDelta(eraserThicknessLayout, yDelta, true,
                        new EndAnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                eraserBtn.setSelected(true);
                                setDetailBtnStatus(false);
                                detailBtn.setClickable(true);
                                styleBtn.setClickable(true);
                            }
                        });
            } else {
                eraserBtn.setSelected(true);
                setDetailBtnStatus(false);
            }

            eraserThicknessLayout.setVisibility(View.VISIBLE);
            eraserThicknessLayout.bringToFront();
        }
    }

    /**
     * Slides by the layout's full current height, then deselects the eraser and re-enables the
     * detail button when the slide ends.
     */
    public void hideEraserThicknessView(boolean withAnim) {
        View eraserThicknessLayout = owner.findViewById(R.id.brush_thickness_eraser_layout);
        if (eraserThicknessLayout.getVisibility() != View.GONE) {
            if (withAnim) {
                int yDelta = eraserThicknessLayout.getHeight();
                AnimationHelper.switchVerticalityAnimationWithDelta(eraserThicknessLayout, yDelta, false,
                        new EndAnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                eraserBtn.setSelected(false);
                                setDetailBtnStatus(true);
                            }
                        });
            } else {
                eraserBtn.setSelected(false);
                setDetailBtnStatus(true);
            }

            eraserThicknessLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The toggle is deselected first, so its next tap hides the row again. The item row becomes
     * visible before the slide, and the whole thickness layout is animated by one item row height.
     */
    private void showThicknessItemView(boolean fromEraserBtn, boolean withAnim) {
        View thicknessLayout =
                    fromEraserBtn ?
                            owner.findViewById(R.id.brush_thickness_eraser_layout) :
                            owner.findViewById(R.id.brush_thickness_layout);
        View toggleBtn =
                fromEraserBtn ?
                        thicknessLayout.findViewById(R.id.brush_thickness_eraser_toggle_btn) :
                        thicknessLayout.findViewById(R.id.brush_thickness_toggle_btn);
        toggleBtn.setSelected(false);

        View itemLayout =
                fromEraserBtn ?
                        thicknessLayout.findViewById(R.id.brush_thickness_eraser_item_layout) :
                        thicknessLayout.findViewById(R.id.brush_thickness_item_layout);

        if (itemLayout.getVisibility() != View.VISIBLE) {
            itemLayout.setVisibility(View.VISIBLE);
            if (withAnim) {
                int yDelta = owner.getResources().getDimensionPixelSize(R.dimen.brush_thickness_item_view_height);

                AnimationHelper.switchVerticalityAnimationWithDelta(thicknessLayout, yDelta, true, null);
            }
        }
    }

    /**
     * Puts both toggles back on the right with the default background and forgets the last slide
     * rectangle, undoing what moveThicknessToggleBtn sets. Both buttons receive the same
     * LayoutParams instance.
     */
    public void resetButtonsPosition() {
        View toggleBtn = toolLayout.findViewById(R.id.brush_thickness_toggle_btn);
        View eraserToggleBtn = toolLayout.findViewById(R.id.brush_thickness_eraser_toggle_btn);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toggleBtn.getLayoutParams();
        lp.gravity = Gravity.RIGHT;
        toggleBtn.setLayoutParams(lp);
        eraserToggleBtn.setLayoutParams(lp);

        View thicknessItemLayout = toolLayout.findViewById(R.id.brush_thickness_item_layout);
        View eraserThicknessItemLayout = toolLayout.findViewById(R.id.brush_thickness_eraser_item_layout);

        thicknessItemLayout.setBackgroundResource(R.drawable.camera_filter_manual_bg01);
        eraserThicknessItemLayout.setBackgroundResource(R.drawable.camera_filter_manual_bg01);

        this.prevThicknessToggleBtnRect.setEmpty();
    }

    /**
     * Hiding builds its own animation: the whole layout slides down by one item row height with
     * fill-after so it stays there, and only at the end is the row removed and the animation
     * cleared.
     */
    private void hideThicknessItemView(boolean fromEraserBtn, boolean withAnim) {
        final View thicknessLayout =
                fromEraserBtn ?
                        owner.findViewById(R.id.brush_thickness_eraser_layout) :
                        owner.findViewById(R.id.brush_thickness_layout);
        View toggleBtn =
                fromEraserBtn ?
                        thicknessLayout.findViewById(R.id.brush_thickness_eraser_toggle_btn) :
                        thicknessLayout.findViewById(R.id.brush_thickness_toggle_btn);
        toggleBtn.setSelected(true);

        final View itemLayout =
                fromEraserBtn ?
                        thicknessLayout.findViewById(R.id.brush_thickness_eraser_item_layout) :
                        thicknessLayout.findViewById(R.id.brush_thickness_item_layout);

        if (itemLayout.getVisibility() != View.GONE) {
            if (withAnim) {
                int yDelta = owner.getResources().getDimensionPixelSize(R.dimen.brush_thickness_item_view_height);
                TranslateAnimation transAnim = new TranslateAnimation(0, 0, 0, yDelta);

                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(transAnim);
                animSet.setDuration(200);
                animSet.setZAdjustment(Animation.ZORDER_TOP);
                animSet.setFillEnabled(true);
                animSet.setFillAfter(true);
                animSet.setAnimationListener(new EndAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The end work is posted rather than run inside the animation callback, so
                        // the animation is cleared after that callback returns.
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                thicknessLayout.clearAnimation();
                                itemLayout.setVisibility(View.GONE);
                                isThicknessItemAnimShowing = false;
                            }
                        });
                    }
                });
                // Set before the animation starts so touches during the slide are ignored by
                // moveThicknessLayout.
                this.isThicknessItemAnimShowing = true;
                thicknessLayout.startAnimation(animSet);
            } else {
                itemLayout.setVisibility(View.GONE);
                this.isThicknessItemAnimShowing = false;
            }
        }
    }

    /**
     * Reacts to a touch near the active thickness panel while it is visible and not sliding down.
     * When the item row is open, a touch on the toggle strip or on the row closes it. When it is
     * closed, a touch on the toggle slides the toggle to the other side.
     */
    public void moveThicknessLayout(MotionEvent event) {
        final int touchX = (int) event.getX();
        final int touchY = (int) event.getY();

        final boolean isEraserBtn = eraserBtn.isSelected();
        final int thicknessLayoutId = isEraserBtn ? R.id.brush_thickness_eraser_layout : R.id.brush_thickness_layout;
        final int itemLayoutId = isEraserBtn ? R.id.brush_thickness_eraser_item_layout : R.id.brush_thickness_item_layout;
        final int toggleBtnId = isEraserBtn ? R.id.brush_thickness_eraser_toggle_btn : R.id.brush_thickness_toggle_btn;

        View thicknessLayout = owner.findViewById(thicknessLayoutId);
        if (thicknessLayout.getVisibility() == View.VISIBLE &&
                this.isThicknessItemAnimShowing == false) {

            View itemLayout = thicknessLayout.findViewById(itemLayoutId);
            final View toggleBtn = thicknessLayout.findViewById(toggleBtnId);

            if (itemLayout.getVisibility() == View.VISIBLE) {
                // Heights are measured up from toolLayout's bottom. Example: bottom 1800,
                // thickness layout 300 tall and item row 200 tall give a toggle strip from y 1500
                // to 1600 and an item row from 1600 to 1800.
                Rect toggleBtnRect = new Rect(toggleBtn.getLeft(), toolLayout.getBottom() - thicknessLayout.getHeight(),
                        toggleBtn.getRight(), toolLayout.getBottom() - itemLayout.getHeight());
                Rect itemLayoutRect = new Rect(itemLayout.getLeft(), toolLayout.getBottom() - itemLayout.getHeight(),
                        itemLayout.getRight(), toolLayout.getBottom());

                if (toggleBtnRect.contains(touchX, touchY) || itemLayoutRect.contains(touchX, touchY)) {
                    hideThicknessItemView(isEraserBtn, true);
                }
            } else {
                Rect toggleBtnRect = new Rect(toggleBtn.getLeft(), toolLayout.getBottom() - toggleBtn.getHeight(),
                        toggleBtn.getRight(), toolLayout.getBottom());
                moveThicknessToggleBtn(toggleBtn, toolLayout, touchX, touchY, toggleBtnRect, isEraserBtn);
            }
        }
    }

    /**
     * Slides the touched toggle to the opposite edge, then makes the move permanent through
     * gravity. The paired toggle of the other panel and both item backgrounds switch too, so both
     * panels stay on the same side.
     */
    private void moveThicknessToggleBtn(final View toggleBtn, final View toobarLayout,
            int touchX, int touchY, Rect toggleBtnRect, final boolean isEraserBtn) {
        if (toggleBtnRect.equals(this.prevThicknessToggleBtnRect) == false &&
                toggleBtnRect.contains(touchX, touchY)) {
            this.prevThicknessToggleBtnRect.set(toggleBtnRect);

            // Not flush with the toolbar's right edge means the button sits on the left and moves
            // right. Example: toolbar right 1080, button left 980 and width 100 gives toXDelta
            // -980, moving it to x 0; from left 0 it is 1080 - 100 = 980.
            final boolean isReverse = toggleBtn.getRight() != toobarLayout.getRight();

            float toXDelta;
            if (isReverse == false) {
                toXDelta = -toggleBtn.getLeft();
            } else {
                toXDelta = toobarLayout.getRight() - toggleBtn.getWidth();
            }
            TranslateAnimation transAnim = new TranslateAnimation(0, toXDelta, 0, 0);
            transAnim.setDuration(200);
            transAnim.setZAdjustment(Animation.ZORDER_TOP);
            transAnim.setFillEnabled(true);
            transAnim.setFillAfter(true);
            transAnim.setAnimationListener(new EndAnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The fill-after offset is dropped before gravity changes, so the real layout
                    // position replaces the animated one.
                    toggleBtn.clearAnimation();

                    final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toggleBtn.getLayoutParams();
                    lp.gravity = isReverse ? Gravity.RIGHT : Gravity.LEFT;
                    toggleBtn.setLayoutParams(lp);

                    final int relativeToggleBtnId = isEraserBtn ? R.id.brush_thickness_toggle_btn : R.id.brush_thickness_eraser_toggle_btn;

                    View relativeToggleBtn = toobarLayout.findViewById(relativeToggleBtnId);
                    relativeToggleBtn.setLayoutParams(lp);

                    // isReverse = false일때 레프트 모드
                    final int backgroundResId = isReverse ? R.drawable.camera_filter_manual_bg01
                            : R.drawable.camera_filter_manual_bgleft01;
                    View thicknessItemLayout = toobarLayout.findViewById(R.id.brush_thickness_item_layout);
                    View eraserThicknessItemLayout = toobarLayout.findViewById(R.id.brush_thickness_eraser_item_layout);

                    thicknessItemLayout.setBackgroundResource(backgroundResId);
                    eraserThicknessItemLayout.setBackgroundResource(backgroundResId);
                }
            });
            toggleBtn.startAnimation(transAnim);
        }
    }

    /**
     * Each radio button in the current set gets its BrushThickness as a tag, and the stored one
     * for the set is checked. A click pushes the width to the brush view, reports the choice and
     * stores it as the new paint or eraser thickness. The fill box is wired only for paint sets.
     */
    private void setThicknessBtn() {
        if (this.thicknessType != BrushThicknessType.ERASER) {
            setFillBtn();
        }

        for (BrushThicknessType.ThicknessInfo info : thicknessType.getThicknessInfoList()) {
            RadioButton radioBtn = (RadioButton) owner.findViewById(info.viewId);
            radioBtn.setTag(info.thickness);

            BrushThickness selectedThickness =
                    this.thicknessType == BrushThicknessType.ERASER ? this.prevEraserThickness : this.prevThickness;
            if (info.thickness == selectedThickness) {
                radioBtn.setChecked(true);
            }

            radioBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BrushThickness thickness = (BrushThickness) v.getTag();

                    brushUIChangeListener.setBrushViewThickness(thickness.getIntThickness(thicknessType));

                    // The event name is built from this value; for example, 2 gives brush2 or
                    // eraser2.
                    int nClickThickness = thickness.getIntNClickThickness();
                    if (thicknessType == BrushThicknessType.ERASER) {
                        NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "eraser" + nClickThickness);
                        prevEraserThickness = thickness;
                    } else {
                        NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "brush" + nClickThickness);
                        brushUIChangeListener.setPaintBrushRollingImageRatio(thickness.rollingImageRatio);
                        prevThickness = thickness;
                    }
                }
            });
        }
    }

    /**
     * Each click passes the new checked state to the listener; checking it also asks the tooltip
     * controller for the fill tooltip, anchored to the box.
     */
    private void setFillBtn() {
        CheckBox fillCheckBox = (CheckBox) owner.findViewById(R.id.brush_thickness_fill);
        fillCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "brushfill");

                CheckBox cb = (CheckBox) v;
                brushUIChangeListener.setPaintBrushFillEffect(cb.isChecked());

                if (cb.isChecked() == true) {
                    tooltipController.checkTooltip(TooltipType.TOOLTIP_EDIT_BRUSH_FILL, cb);
                }
            }
        });
    }

    /**
     * Only the NORMAL set changes the box. Disabling also unchecks it without telling the
     * listener, and enabling restores the listener's current fill flag.
     */
    public void setFillBtnStatus(boolean enabled) {
        if (this.thicknessType == BrushThicknessType.NORMAL) {
            CheckBox fillCheckBox = (CheckBox) owner.findViewById(R.id.brush_thickness_fill);
            fillCheckBox.setEnabled(enabled);
            fillCheckBox.setChecked(enabled ? brushUIChangeListener.getPaintBrushFillEffect() : false);
        }
    }

    /**
     * Each of these setters keeps the button's enabled state and its text style in step through
     * DecoUIChanger.
     */
    private void setDetailBtnStatus(boolean enabled) {
        detailBtn.setEnabled(enabled);
        DecoUIChanger.enableDecoButtonText(detailBtn, enabled);
    }

    private void setEraserBtnStatus(boolean enabled) {
        eraserBtn.setEnabled(enabled);
        DecoUIChanger.enableDecoButtonText(eraserBtn, enabled);
    }

    /**
     * Asks the listener for the real state, whereas the boolean overloads force a given state.
     */
    private void setUndoBtnStatus() {
        boolean enable = brushUIChangeListener.isAvaliableUndo();
        setUndoBtnStatus(enable);
    }

    private void setUndoBtnStatus(boolean enabled) {
        undoBtn.setEnabled(enabled);
        DecoUIChanger.enableDecoButtonText(undoBtn, enabled);
    }

    private void setClearAllBtnStatus() {
        boolean enable = brushUIChangeListener.hasBrushData();
        setClearAllBtnStatus(enable);
    }

    private void setClearAllBtnStatus(boolean enabled) {
        clearAllBtn.setEnabled(enabled);
        DecoUIChanger.enableDecoButtonText(clearAllBtn, enabled);
    }

    /**
     * Queries the listener for undo history and drawing data; the boolean form below forces both
     * buttons, as the detail panel does.
     */
    public void setMutableBtnStatus() {
        setUndoBtnStatus();
        setClearAllBtnStatus();
    }

    public void setMutableBtnStatus(boolean enabled) {
        setUndoBtnStatus(enabled);
        setClearAllBtnStatus(enabled);
    }

    private void setEraserThicknessToggleBtnSelected(boolean selected) {
        View toggleBtn = owner.findViewById(R.id.brush_thickness_eraser_toggle_btn);
        toggleBtn.setSelected(selected);
    }

    /**
     * Back closes the detail panel first, then the eraser panel, and both cases return to the
     * paint thickness panel. It returns false when neither is open, so the caller handles back
     * itself.
     */
    public boolean onBackPressed() {
        boolean handled = true;
        if (detailLayout != null && detailLayout.getVisibility() == View.VISIBLE) {
            NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "backbutton");
            hidePaintDetailView(true);
            showPaintThicknessView(true);
        } else {
            View eraserThicknessLayout = owner.findViewById(R.id.brush_thickness_eraser_layout);
            if (eraserThicknessLayout != null && eraserThicknessLayout.getVisibility() == View.VISIBLE) {
                NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "backbutton");
                hideEraserThicknessView(true);
                showPaintThicknessView(true);
            } else {
                handled = false;
            }
        }
        return handled;
    }

    public void onDestroy() {
        this.detailImageView.onDestroy();
    }

    /**
     * Stores the preview's effect info rather than the working copy, together with the thickness
     * state, style image id, detail panel visibility and fill box state; enums and effect info are
     * stored as Serializable.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(PARAM_STYLE_BTN_RESOURCE_ID, styleBtnImageResourceId);
        outState.putSerializable(PARAM_THICKNESS_TYPE, thicknessType);
        outState.putSerializable(PARAM_PAINT_THICKNESS, prevThickness);
        outState.putSerializable(PARAM_ERASER_THICKNESS, prevEraserThickness);
        outState.putSerializable(PARAM_BRUSH_EFFECT_INFO, detailImageView.getBrushEffectInfo());
        outState.putBoolean(PARAM_PREV_DETAIL_LAYOUT_VISIBLE, detailLayout.getVisibility() == View.VISIBLE);

        CheckBox fillCheckBox = (CheckBox) owner.findViewById(R.id.brush_thickness_fill);
        outState.putBoolean(PARAM_PAINT_FILL_BUTTON_ENABLED, fillCheckBox.isEnabled());
        outState.putBoolean(PARAM_PAINT_FILL_BUTTON_CHECKED, fillCheckBox.isChecked());
    }

    /**
     * Expects a Bundle written by onSaveInstanceState. Order: button states come from the
     * listener, then the thickness type (which reapplies widths and radio buttons), the fill box,
     * the style preview, and finally the effect info.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState, BrushView.BrushType brushType) {
        setUndoBtnStatus(brushUIChangeListener.isAvaliableUndo());
        setClearAllBtnStatus(brushUIChangeListener.hasBrushData());
        // Only the eraser button's selected state is restored here; the panel layouts are not
        // switched.
        if (brushType == BrushView.BrushType.ERASER) {
            eraserBtn.setSelected(true);
        }

        prevThickness = (BrushThickness) savedInstanceState.getSerializable(PARAM_PAINT_THICKNESS);
        prevEraserThickness = (BrushThickness) savedInstanceState.getSerializable(PARAM_ERASER_THICKNESS);

        BrushThicknessType thicknessType = (BrushThicknessType) savedInstanceState.getSerializable(PARAM_THICKNESS_TYPE);
        setThicknessType(thicknessType);

        // A missing entry defaults to enabled and unchecked. The listener's fill flag is set only
        // when the box was enabled.
        boolean fillBtnEnabled = savedInstanceState.getBoolean(PARAM_PAINT_FILL_BUTTON_ENABLED, true);
        setFillBtnStatus(fillBtnEnabled);
        if (fillBtnEnabled) {
            boolean fillBtnChecked = savedInstanceState.getBoolean(PARAM_PAINT_FILL_BUTTON_CHECKED, false);
            brushUIChangeListener.setPaintBrushFillEffect(fillBtnChecked);
        }

        // for detail view
        styleBtnImageResourceId = savedInstanceState.getInt(PARAM_STYLE_BTN_RESOURCE_ID);
        setStyleBtnImageBitmapForBHST(styleBtnImageResourceId);

        brushEffectInfo = (BrushEffectInfo) savedInstanceState.getSerializable(PARAM_BRUSH_EFFECT_INFO);
        prevDetailLayoutVisible = savedInstanceState.getBoolean(PARAM_PREV_DETAIL_LAYOUT_VISIBLE, false);

        detailImageView.setBrushEffect(brushEffectInfo);
        BrushEffectType effectType = brushEffectInfo.type;
        // Rolling effects also need the filtered history bitmap, which is built on the calling
        // thread here.
        if (effectType.isRollingEffectType()) {
            Bitmap bitmap = getBhstBitmap(brushEffectInfo);
            detailImageView.setDetailImageBitmap(bitmap);
        }

        // The bars are synced in a posted runnable, so they update after the current restore pass
        // finishes.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                updateSeekBars();
            }
        });

    }

    /**
     * Clears the flag before starting, so each reservation yields at most one extra run.
     */
    private class RunBHSTReserved implements Runnable {

        @Override
        public void run() {
            if (threadReserved) {
                LOG.debug("RunBHSTReserved : threadReserved(true)");
                threadReserved = false;
                runBHSTAsync();
            }
        }
    }

    /**
     * Computes the adjusted bitmap off the UI thread from the effect info it was given, which is
     * the controller's working copy at start. It then posts the result through detailCloseBtn's
     * message queue to update the preview and the close button.
     */
    private class BHSTThread extends Thread {
        private BrushEffectInfo effectInfo;

        public BHSTThread(BrushEffectInfo effectInfo) {
            this.effectInfo = effectInfo;
        }

        @Override
        public void run() {
            LOG.debug("----BHSTThread(" + this + ") start----");
            // May be null when the effect has no history resource or decoding fails; the preview
            // then receives null.
            final Bitmap bitmap = getBhstBitmap(effectInfo);
            detailCloseBtn.post(new Runnable() {

                @Override
                public void run() {
                    detailImageView.setDetailImageBitmap(bitmap);
                    detailImageView.setBrushEffect(effectInfo, false);
                    detailCloseBtn.setSelected(effectInfo.bhstProperties.isPropertiesChanged() == true);
                    // The reserve check is posted, not run inline, so a new thread starts only
                    // after this result has been applied.
                    handler.post(runFilterIfReserved);
                }
            });
            LOG.debug("----BHSTThread(" + this + ") run finished----");
        }
    }

    /**
     * Returns null when the history resource id is 0 or decoding or conversion fails, and the
     * decoded bitmap untouched when no value is changed. Otherwise it converts to 32-bit, filters
     * with the effective values and recycles the intermediate if the filter returned a new bitmap.
     * It is called from BHSTThread and, on restore, from the caller's thread.
     */
    private Bitmap getBhstBitmap(BrushEffectInfo effectInfo) {
        Bitmap bitmap = (effectInfo.historyResourceId == 0)
                ? null
                : BitmapFactory.decodeResource(this.owner.getResources(), effectInfo.historyResourceId);
        if (bitmap == null) {
            return null;
        }

        BHSTProperties bhstProper = effectInfo.bhstProperties;
        if (bhstProper.isPropertiesChanged() == false) {
            return bitmap;
        }

        Bitmap bitmap32 = ImageUtils.get32bitBitmap(bitmap, true);
        if (bitmap32 == null) {
            return null;
        }

        BHSTProperties effectiveProper = bhstProper.getEffectiveProperties();
        Bitmap adjustedBitmap = this.handyFilter.adjustBHST(bitmap32,
                effectiveProper.brightness, effectiveProper.hue,
                effectiveProper.saturation, effectiveProper.transparency);
        if (bitmap32 != adjustedBitmap) {
            bitmap32.recycle();
        }
        bitmap = adjustedBitmap;

        return bitmap;
    }

    /**
     * At most one filter thread is started at a time. A call while it is alive only sets the
     * reserve flag, and its completion starts one more run with whatever the working copy holds
     * then. Example: five quick slider moves during one run give one follow-up run.
     */
    private void applyBHST() {
        if (this.bhstThread != null && bhstThread.isAlive() == true) {
            LOG.debug("applyBHST() reserved, return");
            this.threadReserved = true;
        } else {
            runBHSTAsync();
        }
    }

    /**
     * Clears the reserve flag and interrupts any previous thread before replacing it with a new
     * one.
     */
    private void runBHSTAsync() {
        this.threadReserved = false;
        if (this.bhstThread != null) {
            bhstThread.interrupt();
        }
        bhstThread = new BHSTThread(brushEffectInfo);
        bhstThread.start();
    }

    @Override
    public NStatHelper.NStatMode getNStatMode() {
        return this.isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE;
    }

    /**
     * Callbacks the host implements; the controller reads brush state and changes the brush view
     * only through these.
     */
    public interface OnBrushUIChangeListener {
        public BrushEffectInfo getPaintBrushEffectInfo();
        public void setPaintBrushFillEffect(boolean fillEffect);
        public boolean getPaintBrushFillEffect();
        public void setBrushPaintMode();
        public void setBrushEraserMode();
        public boolean isAvaliableUndo();
        public boolean hasBrushData();
        public BrushEffectInfo getOriginPaintBrushEffectInfo();
        public BrushEffectType getPaintBrushEffectType();
        public void setBrushViewEnabled(boolean enable);
        public void clearBrushView();
        public void undoBrushView();
        public void onStyleButtonClicked();
        public void onBrushEffectInfoChanged(BrushEffectInfo info);
        public void setPaintBrushRollingImageRatio(float rollingImageRatio);
        public void setBrushViewThickness(int thickness);
        public void onChangedDetailLayoutVisibility(boolean visible);
    }
}
