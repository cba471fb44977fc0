/*
 * Separates fatal camera failures from non-fatal ones tagged with an int location.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

public interface CameraEventListener {
	void onFatalCameraException(Exception e);
	void onException(int where, Exception e);
}
