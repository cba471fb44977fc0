/*
 * Builds the controllers for live mode and decoration. Each method returns a full implementation
 * when MemoryStrategy.strategy.isLiveModeAvailable() is true and a null implementation otherwise.
 * Both methods read the same flag, so a caller that builds both gets matching kinds as long as the
 * flag does not change between the calls.
 */
package jp.quatenex.pick.android.camera.live.controller;

import android.app.Activity;

import com.nhn.android.common.image.filter.LiveFilterLib;

import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.helper.newmark.StampShopNewMarkUpdater;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.live.model.LiveModel;
import jp.quatenex.pick.android.camera.shooting.controller.CameraLayoutComposer;
import jp.quatenex.pick.android.camera.shooting.model.CameraResource;
import jp.quatenex.pick.android.camera.shooting.view.CameraControlView;

public class ControllerFactory {

    /**
     * The DecoController argument is handed to LiveControllerImpl, which forwards activation,
     * orientation, state and back presses to it. When live mode is unavailable, only
     * viewFindableById reaches the null variant and every other argument is ignored.
     */
    public static LiveController getNewLiveController(ViewFindableById viewFindableById, CameraControlView cameraControlView,
            CameraLayoutComposer composer, DecoController decoController, CameraResource cameraResource, Activity owner, LiveModel liveModel,
            NStatModeAware nStatModeAware) {
        if (MemoryStrategy.strategy.isLiveModeAvailable()) {
            return new LiveControllerImpl(viewFindableById, cameraControlView, composer, decoController, cameraResource, owner, liveModel,
                    nStatModeAware);
        } else {
            return new NullLiveControllerImpl(viewFindableById);
        }
    }

    /**
     * The null variant takes no arguments, so the callback, updater and model passed here are used
     * only when live mode is available.
     */
    public static DecoController getNewDecoController(Activity owner, ViewFindableById viewFindableById, StampShopNewMarkUpdater newMarkUpdater,
            LiveModel liveModel, CameraLayoutComposer composer, LiveFilterLib.ReadyPutCallback readyPutCallback, NStatModeAware nStatModeAware) {
        if (MemoryStrategy.strategy.isLiveModeAvailable()) {
            return new DecoControllerImpl(owner, viewFindableById, newMarkUpdater, liveModel, composer, readyPutCallback, nStatModeAware);
        } else {
            return new NullDecoControllerImpl();
        }
    }


}
