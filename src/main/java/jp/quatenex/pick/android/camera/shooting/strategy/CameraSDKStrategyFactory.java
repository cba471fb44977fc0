/*
 * Picks the camera SDK strategy by device model. Models starting with a listed prefix get the
 * Samsung SDK implementation, which also receives the lock object; every other device gets the
 * default one.
 */
package jp.quatenex.pick.android.camera.shooting.strategy;

import android.os.Build;

import jp.quatenex.pick.android.camera.shooting.model.attribute.ZoomParamChangable;

/**
 * 카메라 SDK에 따라 달라지는 전략 클래스를 생성한다
 *
 */
public class CameraSDKStrategyFactory {

	static final String[] GALAXY_CAMERA_MODELS = new String[] {
		"EK-GC", "EK-KC"
	};
	
	public static CameraSDKDependentStrategy getCameraSDKStrategy(ZoomParamChangable zoomParamChangable, Object sync) { 
		if (isGalaxyCamera()) { // Galaxy Camera 모델이면 Samsung Camera SDK를 사용한다
			return new GalaxyCameraSDKStrategyImpl(zoomParamChangable, sync);
		} else {
			return new DefaultCameraSDKStrategyImpl(zoomParamChangable);
		}
	}
	
	/**
	 * Any exception while reading Build.MODEL is swallowed, and the device is treated as
	 * non-matching.
	 */
	static boolean isGalaxyCamera() {
		try {
			for (String model : GALAXY_CAMERA_MODELS) {
				if (Build.MODEL.startsWith(model)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
}
