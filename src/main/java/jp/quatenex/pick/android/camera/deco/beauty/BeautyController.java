/*
 * Contract for the beauty editing controller. It covers activity lifecycle forwarding (pause,
 * destroy, back, state save and restore), activation and deactivation per BeautyType, and drawing
 * the filtered result onto a canvas. It also wires in the scale, gesture and zoom helpers and
 * toggles overlay layouts.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.deco.controller.DecoZoomBtnController;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.deco.stamp.DecoGestureListener;

public interface BeautyController {

	void onPause();

	void onDestroy();

	boolean onBackPressed();

	boolean isFaceDetectionProgressShowing();
	
	void onSaveInstanceState(Bundle outState);

	void onRestoreInstanceState(Bundle savedInstanceState);

	void onActivated(BeautyType type);

	void onDeactivated(BeautyType type);
	
	void onFlip();

	boolean isDecoChanged();
	
	void saveState();

	void applyFilter(Canvas canvas, Bitmap displayBitmap, int displayMatrixRotation);
	
	void showSaveProgress();
	
	void dismissSaveProgress();
	
	void setScaleUtil(ScreenScaleUtil scaleUtil);
	
	void setGestureListener(DecoGestureListener decoGestureListener);
	
	void setZoomButtonController(DecoZoomBtnController zoomBtnController);

	void init(SafeBitmap sourcePhoto);

	void bringToFrontOriginalImageLayout();

	void setOriginalImageToggleBtnVisibility(boolean visible);
	
	void setUndoRedoProgressLayoutVisibility(boolean visible);
	
	/**
	 * Lets callers tell a working implementation from a no-op one such as
	 * BeautyControllerDummyImpl, which returns false here.
	 */
	boolean isReal();
}
