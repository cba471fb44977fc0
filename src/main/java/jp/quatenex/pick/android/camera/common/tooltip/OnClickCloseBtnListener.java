/*
 * Callback with one no-argument method for close-button click notifications.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

public interface OnClickCloseBtnListener {
	public void onClickCloseBtn();
}
