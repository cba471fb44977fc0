// Stand-in for the Facebook Android SDK's legacy API (com.facebook.android.Facebook): holds an
// access token and its expiry and sends Graph API requests. There is no Facebook service here, so
// requests and token extension fail with an IOException / a ServiceListener error.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Holds the token and its expiry in memory only. Unlike the SDK, shouldExtendAccessToken is true
 * for every valid session, with no check of how long ago the token was last refreshed. Logout only
 * drops the token and makes no server call.
 */
public class Facebook {

    private final String appId;

    private String accessToken;

    private long accessExpires;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("You must specify your application ID when instantiating a Facebook object.");
        }
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public void setAccessExpires(long timeInMsecs) {
        this.accessExpires = timeInMsecs;
    }

    /**
     * @param expiresInSecsFromNow seconds from now as a decimal string; "0" means it never expires.
     */
    public void setAccessExpiresIn(String expiresInSecsFromNow) {
        if (expiresInSecsFromNow != null) {
            long expires = Long.parseLong(expiresInSecsFromNow);
            setAccessExpires(expires == 0 ? 0 : System.currentTimeMillis() + expires * 1000L);
        }
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public boolean shouldExtendAccessToken() {
        return isSessionValid();
    }

    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
        return !shouldExtendAccessToken() || extendAccessToken(context, serviceListener);
    }

    public boolean extendAccessToken(Context context, ServiceListener serviceListener) {
        serviceListener.onError(new Error("The Facebook service is not available."));
        return false;
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        setAccessToken(null);
        setAccessExpires(0);
        return "true";
    }

    public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
        throw new IOException("The Facebook Graph API is not reachable: " + httpMethod + " " + graphPath);
    }
}
