/*
 * Extends the edit request with the user hash, device type, a notification channel code and a Y/N
 * summary taken from the flags at construction time.
 */
package jp.quatenex.pick.android.model.domain.push;

import java.io.Serializable;

@SuppressWarnings("synthetic-access")
/**
 * 사용자 수정에 의한 PUSH 설정 값 입력.
 */
public class PushSettingWrite extends PushSettingEdit implements Serializable {
	private static final long serialVersionUID = 732893098347637684L;

	private static final String NOTIFICATION_CODE = "gcm";
	private static final String DEVICE_TYPE = "android";
	private static final String NOTIFICATION_Y = "Y";
	private static final String NOTIFICATION_N = "N";

	public String userHash;
	public String deviceType = DEVICE_TYPE;
	public String notificationTypeAsCode = NOTIFICATION_CODE;
	public String notificationYn;

	/**
	 * notificationYn is computed once here, so later changes to pushSetting's flags do not update
	 * it.
	 */
	public PushSettingWrite(String userHash, String deviceToken, PushSettingItem pushSetting) {
		super(deviceToken, pushSetting);
		// A null pushSetting counts as all off; an item with only follow true gives Y, while an
		// all-false item or null gives N.
		boolean pushAll = pushSetting == null ? false : pushSetting.isEnable();
		this.notificationYn = pushAll ? NOTIFICATION_Y : NOTIFICATION_N;
		this.userHash = userHash;
	}

}
