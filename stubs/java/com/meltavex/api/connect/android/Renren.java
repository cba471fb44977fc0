// Stand-in for the Renren SDK (here com.meltavex.api.connect.android.Renren): holds the app's
// key, secret and id. There is no Renren sign-in service here, so authorize and token extension
// report an auth error.
package com.meltavex.api.connect.android;

import android.app.Activity;
import android.content.Context;

import com.meltavex.api.connect.android.exception.RenrenAuthError;
import com.meltavex.api.connect.android.view.RenrenAuthListener;

public class Renren {

    private final String apiKey;

    private final String secret;

    private final String appId;

    public Renren(String apiKey, String secret, String appId, Context context) {
        this.apiKey = apiKey;
        this.secret = secret;
        this.appId = appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecret() {
        return secret;
    }

    public String getAppId() {
        return appId;
    }

    public void authorize(Activity activity, RenrenAuthListener listener) {
        listener.onRenrenAuthError(new RenrenAuthError("service_unavailable", "The Renren sign-in service is not available."));
    }

    public void extendAccessToken(String refreshToken, RenrenAuthListener listener) {
        listener.onRenrenAuthError(new RenrenAuthError("service_unavailable", "The Renren sign-in service is not available."));
    }

    public String logout(Context context) {
        return "true";
    }
}
