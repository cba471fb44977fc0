/*
 * Holds a request code constant for camera capture results.
 */
package jp.quatenex.pick.android.camera.activity.param;

public class CameraParamConst {
	/**
	 * 기본 카메라 REQUEST_CODE
	 */
	public static final int REQ_IMAGE_CAPTURE = 9000;
}
