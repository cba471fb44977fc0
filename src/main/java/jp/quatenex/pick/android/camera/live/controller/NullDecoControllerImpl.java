/*
 * DecoController whose every method does nothing: lifecycle, orientation, zoom, stamp, gesture and
 * selection-view hooks have empty bodies, and every query answers false. Callers can hold and call
 * it like a working controller without null checks, and no decoration is ever applied or reported.
 */
package jp.quatenex.pick.android.camera.live.controller;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.live.model.LiveMode;
import jp.quatenex.pick.android.camera.shooting.controller.OnGestureListenerForCamera;
import jp.quatenex.pick.android.camera.shooting.model.ReadableCamera;

public class NullDecoControllerImpl implements DecoController {

    @Override
    public void activate(LiveMode mode) {
    }

    @Override
    public void deactivate(boolean animated) {
    }

    @Override
    public boolean isDecorated(LiveMode mode) {
        // Reports no decoration for any mode, so callers treat every mode as plain.
        return false;
    }

    @Override
    public boolean isDecorated() {
        return false;
    }

    @Override
    public void resetAllDecoration() {
    }

    @Override
    public void onOrientationChanged(int orientationDegree) {
    }

    @Override
    public void onZoomChanged(int zoom, int maxZoom) {
    }

    @Override
    public boolean onBackPressed() {
        // False leaves the back press unconsumed for the caller to handle.
        return false;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // False tells the caller the result was not handled here.
        return false;
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    public void onPageChanged(boolean cameraPage) {
    }

    @Override
    public void combine(SafeBitmap bitmap, int orientationDegree, boolean front) {
    }

    @Override
    public void blockStampPaused() {
    }

    @Override
    public void setFocusedStampZOderForBHST(boolean moveEachDecoLayerToFront) {
    }

    @Override
    public void setOverlayGestureListener(OnGestureListenerForCamera onGestureListenerForCamera) {
    }

    @Override
    public void init(LiveStampActivatable liveStampActivatable, OnLiveModeDeactivatedListener listener, ReadableCamera camera, Rect decoRect) {
    }

    @Override
    public void pauseChangeOrientation() {
    }

    @Override
    public void resumeChangeOrientation() {
    }

    @Override
    public void updateLiveFilterListViewScrollPosition() {
    }

    @Override
    public void setTimerSelectionView(View timerListView) {
    }

    @Override
    public void setFlashSelectionView(View flashListView) {
    }
}
