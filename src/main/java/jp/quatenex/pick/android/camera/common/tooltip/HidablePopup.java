/*
 * Popup that can report whether it is visible and hide itself.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

public interface HidablePopup {
	public boolean isShowing();
	public void hide();
}
