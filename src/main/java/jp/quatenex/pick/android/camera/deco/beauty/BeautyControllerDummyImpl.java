/*
 * BeautyController that does nothing. Every void method has an empty body and every boolean query
 * returns false, so a caller sees back presses as unhandled, no changed decoration, no
 * face-detection progress, and a controller that is not real.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.deco.controller.DecoZoomBtnController;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.deco.stamp.DecoGestureListener;

public class BeautyControllerDummyImpl implements BeautyController {
	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean onBackPressed() {
		// False reports the back press as not consumed by this controller.
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onActivated(BeautyType type) {
	}

	@Override
	public void onDeactivated(BeautyType type) {
	}

	@Override
	public boolean isDecoChanged() {
		// No decoration is ever reported as changed, so callers find nothing to save.
		return false;
	}
	
	@Override
	public void saveState() {}

	@Override
	public void applyFilter(Canvas canvas, Bitmap displayBitmap, int displayMatrixRotation) {
	}

	@Override
	public void showSaveProgress() {
	}

	@Override
	public void dismissSaveProgress() {
	}

	@Override
	public void setScaleUtil(ScreenScaleUtil scaleUtil) {
	}

	@Override
	public void setGestureListener(DecoGestureListener decoGestureListener) {
	}

	@Override
	public void setZoomButtonController(DecoZoomBtnController zoomBtnController) {
	}
	
	@Override
	public void init(SafeBitmap sourcePhoto) {
	}

	@Override
	public void bringToFrontOriginalImageLayout() {
	}

	@Override
	public void setOriginalImageToggleBtnVisibility(boolean visible) {
	}

	@Override
	public void setUndoRedoProgressLayoutVisibility(boolean visible) {
	}
	
	@Override
	public boolean isFaceDetectionProgressShowing() {
		return false;
	}

	@Override
	public void onFlip() {
	}

	@Override
	public boolean isReal() {
		// This false value is what distinguishes this no-op controller from a working one.
		return false;
	}
}
