/*
 * Holds OAuth2 session fields in memory only; SessionInfoStore saves and restores them. Expiry is
 * an absolute time in epoch milliseconds, and setAccessExpiresIn converts a relative number of
 * seconds into it.
 */
package jp.quatenex.common.share.util;

import java.util.Date;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.share.ShareLog;

/**
 * {@link SessionInfo}'s generic OAuth2 implementation
 * 
 */
public class GenericOAuth2SessionInfo implements SessionInfo {

    private static final LogObject LOG = ShareLog.LOG;

    String accessToken;
    long accessExpires;
    String refreshToken;

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public long getAccessExpires() {
        return accessExpires;
    }

    @Override
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void setAccessExpires(long accessExpires) {
        this.accessExpires = accessExpires;
    }
    
    @Override
    public void setAccessExpiresIn(long accessExpiresIn) {
        // Example: 3600 seconds becomes now + 3,600,000 ms.
        long expires = accessExpiresIn * 1000;
        long cur = System.currentTimeMillis();
        setAccessExpires(cur + expires);
    }

    @Override
    public boolean isSessionExpired() {
        return isSessionExpiredBefore(0);
    }
    
    /**
     * @param before 만료시간보다 얼마전에 세션이 만료되었는지 확인하기 위한 값 (ms). (너무 미묘한 시점이라 정확도가 떨어질까 예방하기 위해)
     */
    @Override
    public boolean isSessionExpiredBefore(long before) {
        boolean result = false;
        // Without a token the session never counts as expired, but a token with expiry 0 always
        // does.
        if (!StringUtils.isEmpty(getAccessToken())) {
            long cur = System.currentTimeMillis();

            if (AppConfig.isDebug()) {
                LOG.debug(String.format("cur : %s, getAccessExpires : %s", new Date(cur), new Date(getAccessExpires())));
            }

            // Example: with expiry 1,000,000 and before 60,000, this is true from 940,000 on.
            result = cur >= (getAccessExpires() - before);
        }
        return result;
    }

    @Override
    public void clear() {
        accessToken = null;
        accessExpires = 0;
        refreshToken = null;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
