/*
 * Read-only view of camera state: the current camera id and facing, readiness to focus, preview
 * and shoot, and which features are supported. It also exposes user settings such as timer, touch
 * shot, grid and aspect ratio, exposure and zoom values with display strings, and the current
 * picture size. CliqBroadcastMessageHelper reads isReadyToShot from it before firing the shutter.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import java.util.ArrayList;

public interface ReadableCamera {

	int getCurCameraId();

	boolean isFacingFront();

	boolean isReadyToFocus();

	boolean isFlashSupported();

	boolean isReadyToShot();

	boolean isZoomSupported();

	boolean isFocusAreaSupported();

	boolean isReadyToPreview();

	int getDisplayOrientation();

	ArrayList<FlashType> getOrderedSupportedFlashTypes();

	TouchShotType getTouchShotType();

	TimerType getTimerType();

	boolean isGridMode();

	boolean isInclinometerMode();

	boolean isMuteMode();

	boolean isTestMode();

	boolean isFrontCameraReversed();

	AspectRatioType getAspectRatioType();

	boolean isExposureSupported();

	int getExposure();

	int getMaxZeroBasedExposure();

	int getZeroBasedExposure();

    String getExposureString();

	int getMaxZoom();

	int getZoom();

	String getZoomString();

    int getZoomRatio();

    boolean canAutoFocus();

    boolean canSwitchCamera();

	PictureSizeWithSample getCurrentPictureSizeWithSample();
}
