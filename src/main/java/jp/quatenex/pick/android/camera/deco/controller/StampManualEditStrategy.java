/*
 * Connects the manual edit screen to the stamp currently focused in StampController; the getters,
 * setBitmap, onCloseManualEditMenu and reset forward to the controller's focused-stamp methods.
 * onVisibilityAnimationBefore marks the controller as animating and disables the delete, detail
 * and bottom-bar buttons. onVisibilityAnimationAfter then moves the focused stamp into a box above
 * the manual edit layout. Its end or error callback re-enables the delete and detail buttons and
 * sets the bottom buttons to the value of isShowing, so the two calls are expected in that order.
 * The flip animation separately locks the top navigation buttons until its own callback runs.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.preference.TooltipPreferenceBoImpl;
import jp.quatenex.pick.android.camera.common.tooltip.SmartTooltipType;
import jp.quatenex.pick.android.camera.deco.helper.DecoUIChanger;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.DetailBtnHolder;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.camera.R;

public class StampManualEditStrategy implements ManualEditStrategy {
    
    // 必要オブジェクト
    private StampController stampCtl;
    /**
     * Every button lookup searches this view tree.
     */
    private ViewGroup parent;
    /**
     * Looked up once at construction, so the detail menu must already be inside parent.
     */
    private View detailMenuLayout;
    
    public StampManualEditStrategy(StampController stampCtl, ViewGroup parent) {
        this.stampCtl = stampCtl;
        this.parent = parent;
        this.detailMenuLayout = parent.findViewById(R.id.deco_detail_menu_layout);
    }
    @Override
    public SafeBitmap getOriginalBitmap() {
        return stampCtl.getOriginalBitmapFromFocuesdStamp();
    }
    @Override
    public SafeBitmap getCurrentBitmap() {
        return stampCtl.getBitmapFromFocusedStamp();
    }
    @Override
    public DecoImageProperties getImageProperties() {
        return stampCtl.getFocusedStampImageProperties();
    }
    @Override
    public void onVisibilityAnimationBefore(boolean isShowing) {
        // Opening manual edit counts as having seen the stamp-detail tooltip, so its flag is
        // cleared.
        TooltipPreferenceBoImpl.instance().clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_STAMP_DETAIL.tooltipId);

        // This flag is cleared only in the callback started by onVisibilityAnimationAfter, so it
        // stays set until that animation ends or fails.
        stampCtl.setManualModeAnimatingStatus(true);

        setAnimRelativeBtnClickable(false);
        setAllBottomBtnStatus(false);

        // 手動モード液晶切り替えボタン
        View detailflipView= parent.findViewById(R.id.detail_flip_btn);
        // The flip button is made visible in both directions of the animation.
        detailflipView.setVisibility(View.VISIBLE);
        
    }
    
    @Override
    public void onVisibilityAnimationAfter(boolean isShowing, AnimationEndListener focusAnimEndListener) {
        showFocusedStampAnimation(isShowing, focusAnimEndListener);
    }
    
    /**
     * Example: a margin of 16 and a top control bottom of 100 give marginTop 116; a manual layout
     * 1080 wide with its top at 1200 gives a maximum stamp size of 1048x1068.
     */
    private void showFocusedStampAnimation(final boolean reverseAnim, final AnimationEndListener focusAnimEndListener) {

        // 手動モードアニメーション前のステッカー位置
        final int margin = parent.getResources().getDimensionPixelSize(R.dimen.menual_edit_mode_stamp_margin);
        int marginTop = margin;
        View topView = parent.findViewById(R.id.top_control_bg);
        // Without the top control view, the dimension margin alone is used as the top offset.
        if (topView != null) {
            marginTop = topView.getBottom() + margin;
        }

        // 手動モードアニメーション後のステッカー位置
        View manualModeLayout = detailMenuLayout.findViewById(R.id.detail_mode_layout_inflated_id);
        Rect focusRect = new Rect(margin, marginTop, margin, margin);
        // Needs manualModeLayout to have been laid out, because before layout its width and top
        // are 0 and the computed maximum sizes turn negative.
        int maxPickedStampWidth = manualModeLayout.getWidth() - margin * 2;
        int maxPickedStampHeight = manualModeLayout.getTop() - margin - marginTop;
        
        final DetailBtnHolder layoutHolder = stampCtl.getLayoutHolder();
        
        stampCtl.showFocusedStampAnimation(maxPickedStampWidth, maxPickedStampHeight, focusRect, reverseAnim, new AnimationEndListener() {

                    @Override
                    public void onAnimationEnd() {
                        onAnimationEndOrError();
                        if (focusAnimEndListener != null) {
                            focusAnimEndListener.onAnimationEnd();
                        }
                    }

                    @Override
                    public void onAnimationError() {
                        onAnimationEndOrError();
                        if (focusAnimEndListener != null) {
                            focusAnimEndListener.onAnimationError();
                        }
                    }

                    // Runs on both success and error so the buttons are not left locked; the
                    // bottom buttons end up enabled only when reverseAnim is true.
                    private void onAnimationEndOrError() {
                        setAnimRelativeBtnClickable(true);
                        setAllBottomBtnStatus(reverseAnim);
                        
                        layoutHolder.setDetailBtnClickable(true);
                        stampCtl.setManualModeAnimatingStatus(false);
                        layoutHolder.setDetailBtnClickable(true);
                    }
                });
        
    }
    
    @Override
    public void setBitmap(SafeBitmap bitmap, DecoImageProperties imageProperties) {
        stampCtl.setFocusedStampBitmapForManualThread(bitmap, imageProperties);
    }
    
    @Override
    public void onCloseManualEditMenu(boolean accept, DecoImageProperties changedImgaeProperties) {

        // Accepting applies the changed properties; cancelling reloads the focused stamp with
        // false, whereas reset passes true.
        if (accept) {
            stampCtl.changeFocusedBitmap(changedImgaeProperties);
        } else {
            stampCtl.reloadFocusedStamp(false);
        }
    }
    
    /**
     * Any of these buttons may be absent from the layout, hence the null checks; the text style is
     * switched along with the enabled state.
     */
    private void setAllBottomBtnStatus(boolean status) {
        Button bottomBtn = (Button)parent.findViewById(R.id.deco_grid_btn);
        if (bottomBtn != null) {
            bottomBtn.setEnabled(status);
            DecoUIChanger.enableDecoButtonText(bottomBtn, status);
        }
        bottomBtn = (Button)parent.findViewById(R.id.stamp_photo_btn);
        if (bottomBtn != null) {
            bottomBtn.setEnabled(status);
            DecoUIChanger.enableDecoButtonText(bottomBtn, status);
        }
        bottomBtn = (Button)parent.findViewById(R.id.stamp_draw_btn);
        if (bottomBtn != null) {
            bottomBtn.setEnabled(status);
            DecoUIChanger.enableDecoButtonText(bottomBtn, status);
        }
        bottomBtn = (Button)parent.findViewById(R.id.stamp_undo_btn);
        if (bottomBtn != null) {
            bottomBtn.setEnabled(status);
            DecoUIChanger.enableDecoButtonText(bottomBtn, status);
        }
        bottomBtn = (Button)parent.findViewById(R.id.stamp_delete_btn);
        if (bottomBtn != null) {
            bottomBtn.setEnabled(status);
            DecoUIChanger.enableDecoButtonText(bottomBtn, status);
        }
    }
    
    /**
     * Changes clickability only, so the top navigation buttons look unchanged while locked.
     */
    private void setAllGNBBtnClickable(boolean status) {
        View gnbBtn = parent.findViewById(R.id.filter_btn);
        if (gnbBtn != null) {
            gnbBtn.setClickable(status);
        }
        gnbBtn = parent.findViewById(R.id.frame_btn);
        if (gnbBtn != null) {
            gnbBtn.setClickable(status);
        }
        gnbBtn = parent.findViewById(R.id.stamp_btn);
        if (gnbBtn != null) {
            gnbBtn.setClickable(status);
        }
        gnbBtn = parent.findViewById(R.id.brush_btn);
        if (gnbBtn != null) {
            gnbBtn.setClickable(status);
        }
        gnbBtn = parent.findViewById(R.id.text_btn);
        if (gnbBtn != null) {
            gnbBtn.setClickable(status);
        }
        gnbBtn = parent.findViewById(R.id.next_btn);
        if (gnbBtn != null) {
            gnbBtn.setClickable(status);
        }
    }

    @Override
    public void reset() {
        stampCtl.reloadFocusedStamp(true);
    }
    
    @Override
    public void onFlipAnimation(final AnimationEndListener listener) {
        
        // TOP GNBクリック無効化
        setAllGNBBtnClickable(false);

        stampCtl.showFocusedStampFlipAnimation(new AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                setAllGNBBtnClickable(true); 
                if (listener != null) listener.onAnimationEnd();
            }
            
            @Override
            public void onAnimationError() {
                setAllGNBBtnClickable(true);
                if (listener != null) listener.onAnimationError();
            }
        });
    }
    /**
     * Toggles the delete button and the detail buttons held by the controller together.
     */
    private void setAnimRelativeBtnClickable(boolean status) {
        View deleteBtn  = parent.findViewById(R.id.stamp_delete_btn);
        deleteBtn.setClickable(status);
        DetailBtnHolder layoutHolder = stampCtl.getLayoutHolder();
        layoutHolder.setDetailBtnClickable(status);
    }

    /**
     * True only when a stamp is focused and its type is BRUSH.
     */
    public boolean isBrushStamp() {
        StampObject focusedStamp = stampCtl.getFocusStamp();
        return (focusedStamp != null && focusedStamp.type != null && focusedStamp.type == DecoType.BRUSH);
    }


}
