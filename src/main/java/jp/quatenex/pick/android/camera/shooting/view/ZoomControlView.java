/*
 * Contract for showing and hiding the zoom control, immediately or timed.
 */
package jp.quatenex.pick.android.camera.shooting.view;

public interface ZoomControlView {

	void hideZoomControl();

	void showZoomControlForAWhile();
	
	void showZoomControl();

	void hideZoomControlWithDelay();

}
