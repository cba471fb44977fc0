/*
 * LiveController with no live features: its constructor hides and disables the live button, and
 * every other method does nothing or answers false. The one exception is the reset prompt, which
 * runs its action at once.
 */
package jp.quatenex.pick.android.camera.live.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.common.widget.RotatableImageButton;
import jp.quatenex.pick.camera.R;

public class NullLiveControllerImpl implements LiveController {
    public NullLiveControllerImpl(ViewFindableById viewFindableById) {
        // The cast requires live_btn to be a RotatableImageButton; it is hidden and disabled so
        // the user cannot open live mode.
        ImageButton liveBtn = (RotatableImageButton)viewFindableById.findViewById(R.id.live_btn);
        liveBtn.setVisibility(View.GONE);
        liveBtn.setEnabled(false);
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    public boolean onBackPressed() {
        // False leaves the back press for the caller.
        return false;
    }

    @Override
    public void deactivateLiveModeIfLiveMode() {
    }

    @Override
    public void deactivateLiveMode(boolean byAnim) {
    }

    @Override
    public void onPageChanged(boolean cameraPage) {
    }

    @Override
    public void resetIfReserved() {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void showResetAlertAndRunRunnableIfOk(Runnable okRunnable) {
        // No alert is shown; the runnable runs at once on the caller's thread, as if the user had
        // confirmed.
        okRunnable.run();
    }

    @Override
    public void hideLiveSelectionView() {
    }

    @Override
    public void onDeactivated() {
    }

    @Override
    public void activateLiveFilter() {

    }

    @Override
    public void activateLiveStamp() {
    }

    @Override
    public void updateLiveButtonsByStatus() {

    }

    @Override
    public void onOrientationChanged(int orientationDegree) {

    }

}
