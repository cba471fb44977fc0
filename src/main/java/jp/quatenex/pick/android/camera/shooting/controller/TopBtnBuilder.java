/*
 * Defines the top row of camera buttons, which can rotate through Rotatable. Callers use the
 * interface to refresh the buttons and to update the touch-shot and mirror buttons. It also hands
 * out the switch, flash and timer buttons and the views used as tooltip anchors. MenuType links
 * each top menu entry to its own TopOnClickListener callback, so a click can be dispatched by type
 * without a switch statement.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.view.View;

import jp.quatenex.pick.android.camera.shooting.model.TouchShotType;
import jp.quatenex.pick.android.camera.shooting.view.TopOnClickListener;
import jp.quatenex.pick.android.common.widget.Rotatable;
import jp.quatenex.pick.android.common.widget.RotatableImageButton;

public interface TopBtnBuilder extends Rotatable {

    /**
     * Each constant overrides onClick to call exactly one listener method, so adding a menu entry
     * also means adding its callback.
     */
    public static enum MenuType {
        SWITCH_CAMERA {
            @Override
            void onClick(TopOnClickListener listener) {
                listener.onClickSwitchCameraBtn();
            }
        },
        FLASH {
            @Override
            void onClick(TopOnClickListener listener) {
                listener.onClickFlashBtn();
            }
        },
        TIMER {
            @Override
            void onClick(TopOnClickListener listener) {
                listener.onClickTimerBtn();
            }

        },
        TOUCH_SHOT {
            @Override
            void onClick(TopOnClickListener listener) {
                listener.onClickTouchBtn();
            }
        },
        MIRROR {
            @Override
            void onClick(TopOnClickListener listener) {
                listener.onClickMirrorBtn();
            }
        },
        MUTE {
            @Override
            void onClick(TopOnClickListener listener) {
                listener.onClickMuteBtn();
            }
        },
        INCLINOMETER {
            @Override
            void onClick(TopOnClickListener listener) {
                listener.onClickInclinometerModeBtn();
            }
        },
        GRID {
            @Override
            void onClick(TopOnClickListener listener) {
                listener.onClickGridBtn();
            }
        };

        /**
         * Package-private, so only code in this package can dispatch by menu type.
         */
        abstract void onClick(TopOnClickListener listener);
    }

    void refresh();

    void updateBtns();

    RotatableImageButton getSwitchBtn();

    RotatableImageButton getFlashBtn();

    RotatableImageButton getTimerBtn();

    void updateTouchShotBtn(TouchShotType touchShotType);

    void updateMirrorBtn();

    View getTouchBtnTooltipPosition();

    View getMirrorBtnTooltipPosition();

}
