/*
 * Callback interface registered through ControllableCamera.setOnExposureChangedListener; it passes
 * no values.
 */
package jp.quatenex.pick.android.camera.shooting.model;

public interface OnExposureChangedListener {
    void onExposureChanged();
}
