/*
 * Lets this layout take over touches on decoration stamps, using the DecoGestureListener given to
 * init as its own touch handler. A long press seen by LongPressChecker, or a scroll seen by a
 * GestureDetector, over a stamp in the deco area focuses that stamp, sets interceptEvent and
 * dispatches a copied ACTION_DOWN to the layout itself. The next onInterceptTouchEvent then
 * returns true once, so the gesture reaches the listener. With a LiveStampActivatable, the layout
 * also intercepts touches in the stamp-addable area while the listener is active. init must run
 * first, and until then nothing is intercepted.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import jp.quatenex.pick.android.camera.common.helper.LongPressChecker;
import jp.quatenex.pick.android.camera.deco.model.DecoLayoutHolder;
import jp.quatenex.pick.android.camera.deco.stamp.DecoGestureListener;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.live.controller.LiveStampActivatable;

public class TouchInterceptableLayout extends RelativeLayout {

    private boolean isStampIntercept = true;
    private LiveStampActivatable liveStampActivatable;
    private StampController stampController;
    private LongPressChecker longPressChecker;
    private GestureDetector gestureDetectorForMovingStamp;
    private DecoLayoutHolder layoutHolder;
    /**
     * Set when a stamp is activated or through setInterceptEvent; the next onInterceptTouchEvent
     * returns true once and clears it.
     */
    private boolean interceptEvent;
    boolean inited = false;
    private DecoGestureListener gestureListener;

    private LongPressChecker.LongPressListener longPressListener = new LongPressChecker.LongPressListener() {

        @Override
        public void onLongPress(View v, MotionEvent ev) {
            // Ignored while an interception is already pending, so a stamp being handed over is
            // not activated again.
            if (interceptEvent == false) {
                findStampAndActivate(ev, true);
            }
        }

    };

    public TouchInterceptableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchInterceptableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptableLayout(Context context) {
        super(context);
    }

    public void setStampIntercept(boolean isStampIntercept) {
        this.isStampIntercept = isStampIntercept;
    }

    public void init(LiveStampActivatable liveStampActivatable, StampController stampController, DecoGestureListener gestureListener,
            DecoLayoutHolder layoutHolder) {
        this.liveStampActivatable = liveStampActivatable;
        this.stampController = stampController;
        this.gestureListener = gestureListener;
        this.layoutHolder = layoutHolder;

        // Events this layout intercepts are handled by this listener.
        setOnTouchListener(gestureListener);

        gestureDetectorForMovingStamp = new GestureDetector(getContext(), gestureListenerForMovingStamp);
        longPressChecker = new LongPressChecker(getContext(), longPressListener);

        inited = true;
    }

    /**
     * initializes without a live stamp activator
     */
    public void init(StampController stampController, DecoGestureListener gestureListener, DecoLayoutHolder layoutHolder) {
        init(null, stampController, gestureListener, layoutHolder);
    }

    public void activate() {
        gestureListener.activate(this);
    }

    public void deactivate() {
        gestureListener.deactivate();
    }

    public void setInterceptEvent(boolean interceptEvent) {
        this.interceptEvent = interceptEvent;
        // Requires init to have run; any pending long press is dropped.
        longPressChecker.cancel();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Before init, or in brush or text-color mode without a live activator, nothing is
        // intercepted and the long-press checker receives no events.
        if (verifyPreCondition()) {
            return false;
        }

        if (interceptEvent) {
            interceptEvent = false;
            return true;
        }

        longPressChecker.onTouch(this, ev);

        if (isStampIntercept) {
            Point touchPoint = new Point((int) ev.getX(), (int) ev.getY());

            if (liveStampActivatable != null) {
                // In live mode, an active listener takes every touch in the stamp-addable area
                // from the children, after resetting the delete count.
                if (gestureListener.isActivated() && layoutHolder.isStampAddableArea(touchPoint)) {
                    stampController.resetDeleteCount();
                    return true;
                }
            } else {
                // Without an activator, an inactive listener returns here and skips stamp scroll
                // detection; an active one only resets the delete count and lets the event pass.
                if (gestureListener.isActivated() == false) {
                    return false;
                }
                if (layoutHolder.isStampAddableArea(touchPoint)) {
                    stampController.resetDeleteCount();
                }
            }
        }
        observeMovingStamp(ev);
        return false;
    }

    private boolean verifyPreCondition() {
        return (inited == false || (liveStampActivatable == null && (layoutHolder.isBrushMode() || layoutHolder.isTextColorChangeMode())));
    }

    private void observeMovingStamp(MotionEvent ev) {
        gestureDetectorForMovingStamp.onTouchEvent(ev);
    }

    private GestureDetector.OnGestureListener gestureListenerForMovingStamp = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e1 is the gesture's down event when present, so the stamp under the scroll's start
            // is chosen; otherwise the current event is used.
            MotionEvent ev = (e1 != null) ? e1 : e2;
            findStampAndActivate(ev, false);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Long presses accept the nearest stamp, while scrolls accept only a stamp under the point.
     * Nothing happens outside the deco area, in an area that ignores long clicks, or in manual
     * mode.
     */
    private void findStampAndActivate(MotionEvent ev, boolean longTouch) {
        Rect stampArea = layoutHolder.getDecoArea();
        if (stampArea.contains((int) ev.getX(), (int) ev.getY())) {
            Point touchPoint = new Point((int) ev.getX(), (int) ev.getY());
            if (layoutHolder.isIgnoreLongClickArea(touchPoint)) {
                return;
            }

            StampObject stamp = null;
            if (longTouch) {
                stamp = stampController.findNearestStamp(touchPoint);
            } else {
                stamp = stampController.findStamp(touchPoint);
            }
            if (stamp != null && layoutHolder.isManualMode() == false) {
                interceptEvent = true;
                stampController.setFocusStamp(null);
                stampController.setFocusStamp(stamp);

                if (liveStampActivatable != null) {
                    liveStampActivatable.activateLiveStamp();
                }

                // The copy is dispatched as an ACTION_DOWN. Because interceptEvent is set,
                // onInterceptTouchEvent returns true for it, and the gesture goes to the layout's
                // gesture listener instead of the children.
                MotionEvent clonedEvent = MotionEvent.obtain(ev);
                clonedEvent.setAction(MotionEvent.ACTION_DOWN);
                dispatchTouchEvent(clonedEvent);
            }
        }
    }
}
