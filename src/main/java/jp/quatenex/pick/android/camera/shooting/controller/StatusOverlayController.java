/*
 * Drives the status overlay: refresh its content, and mark touch start and end.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

public interface StatusOverlayController {
    void refreshContent();

    void beginTouch();

    void endTouch();
}
