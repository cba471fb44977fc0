// Stand-in for the Facebook Android SDK 3 (com.facebook): an access token with its expiry and
// permissions.
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AccessToken {

    /** A token given without expiry is treated as not expiring. */
    static final Date NEVER = new Date(Long.MAX_VALUE);

    final String token;

    final Date expires;

    final List<String> permissions;

    AccessToken(String token, Date expires, List<String> permissions) {
        this.token = token;
        this.expires = expires == null ? NEVER : expires;
        this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    /**
     * Makes a token from one obtained elsewhere. The refresh time and source are not kept.
     */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
            Object accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken, expirationTime, permissions);
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    boolean isInvalid() {
        return token == null || new Date().after(expires);
    }
}
