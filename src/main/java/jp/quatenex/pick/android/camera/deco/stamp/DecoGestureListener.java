/*
 * Turns raw touches on the decoration layer into stamp edits, photo pan/zoom/rotate transforms or
 * viewport scrolling. onTouch filters each event, then passes it in order to a DecoGestureDetector
 * (which calls back onDown, onScroll, onSingleTapUp and onDoubleTap), to switchTouchEvent for
 * pointer, move and release actions, to the overlay listener, and to the LongPressChecker. The
 * currentPhase state, together with the multiTouch, movePhoto and ignoreOnScroll flags shared by
 * these callbacks, decides at the first move of a gesture whether the photo, a stamp or the
 * viewport follows the finger. prevCoord is refreshed only after every handler has seen the event,
 * so callbacks compute deltas from the previous event.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jp.quatenex.pick.android.camera.common.helper.LongPressChecker;
import jp.quatenex.pick.android.camera.common.helper.TouchHelper;
import jp.quatenex.pick.android.camera.common.widget.TouchInterceptableLayout;
import jp.quatenex.pick.android.camera.deco.controller.FilterController;
import jp.quatenex.pick.android.camera.deco.controller.PhotoTransformer;
import jp.quatenex.pick.android.camera.deco.model.DecoLayoutHolder;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.shooting.controller.OnGestureListenerForCamera;
import jp.quatenex.pick.android.common.graphics.PointF;

public class DecoGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /**
     * Receiver for stamp-side gestures; the photo branches in this class bypass it and call
     * PhotoTransformer directly.
     */
    public interface DecoTouchListener {
        void onDown(Point point);

        void onUp();

        /**
         * A false return makes checkFirstMoveEvent set movePhoto, so the rest of the drag pans the
         * viewport through ScreenScaleUtil instead of moving a stamp.
         */
        boolean onFirstMoveEvent(Point point);

        void onScroll(Point point, float distX, float distY);

        void onLongPress(Point prevCoord, Point currCoord);

        void onMoveAfterLongDown(Point prevCoord, Point currCoord);

        void onTransformEnd();

        void onSingleTapUp(Point point, boolean activated);

        void onMultiDown(float[] point);

        void onMultiUp();

        void onMultiScroll(Point prevMid, Point currMid, float prevDist, float currDist, float[] multiPoint);

        void onScaleEnd();
    }

    //move_after_longdownはcrop回転が発せず移動のみの場合のステータス
    private enum TouchMode {
        /**
         * NONE at start and UP after release let decidePreventEvent drop touches outside the deco
         * area; the mid-gesture phases keep a drag alive even after the finger leaves that area.
         */
        NONE, LONGDOWN, MOVE, MOVE_AFTER_LONGDOWN, POINTERDOWN, UP
    }

    /**
     * Latest touch position, written by onTouch and onDown before any handler runs.
     */
    private PointF currCoord = new PointF();

    /**
     * Position of the previous event, so handlers can use the prevCoord to currCoord delta.
     */
    private PointF prevCoord = new PointF();

    private PointF prevMidCoord = new PointF();

    /**
     * Finger spacing at the last applied zoom step; starts at 1 and is set from the event in
     * onMultiDown before any use.
     */
    private float prevDist = 1.0f;

    /**
     * Angle of the last applied rotation; reset to 0 whenever a photo transform ends.
     */
    private float prevRotateAngle = 0.0f;
    
    private DecoTouchListener stampTouchListener;
    
    private FilterController filterController;

    /**
     * Camera用のデコレーションを操作するレイヤーにイベントを投げる
     */
    private OnGestureListenerForCamera overlayGestureListener;

    //現在のステータス
    private TouchMode currentPhase = TouchMode.NONE;

    //複数操作中のフラグ
    private boolean multiTouch;

    //操作を受け取るactivate状態
    private boolean activated;

    //zoom中のmoveを完全に殺す
    private boolean ignoreOnScroll;

    /**
     * True while the current drag moves the photo or the viewport rather than a stamp; chosen in
     * checkFirstMoveEvent or by a crop-mode long press.
     */
    private boolean movePhoto;

    private PhotoTransformer photoTransformer;

    private DecoGestureDetector gestureDetector;

    private StampTransformHandler stampTransformHandler;

    private DecoLayoutHolder layoutHolder;

    private LongPressChecker longPressChecker;

    private TouchInterceptableLayout touchInterceptableLayout;

    private StampController stampController;

    private ScreenScaleUtil scaleUtil;
    
    private SimpleTouchListener simpleTouchListener;

    /**
     * Builds the detector and long-press checker from the StampController's owning Activity, so
     * stampController must already have an owner.
     */
    public DecoGestureListener(StampController stampController, DecoTouchListener stampTouchListener,
            DecoLayoutHolder layoutHolder, PhotoTransformer photoTransformer, FilterController filterController) {
        this.stampController = stampController;
        this.filterController = filterController;
        this.stampTouchListener = stampTouchListener;
        this.stampTransformHandler = stampController.getOneFingerStampTransfomer();
        this.layoutHolder = layoutHolder;
        this.photoTransformer = photoTransformer;
        this.scaleUtil = stampController.getScaleUtil();
        Activity owner = stampController.getOwner();
        this.gestureDetector = new DecoGestureDetector(owner, this);

        longPressChecker = new LongPressChecker(owner, longPressListener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Brush mode returns false so the view below receives the touch untouched.
        if (layoutHolder.isBrushMode()) {
            return false;
        }
        
        currCoord.set((int) event.getX(), (int) event.getY());
        boolean result;
        // Only accepted events ask the parent to stop intercepting; rejected ones leave it free to
        // take the touch.
        if (isAvailableHandleEvent(event)) {
            notifyEventInterceptingToParent(true);
            result = gestureDetector.onTouchEvent(event);
            switchTouchEvent(event);
            sendEventForOverlayControl(v, event);
            longPressChecker.onTouch(v, event);
            // Must stay last: every handler above reads prevCoord as the previous event's point.
            prevCoord.set(currCoord.xPos, currCoord.yPos);
        } else {
            result = false;
        }
        
        return result;
    }

    private void switchTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer index so secondary-finger actions match their base
        // constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        default:
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            //２本目同時押しだとactionDownが呼ばれないので
            onMultiDown(event);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            onMultiUp(event);
            break;
        case MotionEvent.ACTION_MOVE:
            // During a pinch every move goes to onMultiScroll; single-finger moves outside a long
            // press are handled by onScroll via the detector.
            if (multiTouch) {//MULTITOUCH
                onMultiScroll(event);
            } else if (currentPhase == TouchMode.LONGDOWN || currentPhase == TouchMode.MOVE_AFTER_LONGDOWN) {
                //ロングダウンの前の移動は別vectorなのでここで吸収させてしまう
                onMoveAfterLongDown(event);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            onUp(event);
            //TODO ここは、座標判断で戻すようにしたい
            notifyEventInterceptingToParent(false);
            break;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        currCoord.set((int) e.getX(), (int) e.getY());
        stampTouchListener.onDown(convertToPoint(currCoord));
        
        if (simpleTouchListener != null) {
            simpleTouchListener.onDown(e.getX(), e.getY());
        }
        
        // Returning true keeps the detector delivering scroll and tap callbacks for this gesture.
        return true;
    }

    public void onUp(MotionEvent e) {
        TouchMode prevPhase = currentPhase;
        // Only a gesture that actually moved needs its transform closed; a plain tap skips
        // straight to the notifications below.
        if (prevPhase == TouchMode.MOVE || prevPhase == TouchMode.LONGDOWN || prevPhase == TouchMode.MOVE_AFTER_LONGDOWN) {
            if (isAvailablePhotoTransform(e)) {
                photoTransformer.onTransformEnd();
                photoTransformer.setImageMaxTransparency();
                prevRotateAngle = 0;
                
                filterController.showCropResetBtn();
            } else {
                stampTouchListener.onTransformEnd();
                scaleUtil.onUp();
            }
        }
        
        if (simpleTouchListener != null) {
            simpleTouchListener.onUp(e.getX(), e.getY(), scaleUtil.isRunningScale());
        }
        stampTouchListener.onScaleEnd();
        
        // Resetting phase and movePhoto here means the next gesture chooses its target afresh in
        // checkFirstMoveEvent.
        currentPhase = TouchMode.UP;
        movePhoto = false;
        stampTouchListener.onUp();
    }

    public void onMultiDown(MotionEvent e) {
        // A pinch is ignored while the one-finger stamp transformer is active, so multiTouch stays
        // false and moves keep going to the single-finger path.
        if (e.getPointerCount() < 2 || stampTransformHandler.isActivate()) {
            return;
        }

        if (simpleTouchListener != null) {
            simpleTouchListener.onMultiDown();
        }
        
        multiTouch = true;
        prevDist = TouchHelper.spacing(e);

        // When the two fingers are 10 pixels apart or less, the previous midpoint is kept.
        if (prevDist > 10f) {
            prevMidCoord = TouchHelper.midPointF(e);
        }
        
        stampTouchListener.onMultiDown(TouchHelper.getMultiPoint(e));
    }

    public void onMultiUp(MotionEvent e) {
        if (simpleTouchListener != null) {
            simpleTouchListener.onMultiUp();
        }
        
        stampTouchListener.onMultiUp();
        multiTouch = false;
        // Swallows exactly one following onScroll, so the finger left after a pinch does not move
        // the stamp.
        ignoreOnScroll = true;
        if (isAvailablePhotoTransform(e)) {
            photoTransformer.onTransformEnd();
            prevRotateAngle = 0;
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean result;
        // Reports the tap as activated only if no stamp transform, no viewport scale and no text
        // color change is running; both branches still call super.
        if (isActivated() && !stampTransformHandler.isActivate() && (scaleUtil == null || !scaleUtil.isRunningScale()) && !layoutHolder.isTextColorChangeMode()) {
            stampTouchListener.onSingleTapUp(convertToPoint(currCoord), true);
            result = super.onSingleTapUp(e);
        } else {
            stampTouchListener.onSingleTapUp(convertToPoint(currCoord), false);
            result = super.onSingleTapUp(e);
        }
        
        return result;
    }

    /**
     * In text color change mode a scroll is accepted only outside the bottom area.
     */
    private boolean isAvailableOnScroll(MotionEvent e2) {
        return e2 != null && 
                (scaleUtil == null || !scaleUtil.isRunningScale()) && 
                (!layoutHolder.isTextColorChangeMode() || !layoutHolder.isBottomArea(new Point((int)e2.getX(), (int)e2.getY())));
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isAvailableOnScroll(e2)) {
            // Uses the gesture's down event when available, so the stamp hit test in
            // checkFirstMoveEvent looks at where the drag started.
            checkFirstMoveEvent(e1 == null ? e2 : e1, TouchMode.MOVE);
            
            if (simpleTouchListener != null) {
                // A true return from the simple listener consumes the move before any stamp or
                // photo update.
                if (simpleTouchListener.onMove(e2.getX(), e2.getY())) {
                    return false;
                }
            }
            
            if (movePhoto) {
                onViewportScroll(new PointF((int) e2.getX(), (int) e2.getY()));
            } else if (ignoreOnScroll) {
                ignoreOnScroll = false;
            } else if(!multiTouch) {//MULTITOUCH
                stampTouchListener.onScroll(convertToPoint(currCoord), distanceX, distanceY);
                
                if (simpleTouchListener != null) {
                    simpleTouchListener.onMoveAfterStampUpdate(e2.getX(), e2.getY());
                }
            }
        }
        
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (filterController != null && stampController.getDecoModel().isCropMode()) {
            filterController.resetDecoEdit();
        }
        return false;
    }

    /**
     * Fired by LongPressChecker rather than the gesture detector; after it sets LONGDOWN,
     * switchTouchEvent routes single-finger moves to onMoveAfterLongDown.
     */
    private LongPressChecker.LongPressListener longPressListener = new LongPressChecker.LongPressListener() {
        @Override
        public void onLongPress(View v, MotionEvent event) {
            if (layoutHolder.isTextColorChangeMode()) {
                return;
            }
            
            // In crop mode a long press always moves the photo, whatever phase the gesture is in.
            if (stampController.getDecoModel().isCropMode()) {//crop
                currentPhase = TouchMode.LONGDOWN;
                movePhoto = true;
            } else if (!layoutHolder.isBrushMode() && currentPhase != TouchMode.MOVE) {
                currentPhase = TouchMode.LONGDOWN;
                if (!multiTouch && !stampTransformHandler.isActivate()) {
                    stampTouchListener.onLongPress(convertToPoint(prevCoord), convertToPoint(currCoord));
                }
            }
        }
    };

    private void onMoveAfterLongDown(MotionEvent event) {
        // Photo case: the first move switches phase to MOVE_AFTER_LONGDOWN and then drags the
        // photo by the prevCoord to currCoord delta; the stamp case leaves the phase at LONGDOWN.
        if (isAvailablePhotoTransform(event)) {
            checkFirstMoveEvent(event, TouchMode.MOVE_AFTER_LONGDOWN);
            if (movePhoto) {
                photoTransformer.onScroll(prevCoord, currCoord);
            }
        } else {
            if (simpleTouchListener != null) {
                simpleTouchListener.onMove(currCoord.xPos, currCoord.yPos);
            }
            
            stampTouchListener.onMoveAfterLongDown(convertToPoint(prevCoord), convertToPoint(currCoord));
            
            if (simpleTouchListener != null) {
                simpleTouchListener.onMoveAfterStampUpdate(currCoord.xPos, currCoord.yPos);
            }
        }
    }

    /**
     * The parameter shadows the currCoord field; prevCoord is still the field.
     */
    private void onViewportScroll(PointF currCoord) {
        // Passing null skips the stamp hit test, so only the mode and deco type decide; during a
        // pinch the scroll always goes to ScreenScaleUtil.
        if (isAvailablePhotoTransform(null) && !multiTouch) {
            photoTransformer.onScroll(prevCoord, currCoord);
        } else {
            stampController.getScaleUtil().onScroll(convertToPoint(prevCoord), convertToPoint(currCoord));
        }
    }

    /**
     * Crop mode always targets the photo; otherwise a stamp under the touch wins unless a photo
     * transform is already running, and only FILTER or FRAME deco types target the photo.
     */
    private boolean isAvailablePhotoTransform(MotionEvent e) {
        if (photoTransformer == null) {
            return false;
        } else if (stampController.getDecoModel().isCropMode()) {
            return true;
        }
        
        if (e != null) {
            Point point = new Point((int) e.getX(), (int) e.getY());
            if (!photoTransformer.isTransformingNow() && stampController.findStamp(point) != null ) {
                return false;
            }
        }
            
        DecoModel decoModel = stampController.getDecoModel();
        DecoType decoType = decoModel.getCurrentDecoType();
        if (decoType == DecoType.FILTER || decoType == DecoType.FRAME) {
            return true;
        }
            
        return false;
    }

    /**
     * Runs once per phase: repeated calls with the same target phase return early, so the target
     * chosen on the first move holds for the rest of the drag.
     */
    private void checkFirstMoveEvent(MotionEvent e1, TouchMode targetPhase) {
        if (currentPhase == targetPhase) {
            return;
        }
        
        currentPhase = targetPhase;
        if (isAvailablePhotoTransform(e1)) {
            movePhoto = true;
            photoTransformer.onFirstMoveEvent();
        } else {
            movePhoto = false;
            if (!multiTouch && !stampTransformHandler.isActivate()) {
                // With one finger and no active stamp transformer, the listener decides; if it
                // does not claim the move, the drag pans the viewport.
                movePhoto = !stampTouchListener.onFirstMoveEvent(new Point((int) e1.getX(), (int) e1.getY()));
            }
        }
    }

    /**
     * Always returns false; its result is not used by switchTouchEvent.
     */
    public boolean onMultiScroll(MotionEvent e) {
        if (e.getPointerCount() < 2) {
            return false;
        }

        checkFirstMoveEvent(e, TouchMode.MOVE);
        
        PointF currMidCoord = TouchHelper.midPointF(e);
        float newDist = TouchHelper.spacing(e);
        // ALL is the default so the stamp branch updates the distance baseline on every move.
        PhotoTransformer.MultitouchApplyType applyType = PhotoTransformer.MultitouchApplyType.ALL;
        if (isAvailablePhotoTransform(e)) {
            float currAngle = TouchHelper.angle(e);
            applyType = photoTransformer.onMultiScroll(prevMidCoord, currMidCoord, prevDist,
                    newDist, prevRotateAngle, currAngle);
            // The angle baseline advances only when rotation was applied, so small turns below the
            // transformer's threshold add up across moves.
            if (applyType == PhotoTransformer.MultitouchApplyType.ALL || applyType == PhotoTransformer.MultitouchApplyType.ROTATE) {
                prevRotateAngle = currAngle;
            }
        } else {
            stampTouchListener.onMultiScroll(convertToPoint(prevMidCoord), convertToPoint(currMidCoord), prevDist, newDist, TouchHelper.getMultiPoint(e));
        }

        prevMidCoord = currMidCoord;
        // onTouch overwrites prevCoord with the touch point once all handlers for this event have
        // run.
        prevCoord.set(prevMidCoord.xPos, prevMidCoord.yPos);

        // Same accumulation for zoom: with prevDist 200, a ROTATE-only move to 205 keeps the
        // baseline at 200, so a later move to 215 is measured as a 15 pixel change.
        if (applyType == PhotoTransformer.MultitouchApplyType.ALL || applyType == PhotoTransformer.MultitouchApplyType.ZOOM) {
            prevDist = newDist;
        }
        
        return false;
    }

    private boolean isAvailableHandleEvent(MotionEvent event) {
        // Events are also refused while manual mode is on or its animation is running.
        return !decidePreventEvent(event) && !layoutHolder.isManualMode() && !stampController.isManualModeAnimating();
    }

    private boolean decidePreventEvent(MotionEvent event) {
        Rect drawingRect = layoutHolder.getDecoArea();
        
        // Rejects only touches that start outside the deco area, hit no stamp and are not inside
        // an ongoing gesture.
        return (
                !drawingRect.contains((int) currCoord.xPos, (int) currCoord.yPos)
                && currentPhase != TouchMode.MOVE
                && currentPhase != TouchMode.POINTERDOWN
                && currentPhase != TouchMode.LONGDOWN
                && currentPhase != TouchMode.MOVE_AFTER_LONGDOWN
                && stampController.findStamp(convertToPoint(currCoord)) == null
        );
    }
    
    private Point convertToPoint(PointF p) {
        return new Point((int)p.xPos, (int)p.yPos);
    }

    /*
     * activate
     */
    public void activate(TouchInterceptableLayout touchInterceptableLayout) {
        // Stores the layout that notifyEventInterceptingToParent toggles; deactivate clears only
        // the flag and keeps the layout.
        this.activated = true;
        this.touchInterceptableLayout = touchInterceptableLayout;
    }

    private void notifyEventInterceptingToParent(boolean intercept) {
        if (touchInterceptableLayout != null) {
            touchInterceptableLayout.setInterceptEvent(intercept);
        }
    }

    public void deactivate() {
        this.activated = false;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setOverlayGestureListener(OnGestureListenerForCamera gestureListener) {
        this.overlayGestureListener = gestureListener;
    }

    private void sendEventForOverlayControl(View v, MotionEvent e) {
        if (overlayGestureListener != null) {
            switch (e.getAction() & MotionEvent.ACTION_MASK) {
            default:
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                overlayGestureListener.onActionPointerDown(v, e);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                overlayGestureListener.onActionMove(v, e);
                break;
            }
            // Both the last finger's up and a secondary finger's up are reported as
            // onActionPointerUp; ACTION_DOWN is not forwarded.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP: {
                overlayGestureListener.onActionPointerUp(v, e);
                break;
            }
            }
        }
    }
    
    public void setSimpleTouchListener(SimpleTouchListener listener) {
        this.simpleTouchListener = listener;
    }
    
    /**
     * Optional observer of raw positions, called alongside the stamp listener; every call site
     * checks it for null.
     */
    public interface SimpleTouchListener {
        void onDown(float x, float y);
        /**
         * The return value is honoured only in onScroll; onMoveAfterLongDown ignores it.
         */
        boolean onMove(float x, float y);
        void onMultiDown();
        void onMultiUp();
        void onUp(float x, float y, boolean scaling);
        void onMoveAfterStampUpdate(float x, float y);
    }
}
