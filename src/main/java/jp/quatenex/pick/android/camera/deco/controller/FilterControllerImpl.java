/*
 * Runs the filter tab of the photo decoration screen: a horizontal list of filter thumbnails, an
 * opacity slider for the chosen filter, and a manual panel with three seek bars and two auto
 * toggles that is inflated from a stub on first use. A tap on a list item reserves that filter
 * through filterHandler, stores it in selectedFilterType, and then resyncs the manual panel and
 * the opacity slider from that filter's FilterTypeHolder. Slider moves flow back through
 * filterHandler with this controller as the callback, and filterDone and onThumbnailCompleted then
 * refresh the thumbnails. Thumbnails come from a ThumbnailMaker that must be given a bitmap
 * through init or changeBitmap before it renders; cleanUp releases it. Visibility of the floating
 * buttons, the opacity slider and the detail button shifts with crop mode, manual mode and beauty
 * start mode, and layout margins wait for the original-image toggle button to be measured.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.common.adapter.NewMarkAdapter;
import jp.quatenex.pick.android.camera.common.helper.AlphaAnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.HorizontalListViewHelper;
import jp.quatenex.pick.android.camera.common.helper.VersionUpdateHelper;
import jp.quatenex.pick.android.camera.common.helper.newmark.GnbNewMarkUpdater;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.common.preference.FilterPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.TooltipPreferenceBoImpl;
import jp.quatenex.pick.android.camera.common.tooltip.SmartTooltipType;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.common.widget.PopupSeekBar;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.HorizontalListNewMarkDisabler;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.VersionNewMarkDisabler;
import jp.quatenex.pick.android.camera.deco.filter.FilterHandler;
import jp.quatenex.pick.android.camera.deco.filter.FilterHelper;
import jp.quatenex.pick.android.camera.deco.filter.FilterParamAware;
import jp.quatenex.pick.android.camera.deco.filter.FilterType;
import jp.quatenex.pick.android.camera.deco.filter.FilterTypeHolder;
import jp.quatenex.pick.android.camera.deco.filter.ThumbnailMaker;
import jp.quatenex.pick.android.camera.deco.filter.ThumbnailMakerImpl;
import jp.quatenex.pick.android.camera.deco.frame.ThumbnailUpdatable;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.listener.DecoListener;
import jp.quatenex.pick.android.camera.deco.listener.OnDecoCropModeListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.listener.OnThumbnailListener;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.ThumbResourceInfo;
import jp.quatenex.pick.android.camera.live.controller.EndAnimationListener;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.widget.AutoFitTextView;
import jp.quatenex.pick.camera.R;

/**
 * Passes itself to the thumbnail maker and the photo transformer, so the callbacks below are
 * driven by thumbnail rendering and by the user's first drag on the photo.
 */
public class FilterControllerImpl extends FilterControllerImplForRotateFlipCrop implements OnThumbnailListener, PhotoTransformer.OnFirstMoveEventListener, 
    CancelledAware, FilterParamAware {
    /**
     * The seek bar range 0..200 with a centre of 100 gives a signed adjustment of -100..+100; for
     * example, progress 130 sends +30 and a stored value of -20 shows as progress 80.
     */
    static final int MAX_PROGRESS = 200;
    static final int DEFAULT_PROGRESS = 100;
    /**
     * Delay in milliseconds between a list tap and the detail-button tooltip check.
     */
    static final int DELAY_TO_SHOW_DETAIL_SMART_TOOLTIP = 300;
    private static final String PARAM_SHOW_DECO_EIDT_LAYOUT = "paramShowDecoEditLayout";
    
    /**
     * Created only in lazyInitListView; stays null until then, so code that can run earlier checks
     * isListViewInited or adapter first.
     */
    private HorizontalListView listView;
    private FilterAdapter adapter;
    private ImageButton manualCloseBtn;
    private ImageView manualEditBtn;
    /**
     * Null until initManualModeLayout inflates the stub; several methods check for null for this
     * reason.
     */
    private View manualModeLayout;
    private View autoCheckboxLayout;
    private PopupSeekBar filterOpacitySeekbar;
    private Button autoLevelImageButton;
    private Button autoWBImageButton;
    private final int itemGap;
    private final int outerPadding;
    private final OnStateChangedListener onStateChangedListener;
    /**
     * Scroll position captured in onTransformationTaskRun just before the list is rebuilt, and
     * reapplied by adjustPostionIfReserved.
     */
    HorizontalListView.ScrollPosition lastPosition;
    private final ThumbnailUpdatable thumbnailUpdatable;
    private final ThumbnailMaker thumbnailMaker;
    private final GnbNewMarkUpdater gnbNewMarkUpdater;
    /**
     * Set by changeBitmapSync and cleared by makeThumbnailIfNecessary, which defers the thumbnail
     * rebuild; volatile makes a write from one thread visible to reads on another.
     */
    private volatile boolean needToUpdateThumbnailList;
    private final boolean isBeautyStartMode;
    private View manualEditBtnLayout;
    private TextView manualEditTextView;
    /**
     * Non-null only from a long press until the next ACTION_UP, when the touch listener restores
     * the selected filter and clears it.
     */
    FilterType longClickedFilterType;
    private final VersionUpdateHelper versionNewMarkHelper;
    
    public FilterControllerImpl(Activity owner, FilterHandler filterHandler, MarginController marginController, DecoListener decoListener,
            ThumbnailUpdatable thumbnailUpdatable, OnStateChangedListener onStateChangedListener, DecoModel decoModel, 
            PhotoTransformer photoTransformer, GnbNewMarkUpdater gnbNewMarkUpdater, OnDecoCropModeListener cropModelListener, 
            TooltipController tooltipController, boolean isBeautyStartMode) {
        // The superclass has to be built first because the view lookups in initView and the later
        // code use owner, filterHandler, decoModel and the other inherited fields it stores.
        super(owner, filterHandler, marginController, decoListener, decoModel, photoTransformer, cropModelListener, tooltipController);
        this.onStateChangedListener = onStateChangedListener;
        this.thumbnailUpdatable = thumbnailUpdatable;
        this.itemGap = owner.getResources().getDimensionPixelSize(R.dimen.horizontal_listview_item_gap);
        this.outerPadding = owner.getResources().getDimensionPixelSize(R.dimen.horizontal_listview_outer_padding);
        this.gnbNewMarkUpdater = gnbNewMarkUpdater;
        this.isBeautyStartMode = isBeautyStartMode;
        // The controller is passed for all three arguments; it implements OnThumbnailListener,
        // CancelledAware and FilterParamAware, and the methods further down answer the maker.
        this.thumbnailMaker = new ThumbnailMakerImpl(this, this, this);       
        BeanContainer container = BeanContainerImpl.instance();
        this.versionNewMarkHelper = container.getBean(VersionUpdateHelper.class);
        photoTransformer.setOnFirstMoveEventListener(this);

        // initView needs the activity's views to exist already; it only looks up the detail
        // button, the trash button and the opacity bar, while the manual panel and list stay lazy.
        initView();
        saveState();
    }
    
    /**
     * Shared by both auto toggles: it flips the clicked button, then sends the current state of
     * both buttons, so either click applies the full pair together.
     */
    private void onCheckedAutoLevelChange(View v) {
        Button btn = (Button)v;
        btn.setSelected(!btn.isSelected());
        
        filterHandler.doAutoFilter(autoLevelImageButton.isSelected(), autoWBImageButton.isSelected(), this);
        updateManualEditIcon();
    }

    /**
     * One slot per enum constant, indexed by ordinal; filled only when the manual panel is
     * inflated.
     */
    SeekBar[] paramSeekBars = new SeekBar[BCS.values().length];
    
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar seekBar) {}
        public void onStartTrackingTouch(SeekBar seekBar) {}
        // Reads all three bars on every change, not only the one that moved, because adjustBCS
        // takes the complete triple for the selected filter.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Skipped while upadteManualModeUI is writing values into the bars; otherwise each
            // setProgress there would send a half-updated triple to adjustBCS.
            if (!isUpdatingOnUI) {
                filterHandler.adjustBCS(selectedFilterType, paramSeekBars[BCS.BRI.ordinal()].getProgress() - DEFAULT_PROGRESS, 
                        paramSeekBars[BCS.CON.ordinal()].getProgress() - DEFAULT_PROGRESS, paramSeekBars[BCS.SAT.ordinal()].getProgress() - DEFAULT_PROGRESS, FilterControllerImpl.this);
                updateManualEditIcon();
            }
        }
    };
    
    boolean isUpdatingOnUI = false;

    /**
     * Copies the selected filter's stored values into the manual panel, inflating it first if
     * needed, so a call after a filter change or reset shows that filter's own settings.
     */
    void upadteManualModeUI() {
        isUpdatingOnUI = true;

        initManualModeLayout();

        FilterTypeHolder filterTypeHolder = filterHandler.getFilterTypeHolder(selectedFilterType);
        paramSeekBars[BCS.BRI.ordinal()].setProgress(filterTypeHolder.brightness + DEFAULT_PROGRESS);
        paramSeekBars[BCS.CON.ordinal()].setProgress(filterTypeHolder.contrast + DEFAULT_PROGRESS);
        paramSeekBars[BCS.SAT.ordinal()].setProgress(filterTypeHolder.saturation + DEFAULT_PROGRESS);
        
        // The auto level and white balance toggles are offered only for the ORIGINAL filter.
        if (selectedFilterType.equals(FilterType.ORIGINAL)) {
            autoCheckboxLayout.setVisibility(View.VISIBLE);
        } else {
            autoCheckboxLayout.setVisibility(View.GONE);
        }
        autoLevelImageButton.setSelected(filterTypeHolder.autoLevel);
        autoWBImageButton.setSelected(filterTypeHolder.autoWB);
        
        updateManualEditIcon();
        
        // Cleared last, so user moves on the bars after this point adjust the filter again.
        isUpdatingOnUI = false;

    }    

    private void closeManualEdit() {
        closeManualEdit(null);
    }
    
    @Override
    public void closeManualEdit(final AnimationEndListener listener) {
        showManualModeLayout(false, true, listener);
        updateManualEditIcon();
        lastManualModeLayoutVisibility = false;
    }

    @Override
    public boolean isManualLayoutVisible() {
        // Returns false before the stub has been inflated.
        return manualModeLayout != null && manualModeLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isLastManualModeLayoutVisible() {
        return lastManualModeLayoutVisibility;
    }

    @Override
    public void activateManualMode(boolean manualModeInitedBefore) {
        if (manualModeInitedBefore) {
            showManualModeLayout(lastManualModeLayoutVisibility, false);
        } else {
            if (manualModeLayout != null) {
                manualModeLayout.setVisibility(View.GONE);
            }
            manualEditBtnLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * The edit icon, the close button's selected state and the label colour all switch to their
     * highlighted form when the selected filter's holder reports changes.
     */
    private void updateManualEditIcon() {
        FilterTypeHolder filterTypeHolder = filterHandler.getFilterTypeHolder(selectedFilterType);
        manualEditBtn.setImageResource(filterTypeHolder.changed()?
            R.drawable.camera_selector_manual_edit_changed_btn :
            R.drawable.camera_selector_manual_edit_btn);
        manualCloseBtn.setSelected(filterTypeHolder.changed());
        int colorResId = filterTypeHolder.changed() ? R.color.detail_btn_highlight_color
                : R.color.detail_btn_normal_color;
        Resources res = owner.getResources();
        manualEditTextView.setTextColor(res.getColor(colorResId));
    }
    
    private void showManualModeLayout(boolean show, boolean withAnimation) {
        showManualModeLayout(show, withAnimation, null);
    }

    /**
     * With animation, showing the panel hides the floating buttons and the opacity slider before
     * the slide, while hiding defers those updates to the animation end. Without animation they
     * are applied at once.
     */
    private void showManualModeLayout(final boolean show, boolean withAnimation, final AnimationEndListener listener) {
        if (show) {
            initManualModeLayout();
        }
        if (withAnimation) {
            if (show) {
                setFloatingBtnVisibility(show);
                updateOpacityLayout(!show);
            }
            startManualModeLayoutAni(show, listener);
        } else {
            setFloatingBtnVisibility(show);
            updateOpacityLayout(!show);
            if (!show) {
                updateDetailBtnLayoutPosition();
            }
        }
        if (manualModeLayout != null) {
            manualModeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The listener runs after the slide finishes; for a close it restores the floating buttons,
     * the detail button margin and the opacity slider, then notifies the caller's listener if one
     * was given.
     */
    private void startManualModeLayoutAni(final boolean show, final AnimationEndListener listener) {
        AnimationHelper.switchVerticalityAnimation(manualModeLayout, show, new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    setFloatingBtnVisibility(show);
                    updateDetailBtnLayoutPosition();
                    updateOpacityLayout(!show);
                }
                
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
    }

    /**
     * The show flag means the manual panel is shown. In beauty start mode the trash button stays
     * hidden and the original toggle appears only while the panel is closed. Otherwise the trash
     * button appears only when the panel is closed and the photo came from the camera, and the
     * toggle stays hidden.
     */
    private void setFloatingBtnVisibility(boolean show) {
        View originalImgToggleBtn = owner.findViewById(R.id.beauty_original_toggle_btn);
        if (isBeautyStartMode) {
            trashBtn.setVisibility(View.GONE);
            if (originalImgToggleBtn != null) {
                originalImgToggleBtn.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } else {
            boolean showToggleBtn = (!show && decoModel.getPhotoInputType() == ImageDecoActivity.PhotoInputType.CAMERA);
            trashBtn.setVisibility(showToggleBtn ? View.VISIBLE : View.GONE);
            if (originalImgToggleBtn != null) {
                originalImgToggleBtn.setVisibility(View.GONE);
            }
        }
        manualEditBtnLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        decoEditLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }
    
    /**
     * The text label is shown only for the ORIGINAL filter, and the icon gets a left margin so it
     * sits apart from the label.
     */
    private void showManualEditBtnText(boolean show) {
        LinearLayout.LayoutParams params;
        params = (LinearLayout.LayoutParams)manualEditBtn.getLayoutParams();
        
        int visibility = View.GONE;
        if (show) {
            visibility = View.VISIBLE;
            params.leftMargin = owner.getResources().getDimensionPixelSize(R.dimen.detail_btn_left_margin);
        } else {
            params.leftMargin = 0;
        }
        manualEditTextView.setVisibility(visibility);
        manualEditBtn.setLayoutParams(params);
    }
    
    @Override
    public void updateOpacityLayout(boolean show) {
        updateOpacityLayout(show, false);
    }

    /**
     * When showing, the slider takes the filter's stored opacity but stays hidden for ORIGINAL or
     * while the manual panel is open. isPeriodicallyShow additionally pops the value bubble.
     */
    private void updateOpacityLayout(boolean show, boolean isPeriodicallyShow) {
        boolean visible = show;
        if (!visible) {
            filterOpacitySeekbar.setVisibility(View.GONE);
        } else {
            FilterTypeHolder filterTypeHolder = filterHandler.getFilterTypeHolder(selectedFilterType);
            filterOpacitySeekbar.setProgress(filterTypeHolder.opacity);
            if (selectedFilterType.equals(FilterType.ORIGINAL) || isManualLayoutVisible()) {
                filterOpacitySeekbar.setVisibility(View.GONE);
            } else {
                // Repositioning happens only when the slider is not yet visible, because
                // updateOpacityLayoutPosition is also what makes it visible.
                if (filterOpacitySeekbar.getVisibility() != View.VISIBLE) {
                    updateOpacityLayoutPosition();
                }
                if (isPeriodicallyShow) {
                    // Posted so the popup opens after the current layout pass has applied the new
                    // visibility and position.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            filterOpacitySeekbar.showPopupManually();
                        }
                    });
                }
            }
        }
    }
    
    /**
     * When the original toggle is visible, the margins depend on its measured width. A width of
     * zero or less means it has not been laid out yet, so the work waits for the next global
     * layout.
     */
    private void updateOpacityLayoutPosition() {
        final View originalImgToggleBtn = owner.findViewById(R.id.beauty_original_toggle_btn);
        if (originalImgToggleBtn != null && originalImgToggleBtn.getVisibility() == View.VISIBLE) {
            if (originalImgToggleBtn.getWidth() <= 0) {
                originalImgToggleBtn.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override public void onGlobalLayout() {
                                // The listener removes itself first so the margin is computed only
                                // once rather than on every later layout.
                                originalImgToggleBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                setOpacitySeekbarMarginByOriginBtn(originalImgToggleBtn);
                            }
                        });
            } else {
                setOpacitySeekbarMarginByOriginBtn(originalImgToggleBtn);
            }
        } else {
            RelativeLayout.LayoutParams opacityLp = (RelativeLayout.LayoutParams)filterOpacitySeekbar.getLayoutParams();
            int margin = owner.getResources().getDimensionPixelSize(R.dimen.filter_opcity_seekbar_side_margin);
            opacityLp.leftMargin = margin;
            opacityLp.rightMargin = margin;
            filterOpacitySeekbar.setLayoutParams(opacityLp);
            filterOpacitySeekbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves half of the detail button's width on the left and, on the right, the toggle's width
     * plus one and a half detail widths. For example, with a toggle of 100 px and margins of 10+10
     * (120), a detail icon 60 px wide and a margin dimension of 8 (16 doubled), the edit width is
     * 76, the left margin is 38 and the right margin is 120+76+38 = 234.
     */
    private void setOpacitySeekbarMarginByOriginBtn(final View originalImgToggleBtn) {
        RelativeLayout.LayoutParams opacityLp = (RelativeLayout.LayoutParams)filterOpacitySeekbar.getLayoutParams();
        RelativeLayout.LayoutParams toggleBtnLp = (RelativeLayout.LayoutParams)originalImgToggleBtn.getLayoutParams();
        LinearLayout.LayoutParams editBtnLp = (LinearLayout.LayoutParams)manualEditBtn.getLayoutParams();
        int toggleBtnWidth = originalImgToggleBtn.getWidth() + toggleBtnLp.leftMargin + toggleBtnLp.rightMargin;
        int editBtnMargin = owner.getResources().getDimensionPixelSize(R.dimen.manual_edit_btn_layout_margin) * 2;
        int editBtnWidth = editBtnLp.width + editBtnLp.leftMargin + editBtnLp.rightMargin + editBtnMargin;
        opacityLp.leftMargin = editBtnWidth / 2;
        opacityLp.rightMargin = toggleBtnWidth + editBtnWidth + (editBtnWidth / 2);
        filterOpacitySeekbar.setLayoutParams(opacityLp);
        filterOpacitySeekbar.setVisibility(View.VISIBLE);
    }

    /**
     * Records whether the user left the manual panel open; it is set by the detail button and
     * cleared on close, on entering crop mode and in saveState.
     */
    boolean lastManualModeLayoutVisibility = false;

    private void initView() {
        initButtons();
        initFilterOpacity();
    }

    private void initButtons() {
        manualEditBtnLayout = findViewById(R.id.manual_edit_btn_layout);
        manualEditBtn = (ImageView)findViewById(R.id.manual_edit_btn);
        manualEditTextView = (TextView)findViewById(R.id.manual_edit_btn_text);
        // Opening the panel also clears the pending detail tooltip flag, since the user has found
        // the feature.
        manualEditBtnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DecoNStatHelper.sendEvent(decoModel, DecoType.FILTER.nStatAreaCode, "manualmodeon");
                tooltipController.clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_FILTER_DETAIL);
                showManualModeLayout(true, true);
                lastManualModeLayoutVisibility = true;
            }
        });
        trashBtn = (ImageView)findViewById(R.id.deco_trash_btn);
    }
    
    @Override
    public void updateDetailBtnLayoutPosition() {
        final int margin = owner.getResources().getDimensionPixelSize(R.dimen.manual_edit_btn_layout_margin);
        final View originalImgToggleBtn = owner.findViewById(R.id.beauty_original_toggle_btn);
        if (originalImgToggleBtn != null && originalImgToggleBtn.getVisibility() == View.VISIBLE) {
            if (originalImgToggleBtn.getWidth() <= 0) {
                originalImgToggleBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        originalImgToggleBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        setDetailBtnMarginByOriginBtn(originalImgToggleBtn, margin);
                    }
                });
            } else {
                setDetailBtnMarginByOriginBtn(originalImgToggleBtn, margin);
            } 
        } else {    
            RelativeLayout.LayoutParams detailLayoutLp = (RelativeLayout.LayoutParams)manualEditBtnLayout.getLayoutParams();
            detailLayoutLp.rightMargin = margin;
            manualEditBtnLayout.setLayoutParams(detailLayoutLp);
        }
    }

    /**
     * Right margin = toggle width + its left and right margins + the base margin; for example 100
     * + 10 + 10 + 8 = 128 px.
     */
    private void setDetailBtnMarginByOriginBtn(final View originalImgToggleBtn, int margin) {
        RelativeLayout.LayoutParams detailLayoutLp = (RelativeLayout.LayoutParams)manualEditBtnLayout.getLayoutParams();
        RelativeLayout.LayoutParams toggleBtnLp = (RelativeLayout.LayoutParams)originalImgToggleBtn.getLayoutParams();
        detailLayoutLp.rightMargin = originalImgToggleBtn.getWidth() + toggleBtnLp.leftMargin + 
                toggleBtnLp.rightMargin + margin;
        manualEditBtnLayout.setLayoutParams(detailLayoutLp);
    }

    @Override
    public void setOpacitySeekbarAndDetailBtnVisibility(final boolean isSeekBarShowing, final boolean isDetailBtnShowing) {
        // Acts only when the filter tab is current. The update is posted so it runs after the
        // calling code has finished on this thread.
        if (decoModel.getCurrentDecoType() == DecoType.FILTER) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // ORIGINAL never shows the opacity slider, whatever the caller asks.
                    filterOpacitySeekbar.setVisibility(isSeekBarShowing && selectedFilterType != FilterType.ORIGINAL ?
                            View.VISIBLE : View.GONE);
                    // In crop mode the detail button is left as it is, because crop mode hides it.
                    if (!decoModel.isCropMode()) {
                        manualEditBtnLayout.setVisibility(isDetailBtnShowing ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onEnterDecoCropMode(boolean withAnimation) {
        super.onEnterDecoCropMode(withAnimation);
        // Clearing the flag stops activateManualMode from reopening the panel after crop.
        lastManualModeLayoutVisibility = false;
        if (withAnimation) {
            AlphaAnimationHelper.show(manualEditBtnLayout, false, true);
        } else {
            manualEditBtnLayout.setVisibility(View.GONE);
        }
        updateOpacityLayout(false);
        if (manualModeLayout != null) {
            manualModeLayout.setVisibility(View.GONE);
        }
        manualEditBtnLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLeaveDecoCropMode(boolean withAnimation) {
        super.onLeaveDecoCropMode(withAnimation);
        // Controls come back only if the filter tab is current, so leaving crop on another tab
        // does not show them.
        if (decoModel.getCurrentDecoType() == DecoType.FILTER) {
            if (withAnimation) {
                AlphaAnimationHelper.show(manualEditBtnLayout, true, true);
            } else {
                manualEditBtnLayout.setVisibility(View.VISIBLE);
            }
            updateOpacityLayout(true);
        }
    }
    
    private boolean isManulalModeInited = false;

    /**
     * Inflates the panel stub once; the flag makes later calls no-ops, which matters because a
     * ViewStub can be inflated only once.
     */
    private void initManualModeLayout() {
        if (!isManulalModeInited) {
            isManulalModeInited = true;
            
            ViewStub detailModeLayoutStub = (ViewStub)owner.findViewById(R.id.filter_manual_mode_layout_stub);
            detailModeLayoutStub.inflate();
            
            manualModeLayout = findViewById(R.id.filter_manual_mode_layout_inflated_id);
            manualModeLayout.setVisibility(View.GONE);
            
            ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
            for (BCS type: BCS.values()) {
                paramSeekBars[type.ordinal()] = (SeekBar) findViewById(type.resourceId);
                // A transparent progress drawable hides the filled part of each bar.
                paramSeekBars[type.ordinal()].setProgressDrawable(colorDrawable);
            }
            
            // For each bar, progress is set before that bar's listener is attached, so this
            // initial value does not reach adjustBCS.
            for (SeekBar seekBar: paramSeekBars) {
                seekBar.setMax(MAX_PROGRESS);
                seekBar.setProgress(DEFAULT_PROGRESS);
                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
            }
            
            findViewById(R.id.manual_reset_btn).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DecoNStatHelper.sendEvent(decoModel, DecoType.FILTER.nStatAreaCode, "manualmodereset");
                    // Reset goes through filterHandler first, then upadteManualModeUI reloads the
                    // bars and toggles from the reset holder.
                    filterHandler.reset(selectedFilterType, FilterControllerImpl.this);
                    upadteManualModeUI();
                }
            });
            
            autoCheckboxLayout = findViewById(R.id.auto_checkbox_layout);
            autoLevelImageButton = (Button)findViewById(R.id.auto_level_checkbox);
            autoLevelImageButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DecoNStatHelper.sendEvent(decoModel, DecoType.FILTER.nStatAreaCode, "autolevelcheck");
                    onCheckedAutoLevelChange(v);
                    
                }
            });
            autoWBImageButton = (Button)findViewById(R.id.auto_wb_checkbox);
            autoWBImageButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DecoNStatHelper.sendEvent(decoModel, DecoType.FILTER.nStatAreaCode, "autowhitebalancecheck");
                    onCheckedAutoLevelChange(v);
                }
            });
            
            manualCloseBtn = (ImageButton)findViewById(R.id.manual_close_btn);
            manualCloseBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DecoNStatHelper.sendEvent(decoModel, DecoType.FILTER.nStatAreaCode, "manualmodeoff");
                    closeManualEdit();
                }
            });
        }
    }
    
    Runnable filterDetailSmartTooltipRunnable = null;

    /**
     * Runs only while the preference still asks for the detail tooltip. The single runnable is
     * reused, and removing it before posting again means rapid taps leave one pending check, 300
     * ms after the last tap.
     */
    private void checkDetailSmartTooltip() {
        if (TooltipPreferenceBoImpl.instance().getNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_FILTER_DETAIL.tooltipId, true)) {
            if (filterDetailSmartTooltipRunnable == null) {
                filterDetailSmartTooltipRunnable = new Runnable() {
                    
                    @Override
                    public void run() {
                        // Crop mode is checked when the runnable runs, not when it is posted,
                        // since the mode can change during the delay.
                        if (!decoModel.isCropMode()) {
                            tooltipController.checkGenericSmartTooltip(SmartTooltipType.SMART_TOOLTIP_FILTER_DETAIL, manualEditBtnLayout);
                        }
                    }
                };
            }
            manualEditBtnLayout.removeCallbacks(filterDetailSmartTooltipRunnable);
            manualEditBtnLayout.postDelayed(filterDetailSmartTooltipRunnable, DELAY_TO_SHOW_DETAIL_SMART_TOOLTIP);
        }
    }

    /**
     * The position indexes FilterType.values() directly, so list order equals the enum's
     * declaration order; getCount uses the same length.
     */
    private void onListItemClick(View v, int position) {
        FilterType filterType = FilterType.values()[position];
        DecoNStatHelper.sendEvent(decoModel, "cmr_fls", "select", filterType.getNStatName());

        updateIndicator(v, filterType);
        showManualEditBtnText(filterType.equals(FilterType.ORIGINAL));

        // A tap on the filter that is already selected sets the flag, which asks filterHandler for
        // a new random variant. Only a change of filter pops the opacity bubble.
        boolean applyNewRandomFlag = selectedFilterType == filterType ? true : false;
        reserveFilter(filterType, applyNewRandomFlag);

        // The reservation above reads selectedFilterType to decide the flag, so the field is
        // updated only afterwards.
        selectedFilterType = filterType;

        upadteManualModeUI();
        if (!decoModel.isCropMode()) {
            updateOpacityLayout(true, !applyNewRandomFlag ? true : false);
            checkDetailSmartTooltip();
        }
        
        if (filterType.equals(FilterType.ORIGINAL)) {
            onStateChangedListener.onStateChanged();
        }
    }

    /**
     * Previews while the finger is held: a long press on the selected filter shows ORIGINAL, and
     * on any other filter shows that filter. The touch listener restores the selection on release.
     */
    private boolean onListItemLongClick(int position) {
        longClickedFilterType = FilterType.values()[position];
        if (selectedFilterType == longClickedFilterType) {
            reserveFilter(FilterType.ORIGINAL, false);
        } else {
            reserveFilter(longClickedFilterType, false);
        }
        //long touch event를 onTouch로 전달하기 위해 
        //true를 리턴해주어서 onItemClick이 호출되지 않도록 함.
        return true;
    }
    
    private boolean isListViewInited = false;
    
    @Override
    public void lazyInitListView() {
        if (!isListViewInited) {
            isListViewInited = true;
            listView = (HorizontalListView) findViewById(R.id.filter_list);
            listView.setItemGap(itemGap);
            listView.setOuterPadding(outerPadding);
            adapter = new FilterAdapter();
            // Two disablers are registered; setNewMark in the adapter passes shown marks to
            // addDisableNewMark, and disableNewMark runs when the tab is deactivated.
            adapter.addNewMarkDisabler(new VersionNewMarkDisabler<FilterType>());
            adapter.addNewMarkDisabler(new HorizontalListNewMarkDisabler<FilterType>(listView, gnbNewMarkUpdater, R.id.newmark_image));
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapterView, View v, int position, long row) {
                    onListItemClick(v, position);
                }
            });
            
            listView.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            // Ends a long-press preview by reserving the real selection again,
                            // without a new random variant.
                            if (longClickedFilterType != null) {
                                boolean applyNewRandomFlag2 = false;
                                reserveFilter(selectedFilterType, applyNewRandomFlag2);
                                //reset!!
                                longClickedFilterType = null;
                            }
                            break;
                    }
                    // Returns false so the list still receives the event for scrolling and clicks.
                    return false;
                }
            });
            
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    return onListItemLongClick(position);
                }
            });
            listView.setOnDataChangedListener(new HorizontalListView.OnDataChangedListener() {

                public void onChanged() {
                    // When the data changes, every thumbnail bitmap the adapter has bound is
                    // released before the views are rebound.
                    ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
                }
            });
        }
    }

    /**
     * Opacity uses 0..255 and starts fully opaque; the bar starts INVISIBLE until
     * updateOpacityLayout positions it.
     */
    private void initFilterOpacity() {
        filterOpacitySeekbar = (PopupSeekBar) findViewById(R.id.manual_edit_filter_opacity_seekbar);
        filterOpacitySeekbar.setWatingBeforeHideFlag(true);
        filterOpacitySeekbar.setMax(255);
        filterOpacitySeekbar.setProgress(255);
        filterOpacitySeekbar.setOnSeekBarChangeListener(new PopupSeekBar.OnPopupSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                DecoNStatHelper.sendEvent(decoModel, DecoType.FILTER.nStatAreaCode, "filteropacity");
                // The final value is saved when the drag ends, in separate slots for beauty start
                // mode and normal mode; intermediate values only go to filterHandler.
                if (isBeautyStartMode) {
                    FilterPreferenceAsyncImpl.instance().setBeautyFilterOpacity(selectedFilterType, seekBar.getProgress());
                } else {
                    FilterPreferenceAsyncImpl.instance().setFilterOpacity(selectedFilterType, seekBar.getProgress());
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                filterHandler.setOpacity(selectedFilterType, progress, FilterControllerImpl.this);
            }
            
            public void onUpdateView(View v, SeekBar seekBar) {
                TextView tv = (TextView) v;
                String filterName = v.getResources().getString(selectedFilterType.getFilterNameResourceId());
                // Integer percentage of the maximum; for example 128 * 100 / 255 = 12800 / 255 =
                // 50, rounded down.
                int percent = (seekBar.getProgress() *  100)/seekBar.getMax();
                tv.setText(filterName + " "+ percent + "%");
            }
            @SuppressLint("InflateParams")
            @Override
            public View onCreateView(Context context) {
                return LayoutInflater.from(context).inflate(R.layout.common_seekbar_popup, null);
            }
        });
        filterOpacitySeekbar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onTransformationTaskRun() {
        super.onTransformationTaskRun();
        AspectRatio.computeAll(owner, decoModel);
        if (isListViewInited) {
            lastPosition = listView.getFirstVisibleScrollPosition();
            ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
            notifyThumbnailTransformed(selectedFilterType);
            adapter.notifyDataSetChanged();
        }

        AspectRatio aspectRatio = decoModel.getAspectRatio();
        // A non-square ratio changes the item widths, so the saved scroll position must be
        // reapplied. It is applied now if the filter tab is current, otherwise on the next
        // onActivated.
        if (!aspectRatio.equals(AspectRatio.ONE_TO_ONE)) {
            positionUpdateReserved = true;
            if (decoModel.getCurrentDecoType().equals(DecoType.FILTER)) {
                adjustPostionIfReserved();
            }
        }
    }

    boolean positionUpdateReserved = false;
    @Override
    public void onActivated() {
        super.onActivated();
        adjustPostionIfReserved();
    }
    
    /**
     * Consumes the reservation flag once. Posting to the list lets the rebuilt items lay out
     * before the scroll position is set.
     */
    public void adjustPostionIfReserved() {
        if (positionUpdateReserved) {
            if (AppConfig.isDebug()) LOG.debug("=== adjustPostionIfReserved ===");
            positionUpdateReserved = false;
            listView.post(new Runnable() {
                public void run() {
                    listView.setScrollPosition(lastPosition);
                }
            });
        }
    }

    @Override
    public void onThumbnailCompleted(FilterType filterType) {
        if (selectedFilterType.equals(filterType)) {
            thumbnailUpdatable.updateThumbnail(getSelectedThumbnail());
        }
    }
    
    class FilterAdapter extends NewMarkAdapter<FilterType> {

        /**
         * Holds every thumbnail view the adapter has bound, so all their bitmaps can be released
         * together. Recycled views are the same objects, so its size is limited by how many item
         * views are created.
         */
        public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_filter_item_layout, null);
                holder = new ViewHolder();
                holder.itemLayout = convertView.findViewById(R.id.filter_item_layout);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.thumb_filter_image);
                holder.thumbBg = (ImageView) convertView.findViewById(R.id.thumb_filter_bg);
                holder.titleText = (AutoFitTextView) convertView.findViewById(R.id.title_text);
                holder.indicator = convertView.findViewById(R.id.indicator);
                holder.newMark = convertView.findViewById(R.id.newmark_image);
                holder.randomImg = convertView.findViewById(R.id.random_image);
                convertView.setTag(holder);
            } else {
                // A recycled row releases its previous bitmap before a new thumbnail is requested
                // into the same ImageView.
                holder = (ViewHolder) convertView.getTag();
                ImageCacheHelper.releaseBitmapInImageView(holder.thumbImage);
            }

            FilterType currType = FilterType.values()[position];
            updateLayout(holder, convertView);

            thumbnailMaker.getThumbnail(holder.thumbImage, currType);
            imageViewSet.add(holder.thumbImage);

            String filterName = owner.getResources().getString(currType.getFilterNameResourceId());
            holder.titleText.setText(filterName);

            // getView and updateIndicator apply the same rule: the indicator is shown on the
            // selected filter, and the random badge only when that filter is random.
            int indicatorVisibility = (selectedFilterType == currType) ? View.VISIBLE : View.INVISIBLE;
            holder.indicator.setVisibility(indicatorVisibility);

            setNewMark(holder, position, currType);
            setRandomImg(holder, currType);

            HorizontalListViewHelper.adjustPaddingBetweenItems(this, position, convertView, itemGap);

            return convertView;
        }
        
        /**
         * Item and thumbnail sizes come from the current aspect ratio's thumbnail info, which is
         * why onTransformationTaskRun recomputes ratios before rebuilding the list.
         */
        private void updateLayout(ViewHolder holder, View convertView) {
            AspectRatio aspectRatio = decoModel.getAspectRatio();

            ImageView thumbImage = holder.thumbImage;

            ThumbResourceInfo info = aspectRatio.getFilterThumbInfo();
            
            convertView.setLayoutParams(new FrameLayout.LayoutParams(info.thumbBgWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            holder.itemLayout.getLayoutParams().width = info.thumbBgWidth;

            ViewGroup.LayoutParams thumbImageParams = thumbImage.getLayoutParams();
            thumbImageParams.height = info.thumbImageHeight;
            thumbImageParams.width = info.thumbImageWidth;

            ViewGroup.LayoutParams bgParams = holder.thumbBg.getLayoutParams();
            bgParams.height = info.thumbBgHeight;
            bgParams.width = info.thumbBgWidth;
        }

        private void setNewMark(ViewHolder holder, int position, FilterType newMarkId) {
            View newMarkView = holder.newMark;
            // The first item, which is FilterType.values()[0], never shows a new mark.
            if (position == 0) {
                newMarkView.setVisibility(View.INVISIBLE);
            } else if (versionNewMarkHelper.isNewMarkVisible(newMarkId.getTypeId(), NewMarkType.FILTER)) {
                newMarkView.setVisibility(View.VISIBLE);
                addDisableNewMark(newMarkId);
            } else {
                newMarkView.setVisibility(View.INVISIBLE);
            }
        }

        private void setRandomImg(ViewHolder holder, FilterType type) {
            View randomImg = holder.randomImg;
            randomImg.setVisibility((selectedFilterType == type) && type.isRandom() ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getCount() {
            return FilterType.values().length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    private static class ViewHolder {
        public View indicator;
        public View itemLayout;
        public ImageView thumbImage;
        public ImageView thumbBg;
        public AutoFitTextView titleText;
        public View newMark;
        public View randomImg;
    }
    
    @Override
    public void saveState() {
        super.saveState();
        // After the superclass saves its state, the remembered panel visibility is cleared.
        lastManualModeLayoutVisibility = false;
    }

    /**
     * True until the first drag on the photo; it is kept in the saved instance state so a restored
     * screen does not reveal the edit layout again.
     */
    private boolean showDecoEditLayoutAtFirstTime = true;
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_SHOW_DECO_EIDT_LAYOUT, showDecoEditLayoutAtFirstTime);
        // Each filter's holder is stored under its enum name; onRestoreInstanceState reads the
        // same keys.
        for (FilterType type: FilterType.values()) {
            FilterTypeHolder holder = filterHandler.getFilterTypeHolder(type);
            outState.putSerializable(type.toString(), holder);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (AppConfig.isDebug()) LOG.debug("=== FilterControllerImpl.onRestoreInstanceState ===");
        
        showDecoEditLayoutAtFirstTime = savedInstanceState.getBoolean(PARAM_SHOW_DECO_EIDT_LAYOUT);
        
        // The superclass restore runs first, and selectedFilterType is then read here to pick the
        // label state.
        showManualEditBtnText(selectedFilterType.equals(FilterType.ORIGINAL));

        for (FilterType type: FilterType.values()) {
            FilterTypeHolder holder = (FilterTypeHolder)savedInstanceState.getSerializable(type.toString());
            filterHandler.replaceFilterTypeHolder(type, holder);
        }
       // Reloads the panel from the restored holders, which also inflates the panel stub if it was
       // not inflated yet.
       upadteManualModeUI();
    }
    @Override
    public SafeBitmap getSelectedThumbnail() {
        // Returns null before init or after cleanUp.
        return !inited ? null : thumbnailMaker.getThumbnail(selectedFilterType);
    }

    @Override
    public void changeBitmapOnly(SafeBitmap safeBitmap) {
        // The thumbnail maker's memory is cleared and it gets the new bitmap before the superclass
        // applies the change.
        setThumbnailSafeBitmap(safeBitmap, true);
        super.changeBitmapOnly(safeBitmap);
    }
    
    @Override
    public void changeBitmap(SafeBitmap safeBitmap) {
        setThumbnailSafeBitmap(safeBitmap, true);
        super.changeBitmap(safeBitmap);
    }

    @Override
    public void changeBitmapSync(SafeBitmap safeBitmap) {
        super.changeBitmapSync(safeBitmap);
        // Only marks the thumbnail list stale; makeThumbnailIfNecessary rebuilds it later from
        // filterHandler's original bitmap.
        needToUpdateThumbnailList = true; 
    }

    @Override
    public void onFirstMoveEvent() {
        // The first drag on the photo reveals the edit layout once; later drags leave it alone.
        if (showDecoEditLayoutAtFirstTime) {
            decoEditLayout.setVisibility(View.VISIBLE);
        }
        showDecoEditLayoutAtFirstTime = false;
    }

    @Override
    public void makeViewNotUpdatableByFilter() {
        // Passing null as the filter type unlinks photoView from filter updates.
        FilterHelper.linkImageViewAndFilterType(photoView, null);
    }

    private VersionUpdateHelper.OnNewMarkLoadListener onNewMarkLoadListener = new VersionUpdateHelper.OnNewMarkLoadListener() {
        @Override
        public void onLoaded() {
            updateGnbNewMark(true);
        }
    };

    /**
     * If the version data is already loaded, the top new mark is updated now without touching the
     * list; the listener covers loads that finish later and also refreshes the list.
     */
    private void initGnbNewMark() {
        if (versionNewMarkHelper.isLoaded()) {
            updateGnbNewMark(false);
        }
        versionNewMarkHelper.addOnLoadListener(onNewMarkLoadListener);
    }

    /**
     * The top new mark shows if any filter type has a visible new mark; the loop stops at the
     * first one found.
     */
    private void updateGnbNewMark(boolean updateListView) {
        boolean show = false;
        for (FilterType type: FilterType.values()) {
            if (versionNewMarkHelper.isNewMarkVisible(type.getTypeId(), NewMarkType.FILTER)) {
                show = true;
                break;
            }
        }
        gnbNewMarkUpdater.updateByController(NewMarkType.FILTER, show);
        if (updateListView && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeactivated() {
        super.onDeactivated();
        // Cancels a pending detail tooltip check so it cannot fire after the tab is left.
        manualEditBtnLayout.removeCallbacks(filterDetailSmartTooltipRunnable);
        disableNewMark();
    }
    
    private void disableNewMark() {
        // Skipped until the version data has loaded and the list has been built.
        if (versionNewMarkHelper.isLoaded() && adapter != null) {
            adapter.disableNewMark(NewMarkType.FILTER);
        }
    }
    
    @Override
    public boolean onBackPressed() {
        boolean backKeyProessed = false;
        if (manualModeLayout != null && manualModeLayout.getVisibility() == View.VISIBLE) {
            closeManualEdit();
            backKeyProessed = true;
        } 
        return backKeyProessed;
    }
    
    private void reserveFilter(FilterType type, boolean applyNewRandomFlag) {
        // The controller is passed as the completion listener only when a new random variant is
        // requested.
        filterHandler.reserveFilter(type, applyNewRandomFlag, applyNewRandomFlag ? this : null);
    }
    
    /**
     * Set by the first init; later inits after cleanUp also tell the thumbnail maker about the
     * current transform.
     */
    private boolean initedOnce = false;
    private void setThumbnailSafeBitmap(SafeBitmap safeBitmap, boolean cleanUpFirst) {
        if (cleanUpFirst) {
            thumbnailMaker.cleanUpMemory();
        }
        thumbnailMaker.changeBitmap(safeBitmap);
    }
    
    /**
     * Thumbnail updates are forwarded only while inited, so results that arrive after cleanUp are
     * dropped.
     */
    public void filterDone(FilterType type) {
        if (inited) {
            thumbnailMaker.notifyUpdated(type);
        }
    }
    /**
     * Reports cancellation whenever the controller is not inited, meaning before init or after
     * cleanUp.
     */
    public boolean cancelled() {
        return !inited;
    }

    public boolean isFlipped() {
        return filterHandler.isFlipped();
    }
    
    public FilterTypeHolder getFilterTypeHolder(FilterType type) {
        return filterHandler.getFilterTypeHolder(type);
    }

    public int getRotatedDegrees() {
        return filterHandler.getRotatedDegrees();
    }

    /**
     * Memory is always cleared; the maker itself is released only when the caller forces a full
     * release.
     */
    private void cleanUpThumbnail(boolean forceToRelease) {
        thumbnailMaker.cleanUpMemory();
        if (forceToRelease) {
            thumbnailMaker.release();
        }
    }
    
    private void notifyThumbnailTransformed(FilterType selectedType) {
        thumbnailMaker.notifyTransformed(selectedType);
    }

    @Override
    public void cleanUp(boolean forceToRelease) {
        if (adapter != null) {
            ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
        }
        versionNewMarkHelper.removeOnLoadListener(onNewMarkLoadListener);
        cleanUpThumbnail(forceToRelease);
        super.cleanUp(forceToRelease);
        if (AppConfig.isDebug()) LOG.debug("FilterControllerImpl.cleanUp : " + forceToRelease);
    }

    @Override
    public void init(SafeBitmap safeBitmap) {
        if (!inited) {
            if (AppConfig.isDebug()) LOG.debug("FilterControllerImpl.init");
            super.init(safeBitmap);
            initGnbNewMark();
            setThumbnailSafeBitmap(safeBitmap, false);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (initedOnce) {
                notifyThumbnailTransformed(selectedFilterType);
            }
            initedOnce = true;
        }
    }

    @Override
    public void makeThumbnailIfNecessary() {
        if (needToUpdateThumbnailList) {
            if (adapter != null) {
                ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
            }
            setThumbnailSafeBitmap(filterHandler.getOrigSafeBitmap(), true);
            notifyThumbnailTransformed(selectedFilterType);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            needToUpdateThumbnailList = false;
        }
    }

    /**
     * Touches only the list's current child views; off-screen items get the same indicator and
     * badge rules from getView when they are rebound.
     */
    private void updateIndicator(View selectedView, FilterType currType) {
        int childCount = listView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = listView.getChildAt(i);
            View indicator = child.findViewById(R.id.indicator);
            indicator.setVisibility((selectedView == child) ? View.VISIBLE : View.INVISIBLE);
            indicator.invalidate();
            
            View randomImg = child.findViewById(R.id.random_image);
            randomImg.setVisibility((selectedView == child) && currType.isRandom()
                    ? View.VISIBLE : View.INVISIBLE);
            randomImg.invalidate();
        }
    }

    /**
     * Each constant names the seek bar view id it is bound to; its ordinal indexes paramSeekBars.
     */
    enum BCS {
        BRI(R.id.brighteness_seekbar), 
        CON(R.id.contrast_seekbar),
        SAT(R.id.saturation_seekbar);
        
        int resourceId;
        BCS(int resourceId) {
            this.resourceId = resourceId;
        }
    }
}
