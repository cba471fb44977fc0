package jp.quatenex.pick.android.camera.shooting.controller;

import android.content.Context;

import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.shooting.view.OverlayControlView;

/**
 * 
 * overlays(=deco, effect, filter) 표시,숨기기와 관련된 정보를 가지고 있으며, Frame과 View의 Mapping을 초기화하는 기능을 갖는다.
 * 
 */
public interface CameraOverlayController extends OverlayControlView {
    /**
     * 초기화한다.
     * 
     * @param context
     * @param cameraController
     */
    void init(ViewFindableById viewFindable, Context context, CameraController cameraController,
            StatusOverlayController statusOverlayController, NStatModeAware nStatModeAware);

    /**
     * Re-applies overlay display state after init has run.
     */
    void refresh();

}
