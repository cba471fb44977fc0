/*
 * Bundles a device token with per-category push flags to send a user's edited push settings; sound
 * always starts as "default".
 */
package jp.quatenex.pick.android.model.domain.push;

import java.io.Serializable;

@SuppressWarnings("synthetic-access")
/**
 * 사용자 수정에 의한 PUSH 설정 값 입력.
 */
public class PushSettingEdit implements Serializable {
	private static final long serialVersionUID = -4698263508399282923L;

	private static final String DEFAULT_SOUND = "default";
	
	public String sound = DEFAULT_SOUND; // 사운드
	public String deviceToken;
	
	public PushSettingItem pushSetting;

	/**
	 * Both arguments are stored as given; null is not rejected.
	 */
	public PushSettingEdit(String deviceToken, PushSettingItem pushSetting) {
		this.deviceToken = deviceToken;
		this.pushSetting = pushSetting;
	}

}
