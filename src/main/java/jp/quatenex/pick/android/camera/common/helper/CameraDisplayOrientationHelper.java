package jp.quatenex.pick.android.camera.common.helper;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class CameraDisplayOrientationHelper {

    /**
     * The clockwise rotation to give Camera.setDisplayOrientation so the preview stands upright on
     * the activity's current display rotation; a front camera's preview is mirrored, so its
     * rotation is counted the other way.
     */
    public static int getDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        // ROTATION_0 leaves degrees at 0.
        default:
            break;
        }
        // Front camera with orientation 270 on rotation 90: (270 + 90) % 360 = 0, then (360 - 0) %
        // 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360;
        }
        // Back camera with orientation 90 on rotation 0: (90 - 0 + 360) % 360 = 90. The + 360
        // keeps the result from going negative.
        return (info.orientation - degrees + 360) % 360;
    }
}
