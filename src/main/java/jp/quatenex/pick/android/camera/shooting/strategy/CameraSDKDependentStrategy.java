/*
 * Declares camera operations whose implementation varies by camera SDK: setup from a Camera,
 * release, flash mode and exposure compensation, plus the zoom operations from ZoomSupported.
 */
package jp.quatenex.pick.android.camera.shooting.strategy;

import android.hardware.Camera;

import jp.quatenex.pick.android.camera.shooting.model.FlashType;
import jp.quatenex.pick.android.camera.shooting.model.attribute.ZoomSupported;

/**
 * 카메라 SDK에 따라 달라지는 카메라 제어 전략
 */
public interface CameraSDKDependentStrategy extends ZoomSupported {

	void init(Camera camera);

	void release();
	
	void setFlashType(FlashType type);
	
	void setExposureCompensation(int exposureIndex);
}
