/*
 * Contract for the overlay on the camera preview, combining zoom and exposure controls with
 * orientation changes. It has an enabled switch and a gesture listener for touches on the camera.
 */
package jp.quatenex.pick.android.camera.shooting.view;

import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;
import jp.quatenex.pick.android.camera.shooting.controller.OnGestureListenerForCamera;

public interface OverlayControlView extends ZoomControlView, ExposureControlView, OrientationHelper.OnOrientationChangedListener {

	void setEnabled(boolean enabled);

	boolean enabled();

	/**
	 * Source of the gesture handling used for touches on the camera preview.
	 */
	OnGestureListenerForCamera getGestureListener();

	void hideOverlayControl();

	void hideOverlayControlWithDelay();

	void showOverlayControlForAWhile();

}
