/*
 * Galaxy Nexus strategy: delays the shot by 300 ms and asks for camera release on the UI thread
 * and for surface view release.
 */
package jp.quatenex.pick.android.camera.shooting.strategy;

import android.os.Handler;

import jp.quatenex.pick.android.camera.shooting.controller.CameraController;

public class GalaxyNexusDependentStrategyImpl implements DeviceDependentStrategy {

	private static final int FOCUS_DELAY = 300;
	
	/**
	 * The new Handler binds to the calling thread's Looper, so callers need one; the method
	 * returns before the picture is taken.
	 */
	@Override
	public void takePicture(final CameraController controller) {
		// FOCUS_DELAY(msec) 만큼 딜레이를 준 후 picture를 촬영한다
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				controller.takePictureOnly();
			}
		}, FOCUS_DELAY);
	}

	@Override
	public boolean needToReleaseCameraInUIThread() {
		return true; 
	}
	
	@Override
	public boolean needToReleaseSurfaceView() {
		return true;
	}
}
