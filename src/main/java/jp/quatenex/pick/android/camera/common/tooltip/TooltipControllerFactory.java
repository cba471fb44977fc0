/*
 * Chooses the controller once, at creation, from the current orientation. A controller made in
 * portrait stays a TooltipControllerImpl even if the device turns later.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

import android.content.Context;
import android.view.View;

import jp.quatenex.pick.android.camera.shooting.model.OrientationType;

public class TooltipControllerFactory {

    public static TooltipController getNewTooltipController(Context context, View mainView) {
        // tooltips are disabled in landscape orientation
        if (OrientationType.getType().isLandscape()) {
            return new NullTooltipControllerImpl();
        } else {
            return new TooltipControllerImpl(context, mainView);
        }
    }
}
