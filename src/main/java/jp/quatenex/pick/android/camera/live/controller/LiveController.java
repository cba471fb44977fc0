/*
 * Is the interface the camera screen uses to run the live button and its mode popup. It also
 * extends the stamp and filter activation callbacks and the deactivation listener, so a single
 * object can serve as each of these.
 */
package jp.quatenex.pick.android.camera.live.controller;

import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;
import jp.quatenex.pick.android.common.attribute.BackPressable;
import jp.quatenex.pick.android.common.attribute.StateRestorable;

public interface LiveController extends OrientationHelper.OnOrientationChangedListener, LiveStampActivatable, LiveFilterActivatable,
        DecoController.OnLiveModeDeactivatedListener, StateRestorable, BackPressable {

    void onPageChanged(boolean isCameraPage);

    void setEnabled(boolean enabled);

    void resetIfReserved();

    void hideLiveSelectionView();

    void deactivateLiveMode(boolean animated);

    void deactivateLiveModeIfLiveMode();

    void showResetAlertAndRunRunnableIfOk(Runnable runnableIfResetOk);

}
