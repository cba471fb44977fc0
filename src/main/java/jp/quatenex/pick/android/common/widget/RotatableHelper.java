package jp.quatenex.pick.android.common.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * Keeps the degree a Rotatable view is drawn at. With animation the degree turns towards the
 * target the short way round at a fixed speed, one step each time the view is drawn.
 */
public class RotatableHelper {

    /** Degrees per second. */
    private static final int ANIMATION_SPEED = 270;

    private final View view;

    private int currentDegree = 0;
    private int startDegree = 0;
    private int targetDegree = 0;

    private boolean clockwise = false;

    private long animationStartTime = 0;
    private long animationEndTime = 0;

    public RotatableHelper(View view) {
        this.view = view;
    }

    /**
     * @param degree the degree to turn to; taken modulo 360
     * @param animation whether to turn step by step rather than at once
     */
    public void setOrientation(int degree, boolean animation) {
        degree = normalize(degree);
        // Compared with the target, not the current degree, so repeating the target during a turn
        // does not restart it.
        if (degree == targetDegree) {
            return;
        }
        targetDegree = degree;
        if (animation) {
            startDegree = currentDegree;
            animationStartTime = SystemClock.uptimeMillis();

            int diff = targetDegree - currentDegree;
            // Example: from 350 to 10 gives -340, then 20, so the turn is 20 degrees upwards.
            diff = diff >= 0 ? diff : 360 + diff;
            // Turn the short way round.
            diff = diff > 180 ? diff - 360 : diff;

            clockwise = diff >= 0;
            // A half turn of 180 degrees takes 180 * 1000 / 270 = 666 ms.
            animationEndTime = animationStartTime + Math.abs(diff) * 1000 / ANIMATION_SPEED;
        } else {
            currentDegree = targetDegree;
        }
        view.invalidate();
    }

    /**
     * Moves the degree on by the time passed since the turn began, and asks the view to draw again
     * while the turn goes on.
     *
     * @return the degree to draw at now
     */
    public int updateCurrentDegreeAndView() {
        if (currentDegree != targetDegree) {
            final long time = SystemClock.uptimeMillis();
            if (time < animationEndTime) {
                final int deltaTime = (int) (time - animationStartTime);
                // Example: 500 ms in, the degree has moved 135 from the start.
                final int delta = ANIMATION_SPEED * (clockwise ? deltaTime : -deltaTime) / 1000;
                currentDegree = normalize(startDegree + delta);
                view.invalidate();
            } else {
                // Once the time is up the degree lands exactly on the target.
                currentDegree = targetDegree;
            }
        }
        return currentDegree;
    }

    private static int normalize(int degree) {
        // Java's % keeps the sign, so -90 becomes -90 + 360 = 270.
        return degree >= 0 ? degree % 360 : degree % 360 + 360;
    }
}
