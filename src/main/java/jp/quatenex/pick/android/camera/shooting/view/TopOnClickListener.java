/*
 * Click callbacks for the camera's top buttons, plus a check whether the hosting fragment is
 * attached.
 */
package jp.quatenex.pick.android.camera.shooting.view;

public interface TopOnClickListener {

	void onClickSwitchCameraBtn();

	void onClickFlashBtn();

	void onClickTouchBtn();

	void onClickMuteBtn();

	void onClickGridBtn();

	void onClickTimerBtn();

	void onClickInclinometerModeBtn();

	void onClickMirrorBtn();

	boolean isFragmentAttached();

}
