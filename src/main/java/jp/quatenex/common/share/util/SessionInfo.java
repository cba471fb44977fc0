package jp.quatenex.common.share.util;

/**
 * Session 에 필요한 정보 처리(세션 정보 설정, 만료 체크, 초기화, 소실)에 관한 interface
 * 일반적인 OAuth 형태에 맞춰졌다.
 */
public interface SessionInfo {
    void setAccessToken(String accessToken);

    String getAccessToken();

    /**
     * Absolute expiry time in ms since the epoch.
     */
    void setAccessExpires(long accessExpires);
    
    /**
     * Lifetime counted from now. GenericOAuth2SessionInfo reads it as seconds.
     */
    void setAccessExpiresIn(long accessExpiresIn);

    /**
     * 0 means no expiry is set.
     */
    long getAccessExpires();

    void setRefreshToken(String refreshToken);

    String getRefreshToken();

    /**
     * 
     * @return 세션이 만료되었는지 여부
     */
    boolean isSessionExpired();
    
    /**
     * @return before 만료시간보다 얼마전에 세션이 만료되었는지 여부 (예: 만료 10분전에 발생한 시도인지?)
     */
    boolean isSessionExpiredBefore(long before);

    /**
     * 세션 정보를 초기화 한다.
     */
    void clear();
}
