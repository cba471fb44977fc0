/*
 * Drives the Samsung camera SDK's optical zoom, flash and exposure through a ParametersEx. init
 * builds it from the Camera and seeds it with the current picture format and sizes. Zoom is
 * continuous: setZoom starts a tele or wide motion only when the lens reports idle, and a stop is
 * posted 500 ms later unless another zoom call cancels it. From init until release, a repeating
 * task reports the zoom to the listener every 200 ms. ParametersEx access is guarded by the shared
 * sync lock, and a null paramEx marks the not-initialized or released state that most operations
 * check.
 */
package jp.quatenex.pick.android.camera.shooting.strategy;

import android.hardware.Camera;
import android.os.Handler;

import com.samsung.camerasdk.ParametersEx;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.shooting.model.FlashType;
import jp.quatenex.pick.android.camera.shooting.model.OnZoomChangedListener;
import jp.quatenex.pick.android.camera.shooting.model.attribute.ZoomParamChangable;

public class GalaxyCameraSDKStrategyImpl implements CameraSDKDependentStrategy {

	private static final LogObject LOG = new LogObject("CameraController");
	private final ZoomParamChangable paramChangable;
	private final Object sync;
	private ParametersEx paramEx = null;
	static final int INVALID_ZOOM = -1;
	/**
	 * Created with the constructing thread's Looper, so posted polls and stops run on that thread,
	 * which must have a Looper.
	 */
	Handler handler = new Handler(); 
	
	static final int PEEK_INTERAL = 200; // msec
	static final int RESERVED_STOP_INTERVAL = 500;
	
	// 카메라가 해제될 때까지 주기적으로 현재 zoom 값을 listener에 알린다
	Runnable zoomStatusChecker = new Runnable() {
        @Override 
        public void run() {
        	checkStatus();
        	
        	// Reschedules itself only while paramEx is set, so polling ends once release clears
        	// it.
        	if (paramEx != null) {
        		handler.postDelayed(zoomStatusChecker, PEEK_INTERAL);
        	}
        }
        
        private void checkStatus() {
        	int curZoom = getZoom();
        	if (AppConfig.isDebug()) {
				LOG.debug(String.format("=== zoomStatusChecker (curZoom : %d) ===", curZoom));
			}
        	onZoomChangedListener.onZoomChanged(curZoom, paramChangable.getZoomRatio());
        }
    };
    
    /**
     * Posted by setZoom to end a continuous zoom; exceptions from the SDK call are logged instead
     * of reaching the Handler's thread.
     */
    Runnable reservedStopZoom = new Runnable() {
        @Override 
        public void run() {
        	try {
        		stopZoom();
        	} catch (Exception e) {
        		LOG.warn(e);
        	}
        }
    };
	
	private OnZoomChangedListener onZoomChangedListener = new EmptyOnZoomChangeListerner();
	
	public GalaxyCameraSDKStrategyImpl(ZoomParamChangable paramChangable, Object sync) {
		this.paramChangable = paramChangable;
		this.sync = sync;
	}

	@Override
	public void init(Camera camera) {
		synchronized (sync) {
			paramEx = new ParametersEx(camera);
			
			Camera.Parameters param = paramChangable.getParameters();
			paramEx.setPictureFormat(param.getPictureFormat());
			
			Camera.Size previewSize = param.getPreviewSize();
			paramEx.setPreviewSize(previewSize.width, previewSize.height);
			
			Camera.Size pictureSize = param.getPictureSize();
			paramEx.setPictureSize(pictureSize.width, pictureSize.height); // TODO paramsEx.getPictureSizeList();
		}

		// Posted outside the lock, so the first poll runs on the Handler's thread after init
		// returns.
		handler.post(zoomStatusChecker);
	}

	@Override
	public void stopZoom() {
		synchronized (sync) {
			if (paramEx != null) {
				if (AppConfig.isDebug()) {
					LOG.info("=== stop zoom  ===");
				}
				
				paramEx.setOpticalZoomStop();
				paramEx.updateParameters();
			}
		}
	}
	
	@Override
	public void setZoom(int zoom) {
		
		int curZoom = getZoom();
		// An equal target, or a lens still moving, is ignored, so a request made during motion is
		// dropped rather than queued.
		if (curZoom == zoom || !isIdle()) {
			return;
		}
		
		// Only the direction is used, and the motion runs until the reserved stop fires, so the
		// final zoom need not equal the request. Example: setZoom(5) at zoom 2 starts tele, and
		// the stop fires 500 ms later.
		if (zoom > curZoom) {
			doZoomIn();
		} else {
			doZoomOut();
		}
		
		handler.postDelayed(reservedStopZoom, RESERVED_STOP_INTERVAL);
	}
	
	@Override
	public void doZoomOut() {
		// Cancels any pending stop first, so a direct call keeps moving until stopZoom is called
		// or setZoom posts a new stop.
		handler.removeCallbacks(reservedStopZoom);
		
		synchronized (sync) {
			if (isIdle()) {
				if (AppConfig.isDebug()) {
					LOG.info("=== zoom out ===");
				}
				
				paramEx.setOpticalZoomContinuousWide();
				paramEx.updateParameters();
			}
		}
	}

	@Override
	public void doZoomIn() {
		handler.removeCallbacks(reservedStopZoom);
		
		synchronized (sync) {
			if (isIdle()) {
				if (AppConfig.isDebug()) {
					LOG.info("=== zoom in ===");
				}
				
				paramEx.setOpticalZoomContinuousTele();
				paramEx.updateParameters();
			}
		}
	}
	
	private boolean isIdle() {
		synchronized (sync) {
			if (paramEx == null) {
				return false;
			}
			// Any status other than the string idle, including null, counts as busy.
			boolean isIdeal = "idle".equals(paramEx.getOpticalZoomStatus());
			if (!isIdeal) {
				LOG.warn("isIdle false : " + paramEx.getOpticalZoomStatus());
			}
			return isIdeal;
		}
	}

	@Override
	public int getZoom() {
		int zoom = 0;
		try {
			synchronized (sync) {
				if (paramEx != null) {
					zoom = paramEx.getZoom();
				}
			}
		} catch (Exception e) {
			LOG.warn(e);
		}
		// Returns 0 before init, after release, or if the SDK throws.
		return zoom;
	}

	@Override
	public void release() {
		// Removes both callbacks before clearing paramEx; a poll already running ends its cycle
		// when it sees null.
		handler.removeCallbacks(zoomStatusChecker);
		handler.removeCallbacks(reservedStopZoom);
		synchronized (sync) {
			paramEx = null;
		}
	}
	
	@Override
	public void setOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {
		this.onZoomChangedListener = onZoomChangedListener;
	}

	@Override
	public void setFlashType(FlashType type) {
		synchronized (sync) {
			if (paramEx != null) {
				// FlashType values other than ON and OFF map to auto, and ON maps to the SDK's
				// fillin mode.
				String flashMode = "auto";
				switch (type) {
				case ON:
					flashMode = "fillin";
					break;
				case OFF:
					flashMode = "off";
					break;
				default:
					break;
				}
				paramEx.setFlashMode(flashMode);
				paramEx.updateParameters();
				
				if (AppConfig.isDebug()) {
					LOG.info("=== setFlashType " + type);
				}
			}
		}
	}
	
	@Override
	public void setExposureCompensation(int exposureIndex) {
		synchronized (sync) {
			if (paramEx != null) {
				paramEx.setExposureCompensation(exposureIndex);
				paramEx.updateParameters();
				if (AppConfig.isDebug()) {
					LOG.info("=== setExposureCompensation " + exposureIndex);
				}
			}
		}
	}
}
