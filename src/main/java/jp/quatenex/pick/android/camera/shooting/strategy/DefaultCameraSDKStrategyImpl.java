/*
 * Implements zoom, flash and exposure through the standard Camera.Parameters. Each setter reads
 * the parameters from the ZoomParamChangable, changes one field and writes them back. init must
 * run before stepped zooming so that zoomStep matches the device's maximum zoom; until then each
 * step is 1.
 */
package jp.quatenex.pick.android.camera.shooting.strategy;

import android.hardware.Camera;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.shooting.model.FlashType;
import jp.quatenex.pick.android.camera.shooting.model.OnZoomChangedListener;
import jp.quatenex.pick.android.camera.shooting.model.attribute.ZoomParamChangable;

public class DefaultCameraSDKStrategyImpl implements CameraSDKDependentStrategy {

	private static final LogObject LOG = new LogObject("CameraController");
	private ZoomParamChangable paramChangable;
	/**
	 * Amount added or removed by each doZoomIn or doZoomOut call.
	 */
	int zoomStep = 1;
	static final int NORMALIZED_MAX_ZOOM = 20;
	private OnZoomChangedListener onZoomChangedListener = new EmptyOnZoomChangeListerner();
	
	public DefaultCameraSDKStrategyImpl(ZoomParamChangable paramChangable) {
		this.paramChangable = paramChangable;
	}

	@Override
	public void init(Camera camera) {
		// Spreads the device range over about 20 steps. A max zoom of 60 gives a step of 3. A max
		// of 10 gives 10/20 = 0, which is raised to 1 so zooming still moves.
		zoomStep = Math.max(paramChangable.getParameters().getMaxZoom() / NORMALIZED_MAX_ZOOM, 1);
	}

	@Override
	public void stopZoom() {
	}

	@Override
	public void setZoom(int zoom) {
		try {
			Camera.Parameters params = paramChangable.getParameters();
			
			params.setZoom(zoom);
			paramChangable.setParameters(params);
			
			// Reports the zoom read back after the write, not the requested value. An exception
			// from setParameters or the listener skips notification and is logged only in debug
			// builds.
			onZoomChangedListener.onZoomChanged(getZoom(), paramChangable.getZoomRatio());
		} catch (Exception e) {
			// TODO setParameters 실패. message 보여주기
			if (AppConfig.isDebug()) {
				LOG.warn(e);
			}
		}
	}

	@Override
	public int getZoom() {
		// Falls back to 0 when reading the parameters throws.
		int zoom = 0;
		try {
			Camera.Parameters parameters = paramChangable.getParameters();
			zoom = parameters.getZoom();
		} catch (Exception e) {
		}
		return zoom;
	}
	
	@Override
	public void release() {
	}

	@Override
	public void setOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {
		this.onZoomChangedListener = onZoomChangedListener;
	}
	
	@Override
	public void doZoomIn() {
		// Delegates to the ZoomParamChangable rather than to this class's setZoom, and does no
		// clamping to the zoom range here.
		paramChangable.setZoom(getZoom() + zoomStep);
	}

	@Override
	public void doZoomOut() {
		paramChangable.setZoom(getZoom() - zoomStep);
	}

	@Override
	public void setFlashType(FlashType type) {
		Camera.Parameters params = paramChangable.getParameters();
		List<String> supportedFlashModes = params.getSupportedFlashModes();
		
		// A flash mode the device does not support, or a device that reports no flash modes
		// (null), leaves the parameters unchanged.
		if (supportedFlashModes != null && supportedFlashModes.contains(type.paramName)) {
			params.setFlashMode(type.paramName);
			
			paramChangable.setParameters(params);
		}
	}
	
	@Override
	public void setExposureCompensation(int exposureIndex) {
		Camera.Parameters params = paramChangable.getParameters();
		params.setExposureCompensation(exposureIndex);
		paramChangable.setParameters(params);
	}
}
