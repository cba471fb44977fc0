/*
 * Wraps PushAPI calls to the app server so that none of them throws: each method builds a fresh
 * PushAPI, logs any exception and returns a default of false or null. register sends the current
 * user hash along with the registration id and settings, while unregister, getPushSetting and
 * isValid work from the id alone.
 */
package jp.quatenex.pick.android.push;

import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.api.PushAPI;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.model.domain.push.PushApiResult;
import jp.quatenex.pick.android.model.domain.push.PushSetting;
import jp.quatenex.pick.android.model.domain.push.PushSettingItem;

public class AppServer {

	private static final LogObject LOG = new LogObject("c2dm");

	/**
	 * C2DM 등록 완료 후, 등록 아이디와 푸시 설정값을 등록한다.
	 */
	public boolean register(String registrationId, PushSettingItem pushSettingItem) {
		boolean result = false;

		try {
			String userHash = UserProfileHelper.getUserHash();
			PushAPI pushAPI = new PushAPI();
			// The user hash is read on every call, so the id is registered against whatever hash
			// is current at that moment.
			PushApiResult registerResult = pushAPI.registerPush(userHash, registrationId, pushSettingItem);
			// A null result counts as a failure, the same as isSuccess() returning false.
			if (registerResult != null && registerResult.isSuccess()) {
				result = true;
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * C2DM 등록 해제후, 등록 아이디를 푸시 삭제한다. 
	 */
	public boolean unregister(String registrationId, boolean isHahsed) {
		boolean result = false;

		try {
			PushAPI pushAPI = new PushAPI();
			PushApiResult unregisterResult = pushAPI.unregisterPush(registrationId, isHahsed);
			if (unregisterResult != null && unregisterResult.isSuccess()) {
				result = true;
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return result;
	}

	/**
	 *  푸시 상태를 서버로 부터 가져온다.
	 */
	public PushSetting getPushSetting(String registrationId) {
		// Stays null on any exception, which requestPushSetting in C2DMFacade handles by starting
		// the service without changing local settings.
		PushSetting result = null;

		try {
			PushAPI api = new PushAPI();
			result = api.getPushSetting(registrationId);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * 현재 등록 아이디의 유효성을 체크한다. 
	 */
	public boolean isValid(String registrationId) {
		boolean result = false;

		try {
			PushAPI api = new PushAPI();
			result = api.isValid(registrationId);
		} catch (NetworkException e) {
			LOG.error(e.getMessage(), e);
			result = true;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			result = false;
		}

		return result;
	}
}
