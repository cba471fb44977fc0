/*
 * Lets callers switch the live mode to filter through one method.
 */
package jp.quatenex.pick.android.camera.live.controller;

public interface LiveFilterActivatable {

    void activateLiveFilter();

}
