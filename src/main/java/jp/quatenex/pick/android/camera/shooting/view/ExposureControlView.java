/*
 * Contract for showing and hiding the exposure control, immediately or timed.
 */
package jp.quatenex.pick.android.camera.shooting.view;

public interface ExposureControlView {
	void showExposureControl();

	void hideExposureControl();

	void hideExposureControlWithDelay();

	void showExposureControlForAWhile();

}
