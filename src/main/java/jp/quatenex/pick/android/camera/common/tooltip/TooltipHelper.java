/*
 * Schedules the home-change tooltip over the home button, delayed by the flip_full_duration
 * integer resource. It does so only on a fresh start with no saved state, when the camera was not
 * launched from home and the home-changed flag is set.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ImageButton;

import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.camera.R;

public class TooltipHelper {
    public static void checkHomeBtnTooltip(Bundle savedInstanceState, final CameraParam cameraParam,
            final ImageButton changeHomeBtn,
            final TooltipController tooltipController, Resources resources, final TooltipType type) {
        if (savedInstanceState == null && !cameraParam.getCameraLaunchType().isLaunchedFromHome()
                && cameraParam.isHomeChangedFlag()) {
            changeHomeBtn.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The controller's own preference flag still decides whether the tooltip
                    // appears.
                    tooltipController.checkTooltip(type, changeHomeBtn);
                }
            }, resources.getInteger(R.integer.flip_full_duration));
        }
    }
}
