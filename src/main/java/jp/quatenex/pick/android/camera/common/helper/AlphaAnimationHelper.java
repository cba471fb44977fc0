/*
 * Shows or hides a view, either at once or with an alpha fade, and reports fades in progress
 * through AnimatingAwareHelper. show first cancels any running animation on the view. A fade makes
 * the view VISIBLE when it starts and sets its final visibility when it ends. The listener acts
 * only while its animation is still the view's current one, so a superseded fade does not
 * overwrite the newer state.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AlphaAnimationHelper {

    /**
     * Durations in milliseconds; a fade-in is faster than a fade-out.
     */
    public static final int FADE_IN_DURATION = 100;
    public static final int FADE_OUT_DURATION = 300;

    public static void show(View uiObject, boolean show, boolean animation) {
        show(uiObject, show, animation, show ? FADE_IN_DURATION : FADE_OUT_DURATION);
    }

    public static void show(View uiObject, boolean show, boolean animation, int duration) {
        // Stops any earlier fade first so that it does not keep running alongside this request.
        uiObject.clearAnimation();

        if (!animation) {
            uiObject.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            startAnimation(uiObject, show, duration);
        }
    }

    private static void startAnimation(View uiObject, boolean show, int duration) {
        // Hiding a view that is not VISIBLE does nothing. For example, hiding an INVISIBLE view
        // runs no fade and leaves it INVISIBLE rather than GONE.
        if (show || uiObject.getVisibility() == View.VISIBLE) {
            // Example: show fades alpha from 0 to 1 over 100 ms by default, and hide fades from 1
            // to 0 over 300 ms.
            float startAlpha = show ? 0 : 1;
            float endAlpha = show ? 1 : 0;
            AlphaAnimation animation = new AlphaAnimation(startAlpha, endAlpha);
            animation.setDuration(duration);
            animation.setAnimationListener(new AlphaAnimationListener(show, uiObject));

            uiObject.startAnimation(animation);
        }
    }

    private static final class AlphaAnimationListener implements Animation.AnimationListener {
        private final boolean show;
        private final View uiObject;

        private AlphaAnimationListener(boolean show, View uiObject) {
            this.show = show;
            this.uiObject = uiObject;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // The identity check skips callbacks from an animation that has since been replaced on
            // this view.
            if (uiObject.getAnimation() == animation) {
                AnimatingAwareHelper.setAnimating(true);
                
                // Setting VISIBLE at the start lets a fade-in appear from alpha 0 even if the view
                // was GONE.
                uiObject.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (uiObject.getAnimation() == animation) {
                // A hidden view becomes GONE only here; during the fade-out it stays VISIBLE so
                // that the fade can be seen.
                uiObject.setVisibility(show ? View.VISIBLE : View.GONE);
                // AnimatingAwareHelper keeps a single flag for all views, so when two fades
                // overlap, the first one to end sets it to false.
                AnimatingAwareHelper.setAnimating(false);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
