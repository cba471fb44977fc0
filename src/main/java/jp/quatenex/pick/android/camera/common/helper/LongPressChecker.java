/*
 * Turns raw touch events into long-press callbacks. onTouch posts a delayed check on ACTION_DOWN
 * and removes it on ACTION_UP, ACTION_CANCEL, or a move beyond the touch slop; if the check
 * survives the delay, the listener's onLongPress gets the view and a copy of the down event. The
 * posted Runnable is a second LongPressChecker, created on first use and reused afterwards, which
 * holds the view and event that its run() reports.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressChecker implements Runnable {

    /**
     * Milliseconds between ACTION_DOWN and the long-press callback.
     */
    private static final int LONGPRESS_DELAY = 300;

    /**
     * Constructed without a Looper, so callbacks run on the looper of the thread that creates the
     * checker.
     */
    private Handler handler = new Handler();

    private float lastMotionX = 0;
    private float lastMotionY = 0;

    private View view;
    private int touchSlop;

    private LongPressChecker pendingCheckForLongPress;
    private boolean hasPerformedLongPress;
    private LongPressListener listener;
    private MotionEvent event;

    public LongPressChecker(Context c, LongPressListener listener) {
        ViewConfiguration vc = ViewConfiguration.get(c);
        touchSlop = vc.getScaledTouchSlop();

        this.listener = listener;
    }

    public void run() {
        if (performLongClick()) {
            hasPerformedLongPress = true;
        }
    }

    public void cancel() {
        removeLongPressCallback();
    }

    private void postCheckForLongClick(View v, MotionEvent event) {
        hasPerformedLongPress = false;

        if (pendingCheckForLongPress == null) {
            pendingCheckForLongPress = new LongPressChecker(v.getContext(), listener);
            pendingCheckForLongPress.view = v;
        }

        // obtain copies the event, because the framework may recycle the original before the
        // delayed callback reads it.
        pendingCheckForLongPress.event = MotionEvent.obtain(event);
        handler.postDelayed(pendingCheckForLongPress, LONGPRESS_DELAY);
    }

    private void removeLongPressCallback() {
        if (hasPerformedLongPress == false) {
            if (pendingCheckForLongPress != null) {
                handler.removeCallbacks(pendingCheckForLongPress);
            }
        }
    }

    public boolean performLongClick() {
        listener.onLongPress(view, event);

        return true;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastMotionX = event.getX();
            lastMotionY = event.getY();
            hasPerformedLongPress = false;
            postCheckForLongClick(v, event);

            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            removeLongPressCallback();
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            float x = event.getX();
            float y = event.getY();

            // Be lenient about moving outside of buttons
            int deltaX = Math.abs((int) (lastMotionX - x));
            int deltaY = Math.abs((int) (lastMotionY - y));

            // With a slop of 16 px, moving 10 px in x and 20 px in y cancels the pending check,
            // since both deltas must stay below the slop.
            if (deltaX < touchSlop && deltaY < touchSlop) {
                // Truly within button
            }
            else {
                removeLongPressCallback();
            }

            break;
        }
        default:
            break;
        }

        return true;
    }

    public interface LongPressListener {
        public void onLongPress(View v, MotionEvent event);
    }
}
