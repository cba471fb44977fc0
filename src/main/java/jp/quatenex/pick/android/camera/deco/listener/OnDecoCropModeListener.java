/*
 * Declares paired callbacks for entering and leaving crop mode, each receiving a started flag.
 */
package jp.quatenex.pick.android.camera.deco.listener;

public interface OnDecoCropModeListener {
	void onEnterDecoCropMode(boolean started);
	void onLeaveDecoCropMode(boolean started);
}
