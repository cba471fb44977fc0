/*
 * Declares callbacks for a general state change and for a change in a detail layout's visibility.
 */
package jp.quatenex.pick.android.camera.deco.listener;

public interface OnStateChangedListener {
	void onStateChanged();
	void onChangedDetailLayoutVisibility(boolean visible);
}
