/*
 * Drives the rotate, flip and crop tools of the photo decoration screen: button clicks update a
 * rotation angle and a flip flag, play a view animation on the photo, and when that animation ends
 * push the final angle or flip to the filter handler. Each transformation is wrapped by
 * onTransformStarted, which disables the edit buttons and notifies the deco listener, and
 * onTransformEnded, which re-enables them, updates the photo transformer's matrix and posts a task
 * that copies angle and flip into the deco model. Crop mode is switched through the photo
 * transformer and the model, with the edit bar animated between the full button set and the crop
 * button alone. saveState snapshots filter, angle and flip so isDecoChanged can compare against
 * it, and the instance state bundle carries the same values across recreation.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.common.helper.AlphaAnimationHelper;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipType;
import jp.quatenex.pick.android.camera.deco.filter.FilterHandler;
import jp.quatenex.pick.android.camera.deco.filter.FilterHandlerImpl;
import jp.quatenex.pick.android.camera.deco.filter.FilterType;
import jp.quatenex.pick.android.camera.deco.filter.FilterTypeHolder;
import jp.quatenex.pick.android.camera.deco.filter.HandyFilter;
import jp.quatenex.pick.android.camera.deco.filter.HandyFilterImpl;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.listener.DecoListener;
import jp.quatenex.pick.android.camera.deco.listener.OnDecoCropModeListener;
import jp.quatenex.pick.android.camera.deco.listener.OnTransformListener;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.live.controller.EndAnimationListener;
import jp.quatenex.pick.camera.R;

public class FilterControllerImplForRotateFlipCrop implements FilterController, OnTransformListener, FilterHandlerImpl.FilterCallback {
    
    protected ImageButton decoCropBtn;
    protected ImageButton decoRotateBtn;
    protected ImageButton decoFlipBtn;
    protected View decoCropResetBtn;
    protected View decoEditLayout; 
    protected ImageView photoView;
    protected ImageView trashBtn;
    private OnDecoCropModeListener onDecoCropModeListener;
    
    protected static final LogObject LOG = new LogObject("njapp");
    
    protected FilterHandler filterHandler;
    protected TooltipController tooltipController;
    protected Activity owner;
    protected DecoListener decoListener;
    
    protected FilterType selectedFilterType = FilterType.ORIGINAL;
    
    /**
     * Accumulated rotation in degrees, kept in the range -270..270 by onClickRotateBtn; it goes
     * negative for counter-clockwise steps when not flipped and positive when flipped, and a step
     * may briefly reach -360 or 360 before being reduced.
     */
    private int rotatedDegrees = 0;
    private boolean flipped = false;
    private static final String PARAM_CURRENT_FILTER = "paramCurrentFilter";
    private static final String PARAM_PREV_FILTER = "paramPrevFilter";
    private static final String PARAM_ROTATION_DEGREE = "paramRotationDegree";
    private static final String PARAM_FLIP = "paramFlip";
    /**
     * Passed as the animation duration in milliseconds for button-driven rotate and flip; restore
     * paths in init and runFlipIfReserved use 0 instead.
     */
    static final int TRANSFORMATION_DELAY = 200;
    
    // init을 한 번만 수행하기 위한 플래그
    protected boolean inited = false;
    /**
     * Snapshot written by saveState and compared in isDecoChanged; prevHolder is a copy so later
     * edits to the live holder do not alter the baseline.
     */
    private FilterTypeHolder prevHolder;
    private boolean prevFlippedStatus = false;
    private int prevRotateDegrees;
    private MarginController marginController;
    protected DecoModel decoModel;
    private PhotoTransformer photoTransformer;
    /**
     * Created on the constructing thread, so transformationTask and reserved flips run on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    
    /**
     * Set by init when both a rotation and a flip must be replayed, and consumed by
     * runFlipIfReserved once the rotation's end callback reaches onTransformEnded.
     */
    private boolean flipReserved = false;
    
    private ScreenScaleUtil scaleUtil;
    
    public FilterControllerImplForRotateFlipCrop(Activity owner, FilterHandler filterHandler,
            MarginController marginController,
            DecoListener decoListener, DecoModel decoModel,
            PhotoTransformer photoTransformer,
            OnDecoCropModeListener onDecoCropModeListener,
            TooltipController tooltipController) {
        this.owner = owner;
        this.filterHandler = filterHandler;
        this.decoListener = decoListener;
        this.onDecoCropModeListener = onDecoCropModeListener;
        this.decoModel = decoModel;
        this.marginController = marginController;
        this.photoTransformer = photoTransformer;
        this.tooltipController = tooltipController;
        
        // Registers this controller with the transformer before the views exist, so the
        // transformer can call back into it.
        photoTransformer.setFilterController(this);
        
        initView();
        // Taken after the fields hold their defaults, so the baseline for isDecoChanged is the
        // original filter, 0 degrees and not flipped.
        saveState();
    }
    
    protected View findViewById(int resId) {
        return owner.findViewById(resId);
    }
    
    private void initView() {
        photoView = (ImageView) findViewById(R.id.picture_image);
        
        initDecoEditButtons();
        trashBtn = (ImageView) findViewById(R.id.deco_trash_btn);
    }
    
    @Override
    public void hideTrashBtn() {
        trashBtn.setVisibility(View.GONE);
    }
    
    @Override
    public void setDecoEditLayoutVisiblity(boolean isShowing) {
    	decoEditLayout.setVisibility(isShowing ? View.VISIBLE : View.GONE);
    }
    
    private void initDecoEditButtons() {
        
        decoEditLayout = findViewById(R.id.deco_edit_layout);
        decoEditLayout.setVisibility(View.VISIBLE);
        
        decoCropResetBtn = (Button) findViewById(R.id.deco_edit_crop_reset_btn);
        // Reset clears flip, rotation and crop and then hides itself; the button is shown again
        // only from crop-mode paths.
        decoCropResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDecoEdit();
                decoCropResetBtn.setVisibility(View.GONE);
            }
        });
        
        
        // 크롭 버튼
        decoCropBtn = (ImageButton) findViewById(R.id.deco_edit_crop_btn);
        decoCropBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Toggles against the model's current flag, so the model, not the button's
                // selected state, decides whether crop mode is entered or left.
                boolean cropMode = !decoModel.isCropMode();
                setCropMode(cropMode, true);
            }
        });
        
        // 회전 버튼
        decoRotateBtn = (ImageButton) findViewById(R.id.deco_edit_rotate_btn);
        decoRotateBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // 회전 버튼 누름으로 쌓은 Ncode 로그
                DecoNStatHelper.sendEvent(decoModel, decoModel.getCurrentDecoType().nStatAreaCode, "rotatebutton");
                onClickRotateBtn(v);
            }
        });
        
        // 뒤집기 버튼
        decoFlipBtn = (ImageButton) findViewById(R.id.deco_edit_flip_btn);
        decoFlipBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // 뒤집기 버튼 누름으로 쌓은 Ncode 로그
                DecoNStatHelper.sendEvent(decoModel, decoModel.getCurrentDecoType().nStatAreaCode, "flipbutton");
                onClickFlipBtn(v);
            }
        });
    }
    
    /**
     * Enables the transformer's crop mode only on an actual transition into crop mode, while
     * leaving always disables it; the model is updated before the listener is told so that
     * listener sees the new mode.
     */
    @Override
    public void setCropMode(boolean cropMode, boolean withAnimation) {
        if (cropMode) {
            if (!decoModel.isCropMode()) {
                photoTransformer.setCropMode(true);
            }
        } else {
            photoTransformer.setCropMode(false);
        }
        
        decoModel.setCropMode(cropMode);
        
        if (onDecoCropModeListener != null) {
            if (cropMode) {
                onDecoCropModeListener.onEnterDecoCropMode(withAnimation);
            } else {
                onDecoCropModeListener.onLeaveDecoCropMode(withAnimation);
            }
        }
    }
    
    /**
     * The crop button stays selected for the whole crop session; updateDecoCropBtn later replaces
     * that with the transformed state when leaving.
     */
    @Override
    public void onEnterDecoCropMode(boolean withAnimation) {
        decoCropBtn.setSelected(true);
        decoEditLayout.setVisibility(View.VISIBLE);
        
        decoCropBtn.setImageResource(R.drawable.camera_selector_deco_edit_crop_btn);
        
        if (withAnimation) {
            // Pins the bar to its current pixel width during the animation, since rotate and flip
            // are still laid out; the animation end restores WRAP_CONTENT.
            decoEditLayout.getLayoutParams().width = decoEditLayout.getWidth();
                    
            AlphaAnimationHelper.show(trashBtn, false, true);
            animateCropModeDecoEditLayout(true);
        }
        else {
            decoRotateBtn.setVisibility(View.GONE);
            decoFlipBtn.setVisibility(View.GONE);
            
            trashBtn.setVisibility(View.GONE);
        }
    }
    
    /**
     * On leaving, the crop button shows the changed drawable and is selected only if isTransformed
     * reports a flip, rotation or crop; the trash button is shown again only for photos whose
     * input type is CAMERA.
     */
    @Override
    public void onLeaveDecoCropMode(boolean withAnimation) {
        // 이미지 변경 상태 업데이트
        decoCropBtn.setImageResource(R.drawable.camera_selector_deco_edit_crop_btn_changed);
        updateDecoCropBtn();
        
        decoCropResetBtn.setVisibility(View.GONE);
        
        if (withAnimation) {
            if(decoModel.getPhotoInputType() == ImageDecoActivity.PhotoInputType.CAMERA) {
                AlphaAnimationHelper.show(trashBtn, true, true);
            }
            animateCropModeDecoEditLayout(false);
        }
        else {
            decoRotateBtn.setVisibility(View.VISIBLE);
            decoFlipBtn.setVisibility(View.VISIBLE);
            
            if(decoModel.getPhotoInputType() == ImageDecoActivity.PhotoInputType.CAMERA) {
                trashBtn.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void updateDecoCropBtn() {
        
        if (isTransformed()) {
            decoCropBtn.setSelected(true);
        }
        else {
            decoCropBtn.setSelected(false);
        }
    }

    /**
     * Entering shrinks the rotate and flip buttons horizontally from 1 to 0 with the pivot at the
     * bar's right edge while the crop button slides right into their space; leaving plays both in
     * reverse, and the visibility changes are applied only when the slide ends.
     */
    private void animateCropModeDecoEditLayout(boolean enter) {
        float from = 0.0f;
        float to = 0.0f;
        
        from = enter ? 1.0f : 0.0f;
        to = enter ? 0.0f : 1.0f;
        
        ScaleAnimation anim1 = new ScaleAnimation(from, to, 1.0f, 1.0f, decoEditLayout.getWidth(), 0.0f);
        
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(anim1);
        animationSet.setDuration(300);
        
        decoRotateBtn.startAnimation(animationSet);
        decoFlipBtn.startAnimation(animationSet);
        
        // Distance the crop button travels: for example a parent 300 px wide and a crop button 100
        // px wide give an offset of 200 px.
        int animOffset = ((View) decoCropBtn.getParent()).getWidth() - decoCropBtn.getWidth();
        float fromX = enter ? 0.0f : animOffset;
        float toX = enter ? animOffset : 0.0f;
        
        TranslateAnimation anim2 = new TranslateAnimation(fromX, toX, 0.0f, 0.0f);
        AnimationSet animationSet2 = new AnimationSet(true);
        animationSet2.addAnimation(anim2);
        animationSet2.setDuration(300);
        animationSet2.setAnimationListener(new EndAnimationListener() {
            
            @Override
            public void onAnimationEnd(Animation animation) {
                
                decoEditLayout.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
                decoEditLayout.requestLayout();
                
                decoCropBtn.clearAnimation();
                if(enter) {
                    decoRotateBtn.setVisibility(View.GONE);
                    decoFlipBtn.setVisibility(View.GONE);
                    
                    // Posted so the tooltip is positioned after the relayout requested above has
                    // run.
                    decoCropBtn.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            tooltipController.checkTooltip(TooltipType.TOOLTIP_EDIT_CROP, decoCropBtn);
                        }
                    });
                    
                    // The reset button is offered in crop mode only when there is something to
                    // undo.
                    if(isTransformed())
                        decoCropResetBtn.setVisibility(View.VISIBLE);
                } else {
                    decoRotateBtn.setVisibility(View.VISIBLE);
                    decoFlipBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        decoCropBtn.startAnimation(animationSet2);
    }
    
    /**
     * 회전거나 뒤집었거나 Crop을 조작한 경우 true를 반환한다.
     */
    private boolean isTransformed() {
        return flipped || getCurrentRotatedDegrees() != 0 || photoTransformer.isTransformed();
    }
    
    /**
     * 뒤집기, 회전, 자르기 상태를 초기화 한다.
     */
    @Override
    public void resetDecoEdit() {
        // 초기화 버튼 누름으로 쌓은 Ncode 로그
        DecoNStatHelper.sendEvent(decoModel, decoModel.getCurrentDecoType().nStatAreaCode, "resetbutton");
        
        // Passing 0 as the destination angle tells the deco listener the transform lands on the
        // unrotated state, and the edit buttons stay disabled until onTransformEnded below.
        onTransformStarted(true, 0);
        // Removes the fill-after transformation left on the photo view by earlier rotate or flip
        // animations.
        photoView.clearAnimation();
        
        // Called before rotatedDegrees is zeroed, so the margin controller receives the angle
        // being undone.
        marginController.reset(rotatedDegrees);
        
        flipped = false;
        rotatedDegrees = 0;
        
        photoTransformer.reset();
        // Applies angle 0 and no flip to the filter in one call, without an animation end
        // callback.
        filterHandler.rotateAndFlip(selectedFilterType, getCurrentRotatedDegrees(), flipped, null);
        
        onTransformEnded();
        
        decoCropResetBtn.setVisibility(View.GONE);
    }
    
    /**
     * 360도 이내로 표현되는 회전값을 반환합니다. (현재 회전값 % 360)
     * @return 360도 이내의 회전값
     */
    int getCurrentRotatedDegrees() {
        // Java's remainder keeps the sign, so -90 stays -90 and -360 becomes 0; callers must
        // accept negative multiples of 90.
        return rotatedDegrees % 360;
    }
    
    /**
     * 회전 버튼을 눌렀을 때의 핸들러
     */
    void onClickRotateBtn(View v) {
        // Buttons are disabled at once so a second tap cannot start an overlapping rotation;
        // onTransformEnded enables them again.
        setDecoEditBtnEnabled(false);
        
        int currentDegree = rotatedDegrees;
        // Unflipped images turn -90 per tap and flipped ones +90, so the on-screen direction stays
        // the same after mirroring; for example from -270 unflipped the target is -360.
        rotatedDegrees = flipped ? rotatedDegrees + 90 : rotatedDegrees - 90;
        
        // Animates from the old unreduced value to the new one, so -270 to -360 turns a quarter in
        // the same direction instead of jumping back through 270 degrees.
        rotate(TRANSFORMATION_DELAY, currentDegree, rotatedDegrees);
        
        // Reduces after the animation has been started; -360 becomes 0 here while the animation
        // still runs to -360.
        rotatedDegrees = getCurrentRotatedDegrees();
    }
    
    /**
     * 뒤집기 버튼을 눌렀을 때의 핸들러
     * @param v 사용하지 않음
     */
    void onClickFlipBtn(View v) {
        // Toggles the flag first so the flip animation and the later filter call both use the new
        // state.
        flipped = !flipped;
        
        flip(TRANSFORMATION_DELAY, flipped);
    }
    
    private void setDecoEditBtnEnabled(boolean enabled) {
        decoRotateBtn.setEnabled(enabled);
        decoFlipBtn.setEnabled(enabled);
        decoCropBtn.setEnabled(enabled);
    }

    protected void onTransformationTaskRun() {
        
    }

    
    /**
     * Copies the current angle and flip into the model, reads the model's previous flip first so
     * onFlipEnd fires only when the flip actually changed, then notifies the listener and calls
     * the subclass hook.
     */
    private Runnable transformationTask = new Runnable() {
        
        @Override
        public void run() {
            decoModel.rotate(getCurrentRotatedDegrees());
            boolean prevFilpStatus = decoModel.isFlipped();
            decoModel.flip(flipped);
            
            if(prevFilpStatus != flipped) {
                decoListener.onFlipEnd();
            }
            decoListener.onTransformEnded();
            
            onTransformationTaskRun();
        }
    };
    /**
     * Both the start listener and the end listener run through this controller's transform
     * callbacks, so the filter is rotated only after the animation completes, using the reduced
     * angle current at that time.
     */
    private void rotate(int duration, int startDegree, final int destDegree) {
        
        if(scaleUtil != null) {
            scaleUtil.reset();
        }
        
        Animation.AnimationListener rotateAnimationListener = new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                onTransformStarted(true, destDegree);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // 애니메이션이 끝나면 최종 회전값을 필터에 적용한다.
                filterHandler.rotate(selectedFilterType, getCurrentRotatedDegrees(), null);
                
                onTransformEnded();
            }
        };
        
        startRotateAnimation(duration, startDegree, destDegree, rotateAnimationListener);
        // A flipped image's margins are rotated as if 180 degrees further, for example a
        // destination of 90 gives 90 - 180 = -90.
        int marginDegree = flipped ?  destDegree - 180 : destDegree; 
        marginController.rotate(duration, startDegree, marginDegree);
        updateDecoCropBtn();
    }
    
    /**
    * 90도 단위로 회전할때 이미지뷰를 이용한 회전 애니메이션을 보여준다.
    * @param duration 애니메이션 지속시간
    * @param listener 애니메이션 콜백
    */
    private void startRotateAnimation(int duration, int startDegree, int destDegree, Animation.AnimationListener listener) {
        // The zero-duration scale sets the horizontal sign for a flipped image and scales from 1
        // to the model's scale for the target angle, while the rotation carries the visible
        // animation.
        float scale = decoModel.getScaleByRotation(destDegree);
        ScaleAnimation anim1 = new ScaleAnimation(flipped ? -1 : 1, flipped ? -scale : scale, 1, scale, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim1.setDuration(0);
        // Fill-before applies the scale from the first frame, since its own duration is 0.
        anim1.setFillBefore(true);

        RotateAnimation anim2 = new RotateAnimation(startDegree, destDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        
        // 애니메이션이 끝난 뒤에도 마지막 상태를 유지한다.
        anim2.setFillAfter(true);
        anim2.setFillEnabled(true);
        
        anim2.setDuration(duration);
        anim2.setAnimationListener(listener);
        
        composeAnimation(anim1, anim2);
    }

    private void composeAnimation(ScaleAnimation anim1, RotateAnimation anim2) {
        // Not sharing the interpolator lets each child keep its own timing; both callers end up
        // adding the rotation before the scale, whatever order their arguments name them in.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(true);
        animationSet.setFillEnabled(true);
        animationSet.addAnimation(anim2);
        animationSet.addAnimation(anim1);
        photoView.startAnimation(animationSet);
    }

    /**
     * Mirrors rotate: the start listener reports no rotation and the current angle, and the filter
     * is flipped only in the end listener with the captured flag.
     */
    private void flip(int duration, final boolean flipFlag) {
        
        if(scaleUtil != null) {
            scaleUtil.reset();
        }
        
        Animation.AnimationListener flipAnimationListener = new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                onTransformStarted(false, rotatedDegrees);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                filterHandler.flip(selectedFilterType, flipFlag, null);
                onTransformEnded();
            }
        };
        
        startFlipAnimation(duration, flipAnimationListener, flipFlag);
        updateDecoCropBtn();
    }

    /**
     * The zero-duration rotation keeps the image at its current angle while the X scale animates
     * from positive to negative, or back, at the model's scale for that angle.
     */
    private void startFlipAnimation(int duration, Animation.AnimationListener listener, boolean flipFlag) {
        // 뒤집기 애니메이션은 X축 스케일을 반전하는 방식으로 처리한다.
        RotateAnimation anim1 = new RotateAnimation(getCurrentRotatedDegrees(), getCurrentRotatedDegrees(), 
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim1.setDuration(0);
        anim1.setFillBefore(true);
        
        float scale = decoModel.getScaleByRotation(getCurrentRotatedDegrees());
        // When flipping on, X goes from scale to -scale, and when flipping off from -scale to
        // scale; Y stays at scale throughout.
        ScaleAnimation anim2 = new ScaleAnimation(
                flipFlag ? scale : -scale, 
                flipFlag ? -scale : scale,
                scale, 
                scale, 
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim2.setFillAfter(true);
        anim2.setFillEnabled(true);
        anim2.setDuration(duration);
        anim2.setAnimationListener(listener);
        
        composeAnimation(anim2, anim1);
    }
    
    @Override
    public boolean onBackPressed() {
        return false;
    }
    
    @Override
    public void showCropResetBtn() {
        // Only updates the reset button while in crop mode; outside crop mode its visibility is
        // left as it is.
        if(decoModel.isCropMode()) {
            if(isTransformed()) {
                decoCropResetBtn.setVisibility(View.VISIBLE);
            } else {
                decoCropResetBtn.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void cleanUp(boolean forceToRelease) {
        if (AppConfig.isDebug()) {
            LOG.debug("FilterControllerImpl.cleanUp : " + forceToRelease);
        }
        // Clearing the flag makes the next init replay the stored rotation and flip onto the new
        // view.
        inited = false;
    }

    @Override
    public void init(SafeBitmap safeBitmap) {
        if (!inited) {
            if (AppConfig.isDebug()) {
                LOG.debug("FilterControllerImpl.init");
            }
            // Only one transform is started here: rotation takes priority over flip, and with no
            // transform the filter is reserved directly with this controller as callback.
            boolean rotated = getCurrentRotatedDegrees() != 0;
            
            if (rotated) {
                rotate(0, 0, rotatedDegrees);
            } else if(flipped) {
                flip(0, flipped);
            } else {
                filterHandler.reserveFilter(selectedFilterType, false, this);
            }
            
            // With both a rotation and a flip, the flip is deferred until the zero-duration
            // rotation ends, so the two animations do not replace each other on the photo view.
            if (rotated && flipped) {
                flipReserved = true;
            }
            
            inited = true;
        }
    }

    @Override
    public void makeViewNotUpdatableByFilter() {
    }

    @Override
    public void saveState() {
        // Copies the holder so the snapshot is unaffected by later filter changes.
        prevHolder = new FilterTypeHolder(filterHandler.getFilterTypeHolder(selectedFilterType));
        prevRotateDegrees = getCurrentRotatedDegrees();
        prevFlippedStatus = flipped;
    }

    @Override
    public boolean isDecoChanged() {
        
        boolean changed = true;
        // Any difference in angle or flip counts as a change; otherwise only a filter holder
        // unequal to the snapshot does, and equal holders yield false.
        if(prevRotateDegrees % 360 != getCurrentRotatedDegrees() || prevFlippedStatus != flipped) {
            changed = true;
        }
        else {
            FilterTypeHolder holder = filterHandler.getFilterTypeHolder(selectedFilterType);
            if (prevHolder.equals(holder)) {
                changed = false;
            }
        }
        return changed;
    }
    
    @Override
    public boolean isDecorated() {

        boolean decorated = true;
        // A non-zero angle always counts as decorated; at 0 degrees an original-type filter counts
        // only if its holder reports changed, and any other filter type counts as decorated.
        if (getCurrentRotatedDegrees() == 0) {
            FilterTypeHolder holder = filterHandler.getFilterTypeHolder(selectedFilterType);
            
            if (holder.isOriginal()) {
                decorated = filterHandler.getFilterTypeHolder(selectedFilterType).changed();
            }
        }
        
        return decorated;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(PARAM_CURRENT_FILTER, selectedFilterType.ordinal());
        // Filter types are stored by ordinal, so restoring depends on FilterType keeping the same
        // order of values.
        outState.putInt(PARAM_PREV_FILTER, prevHolder.filterType.ordinal());
        outState.putInt(PARAM_ROTATION_DEGREE, getCurrentRotatedDegrees());
        outState.putBoolean(PARAM_FLIP, flipped);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (AppConfig.isDebug()) {
            LOG.debug("=== FilterControllerImpl.onRestoreInstanceState ===");
        }
        // Missing keys fall back to ordinal 0, angle 0 and not flipped; the restored angle is
        // already reduced by getCurrentRotatedDegrees when saved.
        selectedFilterType = FilterType.values()[savedInstanceState.getInt(PARAM_CURRENT_FILTER, 0)];
        rotatedDegrees = savedInstanceState.getInt(PARAM_ROTATION_DEGREE, 0);
        flipped = savedInstanceState.getBoolean(PARAM_FLIP);
        // Rebuilds the baseline from the handler's current holder for the saved previous type, as
        // a copy.
        prevHolder = new FilterTypeHolder(filterHandler.getFilterTypeHolder(FilterType.values()[savedInstanceState.getInt(PARAM_PREV_FILTER, 0)]));
    }
    
    /**
     * rotate 가 끝난 다음에 flip이 예약되어있는 경우 flip을 수행한다.
     */
    void runFlipIfReserved() {
        // The flag is cleared before posting so the flip's own onTransformEnded does not schedule
        // it again; posting lets the rotation's callback finish first.
        if(flipReserved) {
            flipReserved = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    flip(0, flipped);
                }
            });
        }
    }
    
    @Override
    public void changeBitmapOnly(SafeBitmap safeBitmap) {
        filterHandler.changeBitmap(safeBitmap, selectedFilterType, true, this);
    }
    
    @Override
    public void changeBitmap(SafeBitmap safeBitmap) {
        // Unlike changeBitmapOnly, this also runs a start and end transform pair so the model,
        // transformer matrix and buttons are refreshed for the new bitmap.
        filterHandler.changeBitmap(safeBitmap, selectedFilterType, false, this);
        onTransformStarted(false, rotatedDegrees);
        onTransformEnded();
    }
    
    @Override
    public void changeBitmapSync(SafeBitmap safeBitmap) {
        filterHandler.changeBitmapSync(safeBitmap, selectedFilterType);
    }
    
    @Override
    public void onTransformStarted(boolean rotated, int dstRotateDegrees) {
        setDecoEditBtnEnabled(false);
        decoListener.onTransformStarted(rotated, dstRotateDegrees);
    }
    
    
    @Override
    public void onTransformEnded() {
        // Removing before posting keeps at most one pending copy of the task, so several
        // transforms ending close together update the model once.
        handler.removeCallbacks(transformationTask);
        handler.post(transformationTask);
        // Keeps the transformer's matrix in step with the reduced angle and flip that the
        // animation left on screen.
        photoTransformer.setAnimationMatrix(flipped, getCurrentRotatedDegrees());
        
        setDecoEditBtnEnabled(true);
        // Runs last so a reserved flip starts after the buttons and model updates for the rotation
        // are queued.
        runFlipIfReserved();
    }

    @Override
    public void applyFilter(Canvas mainCanvas, Bitmap photoBmp, int orientation) {
        if (isDecorated()) {
            HandyFilter handyFilter = new HandyFilterImpl();
            
            // Works on a copy of the holder so the filter pass cannot alter the handler's live
            // state.
            FilterTypeHolder holder = new FilterTypeHolder(filterHandler.getFilterTypeHolder(selectedFilterType));
            Bitmap filteredBmp = handyFilter.doFilterWithHolder(photoBmp, holder);
            
            // The filtered bitmap is drawn at the origin and recycled only when it is a new
            // object; when the filter returns the input bitmap nothing is drawn or recycled.
            if(filteredBmp != photoBmp) {
                mainCanvas.drawBitmap(filteredBmp, 0, 0, null);
                filteredBmp.recycle();
            }
        }
    }

    @Override
    public void activateManualMode(boolean buttonOnly) {
        
    }

    @Override
    public void closeManualEdit(AnimationEndListener animationEndListener) {
        
    }

    @Override
    public boolean isManualLayoutVisible() {
        return false;
    }

    @Override
    public void onActivated() {
    }

    @Override
    public void onDeactivated() {
    }

    @Override
    public void makeThumbnailIfNecessary() {
    }

    @Override
    public SafeBitmap getSelectedThumbnail() {
        return null;
    }
    
    @Override
    public void updateDetailBtnLayoutPosition() {
        
    }
    
    @Override
    public void updateOpacityLayout(boolean destinationDecoExists) {
        
    }
    
    @Override
    public boolean isLastManualModeLayoutVisible() {
        return false;
    }

    @Override
    public void setOpacitySeekbarAndDetailBtnVisibility(boolean isSeekBarValueRead, boolean setVisible) {
        
    }

    @Override
    public void setScaleUtil(ScreenScaleUtil scaleUtil) {
        // When set, rotate and flip reset this scale utility before animating.
        this.scaleUtil = scaleUtil;
    }

    @Override
    public void filterDone(FilterType type) {
        
    }

	@Override
	public void lazyInitListView() {
	}
}
