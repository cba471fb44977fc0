/*
 * Callback that reports a zoom change with the new level and the largest allowed level.
 */
package jp.quatenex.pick.android.camera.shooting.model;

public interface OnZoomChangedListener {
    void onZoomChanged(int zoomLevel, int maxZoom);
}
