/*
 * Declares the control side of the camera: opening onto a surface holder, starting the preview,
 * focusing, taking pictures and releasing. It also has setters for shooting options such as aspect
 * ratio, flash, timer, mute, exposure and touch shot. Zoom support and orientation-type
 * configuration come from the two interfaces it extends.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

import jp.quatenex.pick.android.camera.shooting.model.attribute.ZoomSupported;

public interface ControllableCamera extends ZoomSupported, OrientationTypeConfigurable  {

	public void open(SurfaceHolder holder, int defaultCameraId) throws IOException;
    public void autoFocus(Camera.AutoFocusCallback autoFocusCallback, Rect focusArea);
	
	public void setAspectRatioType(AspectRatioType type);
	public void setSurfaceReady(boolean isSurfaceReady);
	public void setTestMode(boolean isTestMode);
	public void setReadyToFocus(boolean isReadyToFocus);
	public void setInclinometerMode(boolean inclinometerMode);
	public void setGridMode(boolean gridMode);
	public void startPreview();
	public void setFlashMode(FlashType flashType);
	public void setTimerType(TimerType timerType);
	public void setMuteMode(boolean isMuteMode);
	public void setZeroBasedExposure(int exposure);
	public void setTouchShotType(TouchShotType touchShotType);
	public void setOnExposureChangedListener(OnExposureChangedListener onExposureChangedListener);
	
	/**
	 * Takes the three standard android.hardware.Camera callbacks for the shutter, raw data and
	 * JPEG data.
	 */
	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg);
	public void release();
	
	public void increaseSavingImage();
	public void decreaseSavingImage();
}
