package jp.quatenex.pick.android.camera.shooting.strategy;

import jp.quatenex.pick.android.camera.shooting.controller.CameraController;

/**
 * device의 종류에 따라 카메라 동작과 관련한 작업들은 strategy의 영향을 받는다
 *
 */
public interface DeviceDependentStrategy {

	/**
	 * An implementation may take the picture right away or after a delay.
	 */
	void takePicture(CameraController controller);
	
	/**
	 * True if the camera must be released on the UI thread.
	 */
	boolean needToReleaseCameraInUIThread();

	boolean needToReleaseSurfaceView();
}
