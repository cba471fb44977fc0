/*
 * Zoom operations: read the current and preserved minimum scale, and jump to a scale.
 */
package jp.quatenex.pick.android.camera.deco.screenscale;

public interface ScreenZoomable {
    float getPreservedMinScale();

    float getScale();

    void zoomImmediately(float targetScale);

    boolean getPreservedMinScaleAppliedFlag();
}
