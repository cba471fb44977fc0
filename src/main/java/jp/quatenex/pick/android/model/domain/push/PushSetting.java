/*
 * Holds the server's push state string plus per-category flags and a sound. After processing,
 * every category is forced off when the server reports push as disabled. The three state checks
 * compare push case-insensitively against fixed codes, so a null or unknown value makes all three
 * return false.
 */
package jp.quatenex.pick.android.model.domain.push;

import java.io.Serializable;

import jp.quatenex.pick.android.model.able.PostProcessable;

/**
 * PUSH 설정 class.
 */
public class PushSetting implements Serializable, PostProcessable {
	private static final long serialVersionUID = -7450696791430480967L;
	
	public String push;

	// Push 수신 ON / OFF
	private static final String NONE = "no_registration";
	private static final String ENABLE = "push_on";
	private static final String DISABLE = "push_off";

	public PushSettingItem pushSetting;
	public String sound; // 사운드

	public boolean isEnable() {
		return ENABLE.equalsIgnoreCase(push);
	}

	public boolean isDisable() {
		return (DISABLE.equalsIgnoreCase(push));
	}

	public boolean isNone() {
		return NONE.equalsIgnoreCase(push);
	}

	@Override
	public void onPostExecute() {
		// Only the disabled state is acted on; enabled, unregistered or unknown states keep
		// pushSetting exactly as received.
		if (isDisable()) {
			// 서버가 PUSH OFF 상태일 경우, 클라이언트가 OFF 를 변경해야함.
			pushSetting = new PushSettingItem(false);
		}
	}
}
