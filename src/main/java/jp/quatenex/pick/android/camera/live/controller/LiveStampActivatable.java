/*
 * Callbacks that switch to live stamp mode and refresh live buttons.
 */
package jp.quatenex.pick.android.camera.live.controller;

public interface LiveStampActivatable {

    void activateLiveStamp();

    void updateLiveButtonsByStatus();

}
