package jp.quatenex.pick.android.camera.live.controller;

import android.view.animation.Animation;

/**
 * An animation listener for callers that only need the end of an animation.
 */
public abstract class EndAnimationListener implements Animation.AnimationListener {

    /**
     * Start and repeat are ignored, so subclasses implement onAnimationEnd only.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public abstract void onAnimationEnd(Animation animation);
}
