/*
 * Exposes the active session of a FacebookSessionHelper as a read-only SessionInfo: token and
 * expiry come from whatever session is active. Every setter and clear is a no-op, so
 * SessionInfoStore.restore has no effect on the session.
 */
package jp.quatenex.common.share.util;

import jp.quatenex.android.commons.lang.StringUtils;

public class FacebookSessionInfoV3 implements SessionInfo {

	private FacebookSessionHelper facebookSessionHelper;

	public FacebookSessionInfoV3(FacebookSessionHelper facebookSessionHelper) {
		this.facebookSessionHelper = facebookSessionHelper;
	}

	@Override
	public String getAccessToken() {
		return facebookSessionHelper.getAccessToken();
	}

	@Override
	public long getAccessExpires() {
		return facebookSessionHelper.getAccessExpires();
	}

	@Override
	public boolean isSessionExpired() {
		return isSessionExpiredBefore(0);
	}

	/**
	 * @param before
	 *            만료시간보다 얼마전에 세션이 만료되었는지 확인하기 위한 값 (ms). (너무 미묘한 시점이라 정확도가 떨어질까
	 *            예방하기 위해)
	 */
	@Override
	public boolean isSessionExpiredBefore(long before) {
		// With no active session the helper reports expiry 0, and the non-zero check alone makes
		// this false.
		return !StringUtils.isEmpty(getAccessToken()) && getAccessExpires() != 0
				&& System.currentTimeMillis() >= (getAccessExpires() - before);
	}

	@Override
	public String getRefreshToken() {
		return null;
	}

	@Override
	public void setAccessToken(String accessToken) {

	}

	@Override
	public void setAccessExpires(long accessExpires) {
		// empty
	}

	@Override
	public void setRefreshToken(String refreshToken) {
		// facebook has no info
	}

	@Override
	public void setAccessExpiresIn(long accessExpiresIn) {
		// empty
	}

	@Override
	public void clear() {
		// empty
	}

}
