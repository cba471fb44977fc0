/*
 * Declares what the camera screen drives through one controller: key events, lifecycle, opening
 * the preview surface, shooting immediately, picture-only or after a timer, focus, aspect ratio,
 * camera switching, and settings for flash, touch shot, grid, inclinometer, mute, zoom, exposure
 * and mirror. It also tracks a count of images being saved, receives the next-shot bitmap and
 * saved-picture results, and exposes the camera model and deco controller.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.content.Intent;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.model.SavedImageInfo;
import jp.quatenex.pick.android.camera.live.controller.DecoController;
import jp.quatenex.pick.android.camera.live.model.OnLiveModeChangedListener;
import jp.quatenex.pick.android.camera.shooting.model.CameraModel;
import jp.quatenex.pick.android.camera.shooting.model.FlashType;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;
import jp.quatenex.pick.android.camera.shooting.model.TimerType;
import jp.quatenex.pick.android.camera.shooting.model.TouchShotType;

/**
 * Live-mode changes arrive through the inherited listener, so implementers handle them alongside
 * the shooting controls.
 */
public interface CameraController extends OnLiveModeChangedListener {

	boolean processOnKeyUp(int keyCode, KeyEvent event);
	boolean processOnKeyDown(int keyCode, KeyEvent event);

	void onPause();
	void onDestroy();
	
	void onResume();

	void open(SurfaceHolder holder, int targetWidth);

	boolean onActivityResult(int requestCode, int resultCode, Intent data);
	void takePicture();

	void takePictureOnly();
	void takePictureWating(TimerType timerType);

	void startPreviewSafely();

	void setSurfaceReady(boolean ready);

	void increaseSavingImage();
	void decreaseSavingImage();
	
	void resetViewAndModel();

	void runAutoFocus(boolean force, Point point);
	void switchAspectRatio();

	void switchCamera(SurfaceHolder holder);

	void setTimerType(TimerType timerType);
	void cancelTimer();

	void release();
	
	void setFlashMode(FlashType flashType);
	void setTouchShotType(TouchShotType touchShotType, boolean fireEvent);

	void setGridMode(boolean gridMode, boolean needToast);
	void setInclinometerMode(boolean inclinometerMode, boolean needToast);
	void setMuteMode(boolean muteMode);

	void setZoom(int zoom);


	void setZeroBasedExposure(int zeroBasedExposure);

	void updatePreview();

	void onClickShot();
	
	void onClickWatingShot(TimerType selectedTimerType);
	
	/**
	 * Receives the captured bitmap together with the shot type that was asked for.
	 */
	void onReadyToTakeNextPicture(SafeBitmap safeBitmap, ShotType shotTypeRequested);
	
	void onPictureSavedExternal(boolean askedExit, SavedImageInfo savedImageInfo);
	
	
	CameraModel getCameraModel();
	DecoController getDecoController();
	
	void switchMirrorMode(View bar);

}
