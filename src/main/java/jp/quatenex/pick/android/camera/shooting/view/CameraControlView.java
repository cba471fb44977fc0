/*
 * Contract for the main camera controls: shooting, timer countdown UI, mode buttons, loading
 * animation and selection views. It also receives orientation changes. The album preview
 * implementation forwards clicks on its start-album button to it.
 */
package jp.quatenex.pick.android.camera.shooting.view;

import android.view.View;

import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;
import jp.quatenex.pick.android.camera.shooting.helper.ShotAnimationHelper;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;
import jp.quatenex.pick.android.camera.shooting.model.TimerType;
import jp.quatenex.pick.android.camera.shooting.model.TouchShotType;

public interface CameraControlView extends OrientationHelper.OnOrientationChangedListener {
	void startLoadingAnimation();

	void stopLoadingAnimation();

	/**
	 * Called by the album preview with the clicked start-album button as the view.
	 */
	void onClickStartAlbumBtn(View view);

	void onClickShot();

	void hideTimerUI();

	void setBtnEnabled(boolean enabled);

	void showTimerUIByRemainedTime(int remainedTime);

	void updateInclinometerModeUI();

	void updateTouchShotModeUI(TouchShotType touchShotType);

	void updateGridModeUI();

	void updateTimerBtn();

	void updateMuteBtn();

	void updateMirrorModeBtn();

	void updateModelDependentUI();

	void onClickWatingShot(TimerType timerType);

	ShotAnimationHelper getShotAnimationHelper();

	ShotType getShotType();

	public void setCloseable(boolean closeable);

	void setPageable(boolean pageable);

	void updateUI();

	/**
	 * Hides open selection views but leaves the album list as it is.
	 */
	void hideAllSelectionViewExceptAlbumList();

	void hideAllSelectionView();

}
