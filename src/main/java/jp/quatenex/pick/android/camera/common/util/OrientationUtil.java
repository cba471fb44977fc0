/*
 * Static helpers for angles in degrees: they fold any angle into 0–359, map the display's rotation
 * constant to degrees, and classify an angle as landscape or portrait.
 */
package jp.quatenex.pick.android.camera.common.util;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationUtil {

    public static int getNormalizedOrientation(int orientationDegree) {
        // Java's % keeps the sign of the dividend, so negative angles are shifted up. For example,
        // -90 % 360 = -90, which becomes 270.
        int result = orientationDegree % 360;
        if (result < 0) {
            result += 360;
        }
        return result;
    }

    public static int getDisplayRotation(Context context) {
        int angle = 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getOrientation();

        // Maps the Surface.ROTATION_* constant to 0/90/180/270. Any other value leaves angle at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                angle = 0;
                break;
            case Surface.ROTATION_90:
                angle = 90;
                break;
            case Surface.ROTATION_180:
                angle = 180;
                break;
            case Surface.ROTATION_270:
                angle = 270;
                break;
        }
        return angle;
    }

    public static boolean isLandscapeDegree(int orientationDegree) {
        // Landscape means strictly inside 45–135 or 225–315, so the boundary angles 45, 135, 225
        // and 315 count as portrait. Expects an angle already normalized to 0–359.
        return (orientationDegree > 45 && orientationDegree < 135) ||
                (orientationDegree > 225 && orientationDegree < 315);
    }

    public static boolean isPortraitDegree(int orientationDegree) {
        return !isLandscapeDegree(orientationDegree);
    }
}
