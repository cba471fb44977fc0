// Stand-in for the Weibo SDK (com.weibo.net.Weibo): holds the app's consumer key, secret and
// redirect URL. There is no Weibo sign-in service here, so authorize reports a DialogError.
package com.weibo.net;

import android.app.Activity;

public class Weibo {

    private static Weibo instance;

    private String appKey;

    private String appSecret;

    private String redirectUrl;

    public static synchronized Weibo getInstance() {
        if (instance == null) {
            instance = new Weibo();
        }
        return instance;
    }

    public void setupConsumerConfig(String consumerKey, String consumerSecret) {
        this.appKey = consumerKey;
        this.appSecret = consumerSecret;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void authorize(Activity activity, WeiboDialogListener listener) {
        // onError runs before authorize returns, unlike the SDK's sign-in dialog.
        listener.onError(new DialogError("The Weibo sign-in service is not available.", -1, redirectUrl));
    }
}
