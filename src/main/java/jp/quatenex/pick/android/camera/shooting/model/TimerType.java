/*
 * Self-timer choices. Each pairs a delay in seconds with a button drawable, a list drawable, the
 * view id of its selector button, and a code string.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import jp.quatenex.pick.camera.R;

public enum TimerType {

	SEC_OFF(0, R.drawable.camera_selector_timer_btn_off, R.drawable.camera_selector_timer_list_off, R.id.timer_off_btn, "timeroffbutton"),
	SEC_2(2, R.drawable.camera_selector_timer_btn_02s, R.drawable.camera_selector_timer_list_02s, R.id.timer_02s_btn, "2button"),
	SEC_5(5, R.drawable.camera_selector_timer_btn_05s, R.drawable.camera_selector_timer_list_05s, R.id.timer_05s_btn, "5button"),
	SEC_10(10, R.drawable.camera_selector_timer_btn_10s, R.drawable.camera_selector_timer_list_10s, R.id.timer_10s_btn, "10button"),
	SEC_30(30, R.drawable.camera_selector_timer_btn_30s, R.drawable.camera_selector_timer_list_30s, R.id.timer_30s_btn, "30button");

	/**
	 * Delay before the shot in seconds, where 0 means the timer is off, as with SEC_OFF.
	 */
	public final int second;
	public final int btnDrawable;
	public final int listDrawable;
	/**
	 * A view id from R.id, unlike the two drawable ids above it.
	 */
	public final int btnResId;
	public final String nstatItemCode;

	TimerType(int second, int btnDrawable, int listDrawable, int btnResId, String nstatItemCode) {
		this.second = second;
		this.btnDrawable = btnDrawable;
		this.listDrawable = listDrawable;
		this.btnResId = btnResId;
		this.nstatItemCode = nstatItemCode;
	}

}
