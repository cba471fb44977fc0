/*
 * Declares the decoration side of live mode, which covers stamps, frames and filters keyed by
 * LiveMode. It also listens for orientation and zoom, saves and restores state, and handles back
 * presses. LiveControllerImpl drives it through activate and deactivate and reads isDecorated to
 * choose icons and to decide whether a reset needs confirming.
 */
package jp.quatenex.pick.android.camera.live.controller;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;
import jp.quatenex.pick.android.camera.live.model.LiveMode;
import jp.quatenex.pick.android.camera.shooting.controller.OnGestureListenerForCamera;
import jp.quatenex.pick.android.camera.shooting.model.OnZoomChangedListener;
import jp.quatenex.pick.android.camera.shooting.model.ReadableCamera;
import jp.quatenex.pick.android.common.attribute.BackPressable;
import jp.quatenex.pick.android.common.attribute.StateRestorable;

public interface DecoController extends OrientationHelper.OnOrientationChangedListener, OnZoomChangedListener, StateRestorable, BackPressable {

    /**
     * LiveController extends this listener, and LiveControllerImpl answers onDeactivated by
     * setting its model back to LiveMode.OFF.
     */
    interface OnLiveModeDeactivatedListener {
        void onDeactivated();
    }

    /**
     * LiveController extends LiveStampActivatable, so a live controller can be passed as the first
     * argument and also as the listener.
     */
    void init(LiveStampActivatable liveStampActivatable, OnLiveModeDeactivatedListener onLiveModeDeactivatedListener, ReadableCamera cameraInfo,
            Rect parentBounds);

    void setOverlayGestureListener(OnGestureListenerForCamera gestureListener);

    void setTimerSelectionView(View view);

    void setFlashSelectionView(View view);

    /**
     * LiveControllerImpl calls this before it stores the new mode in its model.
     */
    void activate(LiveMode mode);

    /**
     * LiveControllerImpl only forwards here when the user turns live mode off; it does not change
     * its own mode in that path.
     */
    void deactivate(boolean animated);

    void pauseChangeOrientation();

    void resumeChangeOrientation();

    /**
     * LiveControllerImpl uses the no-argument form to decide whether reset does anything and
     * whether the reset alert is shown.
     */
    boolean isDecorated();

    void blockStampPaused();

    /**
     * Called once per LiveMode to pick each popup button's icon and to count how many modes are
     * decorated.
     */
    boolean isDecorated(LiveMode mode);

    void combine(SafeBitmap bitmap, int targetOrientation, boolean stampPaused);

    void onPause();

    void onResume();

    void onDestroy();

    void onPageChanged(boolean isCameraPage);

    void resetAllDecoration();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void updateLiveFilterListViewScrollPosition();

    void setFocusedStampZOderForBHST(boolean focused);

}
