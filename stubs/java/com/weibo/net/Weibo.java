package com.weibo.net;

import android.content.Context;

/**
 * Stands in for the Weibo SDK's client (sign-in to Weibo). Weibo's sign-in service can't be
 * reached from here, so authorize reports a WeiboException to the listener, as the SDK does when
 * the service fails.
 */
public class Weibo {
    private static Weibo instance;
    private String consumerKey;
    private String consumerSecret;
    private String redirectUrl;

    public static synchronized Weibo getInstance() {
        if (instance == null) {
            instance = new Weibo();
        }
        return instance;
    }

    public void setupConsumerConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void authorize(Context context, WeiboDialogListener listener) {
        listener.onWeiboException(new WeiboException("Weibo sign-in is not available (consumer " + consumerKey + ", redirect " + redirectUrl + ")"));
    }
}
