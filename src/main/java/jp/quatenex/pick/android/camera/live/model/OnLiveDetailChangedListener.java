/*
 * Callback fired after the live filter type or the detail flag changes.
 */
package jp.quatenex.pick.android.camera.live.model;

public interface OnLiveDetailChangedListener {

    void onLiveDetailChanged();
}
