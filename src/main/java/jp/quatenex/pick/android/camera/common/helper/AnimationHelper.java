/*
 * Static helpers that start view animations for showing and hiding panels and for page changes,
 * plus the activity flip transition and the re-enabling of the home button after it. Each
 * animation builds an AnimationSet from a TranslateAnimation, sometimes with an AlphaAnimation,
 * gives it a duration and an optional listener, and starts it on the view. Only switchAnimation
 * changes the view's visibility and the shared AnimatingAwareHelper flag; the other methods leave
 * the view's final state to the caller's listener. Pixel offsets come from the parent's size, the
 * view's layout height, the caller, or the view's own height.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.shooting.model.ReadableCamera;
import jp.quatenex.pick.camera.R;

public class AnimationHelper {
    public static final int HORIZONTALITY_ANI_DURATION = 300; // ms
    public static final int VERTICALITY_ANI_DURATION = 200; // ms
    
    /**
     * Sentinel for switchAnimation meaning "use the view's layout-params height as the distance".
     */
    static final int INVALID_Y_DELTA = -1;
    
    public static void switchVerticalityAnimation(final View v, final boolean activate, Animation.AnimationListener listener) {
        // The distance is half the parent's height, and v must have a View parent for this cast.
        // Example: a parent 800 px tall gives 400, so showing slides up from 400 px below while
        // fading in, and hiding slides down 400 px while fading out.
        int yDelta = ((View) v.getParent()).getHeight() / 2;
        TranslateAnimation transAnim = new TranslateAnimation(
                0,
                0,
                activate ? yDelta : 0,
                activate ? 0 : yDelta
        );
        AlphaAnimation alphaAnim = new AlphaAnimation(activate ? 0.0f : 1.0f, activate ? 1.0f : 0.0f);
        
        // true makes the translation and the fade share one interpolator, and the duration set on
        // the set applies to both children.
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);
        animSet.addAnimation(alphaAnim);
        animSet.setDuration(VERTICALITY_ANI_DURATION);
        if (listener != null) {
            animSet.setAnimationListener(listener);
        }
        // Draws the view above its siblings while it animates.
        animSet.setZAdjustment(Animation.ZORDER_TOP);
        v.startAnimation(animSet);
    }
    
    public static void switchAnimation(final View v, final boolean activate, final int yDelta) {
        // Made visible before either direction so that hiding is also seen sliding out; the end
        // listener then sets GONE when hiding.
        v.setVisibility(View.VISIBLE);
        
        // With -1 the layout height is used as the pixel distance, so the view slides by its own
        // laid-out height; any other value is taken as pixels.
        int delta = yDelta == INVALID_Y_DELTA ? v.getLayoutParams().height : yDelta;
        TranslateAnimation transAnim = new TranslateAnimation(
                0,
                0,
                activate ? delta : 0,
                activate ? 0 : delta
                );
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);
        animSet.setDuration(VERTICALITY_ANI_DURATION);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Raised for the whole slide and lowered again in onAnimationEnd.
                AnimatingAwareHelper.setAnimating(true);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(activate ? View.VISIBLE : View.GONE);
                AnimatingAwareHelper.setAnimating(false);
            }
        };
        animSet.setAnimationListener(listener);
        v.startAnimation(animSet);
    }
    
    /**
     * Same slide as switchAnimation, but with the caller's pixel distance and duration, no fade,
     * and no change to visibility or to the animating flag.
     */
    public static void switchVerticalityAnimationWithDelta(final View v, int delta, final boolean activate, final int durationMillisec, Animation.AnimationListener listener) {
        TranslateAnimation transAnim = new TranslateAnimation(
                0,
                0,
                activate ? delta : 0,
                activate ? 0 : delta
                );
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);
        animSet.setDuration(durationMillisec);
        animSet.setZAdjustment(Animation.ZORDER_TOP);
        if (listener != null) {
            animSet.setAnimationListener(listener);
        }
        v.startAnimation(animSet);
    }
    
    public static void switchVerticalityAnimationWithDelta(final View v, int delta, final boolean activate, Animation.AnimationListener listener) {
        switchVerticalityAnimationWithDelta(v, delta, activate, VERTICALITY_ANI_DURATION, listener);
    }
    
    public static void switchVerticalityAnimation(final View v, final boolean activate) {
        switchVerticalityAnimation(v, activate, null);
    }
    
    /**
     * 자신의 높이 혹은 아래위로 자신의 높이만큼 이동하며 나타나고 사라진다는 것이 포인트임!
     */
    public static void switchVerticalRelativeAnimation(final View v, final boolean activate, Animation.AnimationListener listener) {
        // RELATIVE_TO_SELF scales each value by the view's own size, so 1f is one view height. A
        // 120 px tall view enters from 120 px below and leaves to 120 px below, with the same fade
        // as switchVerticalityAnimation.
        TranslateAnimation transAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0f,
                Animation.RELATIVE_TO_SELF,
                0f,
                Animation.RELATIVE_TO_SELF,
                activate ? 1f : 0f,
                Animation.RELATIVE_TO_SELF, 
                activate ? 0f : 1f
        );
        AlphaAnimation alphaAnim = new AlphaAnimation(activate ? 0.0f : 1.0f, !activate ? 0.0f : 1.0f);
        
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);
        animSet.addAnimation(alphaAnim);
        animSet.setDuration(VERTICALITY_ANI_DURATION);
        if (listener != null) {
            animSet.setAnimationListener(listener);
        }
        animSet.setZAdjustment(Animation.ZORDER_TOP);
        v.startAnimation(animSet);
    }
    
    public static void switchHorizontalityAnimation(final View v, boolean isForward, boolean isBackward, Animation.AnimationListener listener) {
        // The distance is the parent's width, negated for backward. Example width 720: forward
        // enters from 720 to 0 (from the right), and not forward leaves from 0 to -720 (to the
        // left). With isBackward these become -720 to 0 and 0 to 720.
        int xDelta = ((View) v.getParent()).getWidth();
        if (isBackward) {
            xDelta = xDelta * -1;
        }
        TranslateAnimation transAnim = new TranslateAnimation(
                isForward ? xDelta : 0,
                isForward ? 0 : xDelta * -1,
                0,
                0
        );
        
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);
        animSet.setDuration(HORIZONTALITY_ANI_DURATION);
        if (listener != null) {
            animSet.setAnimationListener(listener);
        }
        v.startAnimation(animSet);
    }

    /**
     * The flip between the camera and the home screen, as an activity transition (available on
     * every SDK); without animation the switch is immediate.
     */
    public static void doFlipAnimationSDKIndenpendently(Activity activity, boolean executeAnimation) {
        if (executeAnimation) {
            // overridePendingTransition applies to the activity change just started or finished,
            // so it must follow that startActivity or finish call.
            activity.overridePendingTransition(R.anim.camera_flip_in, R.anim.camera_flip_out);
        } else {
            // Passing 0 for both resources turns the transition off.
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * After a home change the home button stays disabled until the flip has ended; then the flag
     * is cleared and the button enabled (on the camera, only when it is ready to shoot).
     */
    public static void checkHomeChangedFlag(final CameraParam cameraParam, final ImageButton changeHomeBtn, Resources resources,
            final ReadableCamera camera) {
        if (!cameraParam.isHomeChangedFlag()) {
            return;
        }
        changeHomeBtn.setEnabled(false);
        // The delay is read from the flip_full_duration integer resource, so it follows that
        // resource and not the duration constants above.
        changeHomeBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraParam.setHomeChangedFlag(false);
                changeHomeBtn.setEnabled(camera == null || camera.isReadyToShot());
            }
        }, resources.getInteger(R.integer.flip_full_duration));
    }
}
