/*
 * Declares callbacks at the start and end of a transform; the start receives the touch count and a
 * flag for ignoring horizontal flip.
 */
package jp.quatenex.pick.android.camera.deco.listener;

public interface OnTransformListener {
	void onTransformStarted(boolean ignoreFlipHorizontal, int touchCount);
	void onTransformEnded();
}
