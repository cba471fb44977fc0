package jp.quatenex.pick.android.camera.common.helper;

/**
 * animation 이 진행 중인지 알 수 있도록 상태정보를 주고받기 위한 static holder.
 *
 */
public class AnimatingAwareHelper {
    private static boolean animating = false;
    
    public static boolean isAnimating() {
        return animating;
    }
    public static void setAnimating(boolean animating) {
        AnimatingAwareHelper.animating = animating;
    }
}
