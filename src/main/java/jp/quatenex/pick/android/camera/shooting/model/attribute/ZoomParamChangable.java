/*
 * Contract for zoom applied through Camera.Parameters: read and write the parameters, set a zoom
 * level and read the zoom ratio. Reading parameters may throw CameraException.
 */
package jp.quatenex.pick.android.camera.shooting.model.attribute;

import android.hardware.Camera;

import jp.quatenex.pick.android.camera.shooting.exception.CameraException;

public interface ZoomParamChangable {
	int getZoomRatio();

	void setZoom(int value);

	void setParameters(Camera.Parameters param);

	Camera.Parameters getParameters() throws CameraException;
}
