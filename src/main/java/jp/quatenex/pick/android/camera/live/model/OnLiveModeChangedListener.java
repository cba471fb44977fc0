/*
 * Callback that receives the new live mode after it changes.
 */
package jp.quatenex.pick.android.camera.live.model;

public interface OnLiveModeChangedListener {

	void onLiveModeChanged(LiveMode liveMode);
}
