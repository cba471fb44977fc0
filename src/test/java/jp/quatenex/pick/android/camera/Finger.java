package jp.quatenex.pick.android.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A finger on the screen: touches go to the window's decor view at screen coordinates, so the view on top there takes them. */
public final class Finger {

    /**
     * Only static helpers; no instances.
     */
    private Finger() {
    }

    /** Taps the screen at the centre of the view as it is laid out on the screen. */
    public static void tap(Activity activity, View view) {
        float[] at = centre(view);
        tap(activity, at[0], at[1]);
    }

    public static void tap(Activity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        send(activity, t, t, MotionEvent.ACTION_DOWN, x, y);
        // The UP shares the DOWN's down time, so both are one gesture. Its 50 ms gap is well under
        // the platform's long-press timeout.
        send(activity, t, t + 50, MotionEvent.ACTION_UP, x, y);
    }

    /** Presses the screen at the view's centre and holds it; {@link #release} lifts the finger there. */
    public static void press(Activity activity, View view) {
        float[] at = centre(view);
        // Only the DOWN is sent; the gesture stays open until release.
        long t = SystemClock.uptimeMillis();
        send(activity, t, t, MotionEvent.ACTION_DOWN, at[0], at[1]);
    }

    public static void release(Activity activity, View view) {
        float[] at = centre(view);
        long t = SystemClock.uptimeMillis();
        send(activity, t, t, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** Draws a straight stroke from (x1, y1) to (x2, y2) on the screen, in ten moves. */
    public static void stroke(Activity activity, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        send(activity, t, t, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            // Move i lands i/10 of the way at t + 10i ms. From (0,0) to (100,50), move 5 is at
            // (50,25), 50 ms in. The UP at 120 ms follows the last move at 100 ms.
            send(activity, t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        send(activity, t, t + 120, MotionEvent.ACTION_UP, x2, y2);
    }

    /** The view's centre on the screen, as it is laid out. */
    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen position plus half the size. A view 30 wide at x = 10 gives a centre x of 25.
        return new float[] { at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f };
    }

    private static void send(Activity activity, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event is recycled once dispatched and is not touched again.
        event.recycle();
        // Runs whatever the touch posted to the main thread before the next event is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
