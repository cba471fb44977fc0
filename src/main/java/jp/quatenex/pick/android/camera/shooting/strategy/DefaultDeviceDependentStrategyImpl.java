/*
 * Default device strategy: takes the picture immediately and does not require camera release on
 * the UI thread. Whether the surface view must be released is decided once, by the static
 * initializer, from Build.DEVICE and Build.MODEL prefixes and cached in a static flag.
 */
package jp.quatenex.pick.android.camera.shooting.strategy;

import android.os.Build;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.shooting.controller.CameraController;

public class DefaultDeviceDependentStrategyImpl implements DeviceDependentStrategy {

	final static String[] NO_NEED_TO_RELEASE_SURFACE_VIEW_MODELS = new String[] {"Nexus 7"};
	/**
	 * Empty, so the device-prefix loop matches nothing and only the model list can clear the flag.
	 */
	final static String[] NO_NEED_TO_RELEASE_SURFACE_DEVICES = new String[] {};
	static final LogObject LOG = new LogObject("njapp");
	static boolean needToReleaseSurfaceViewFlag = true; // Nexus 7에서는 release surface view가 필요하지 않다

	@Override
	public void takePicture(CameraController controller) {
		controller.takePictureOnly();
	}

	@Override
	public boolean needToReleaseCameraInUIThread() {
		return false; 
	}
	
	@Override
	public boolean needToReleaseSurfaceView() {
		return needToReleaseSurfaceViewFlag;
	}

	static {
		determine();
	}

	static void determine() {
		try {
			for (String device : NO_NEED_TO_RELEASE_SURFACE_DEVICES) {
				if (Build.DEVICE.startsWith(device)) {
					needToReleaseSurfaceViewFlag = false;
					return;
				}
			}
			
			for (String model : NO_NEED_TO_RELEASE_SURFACE_VIEW_MODELS) {
				if (Build.MODEL.startsWith(model)) {
					needToReleaseSurfaceViewFlag = false;
					return;
				}
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			// Logs only when the flag stays true, which happens when no prefix matched or when
			// reading Build threw before a match.
			if (needToReleaseSurfaceViewFlag) {
				LOG.warn("==> needToReleaseSurfaceViewFlag " + needToReleaseSurfaceViewFlag);
			}
		}
	}
}
