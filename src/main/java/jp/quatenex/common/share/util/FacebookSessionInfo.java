/*
 * Adapts the legacy Facebook object to SessionInfo, passing token and expiry reads and writes
 * straight through to it. The refresh token and clear do nothing, and the expiry checks are
 * computed from the wrapped object's values.
 */
package jp.quatenex.common.share.util;

import com.facebook.android.Facebook;

import jp.quatenex.android.commons.lang.StringUtils;

/**
 * SessionInfo implementation for facebook
 * 
 */
public class FacebookSessionInfo implements SessionInfo {

    Facebook facebook;

    public FacebookSessionInfo(Facebook facebook) {
        this.facebook = facebook;
    }

    @Override
    public String getAccessToken() {
        return facebook.getAccessToken();
    }

    @Override
    public long getAccessExpires() {
        return facebook.getAccessExpires();
    }

    @Override
    public void setAccessToken(String accessToken) {
        facebook.setAccessToken(accessToken);
    }

    @Override
    public void setAccessExpires(long accessExpires) {
        facebook.setAccessExpires(accessExpires);
    }

    @Override
    public void clear() {
        // empty
    }

    @Override
    public String getRefreshToken() {
        return null;
    }

    @Override
    public void setAccessExpiresIn(long accessExpiresIn) {
        // The expires-in value is handed over as a decimal string, because the Facebook setter
        // takes a string.
        facebook.setAccessExpiresIn(Long.toString(accessExpiresIn));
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
        // Expired only when there is a non-empty token and a non-zero expiry; for example, with
        // expiry 100000 and before 10000, it returns true from time 90000 on.
        return !StringUtils.isEmpty(getAccessToken()) && getAccessExpires() != 0
                && System.currentTimeMillis() >= (getAccessExpires() - before);
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        // empty
    }

}
