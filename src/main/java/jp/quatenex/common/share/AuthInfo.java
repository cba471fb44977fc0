/*
 * Holds the app credentials and the callback and redirect URLs for each social service in static
 * fields, so every caller in the process shares one configuration. The init methods write a
 * service's values and the matching getters read them back. Nothing is validated, so any value
 * that was never set reads back as null. AuthManager reads the Facebook id and request code in its
 * constructor, and the Weibo and Renren values in its init steps, so the matching init calls must
 * come before those.
 */
package jp.quatenex.common.share;

public class AuthInfo {

    private static String facebook_app_id;

    private static String twitter_consumer_key;
    private static String twitter_consumer_secret;
    private static String twitter_callback_url;
    private static String twitter_redirect_url;

    private static String weibo_consumer_key;
    private static String weibo_consumer_secret;
    private static String weibo_redirect_url;

    private static String tumblr_app_key;
    private static String tumblr_app_secret_key;

    private static String flickr_app_key;
    private static String flickr_app_secret_key;

    private static String renren_app_id;
    private static String renren_app_key;
    private static String renren_secret_key;

    public static String getFacebookAppId() {
        return facebook_app_id;
    }

    public static String getTwitterConsumerKey() {
        return twitter_consumer_key;
    }

    public static String getTwitterConsumerSecret() {
        return twitter_consumer_secret;
    }

    public static String getTwitterCallbackUrl() {
        return twitter_callback_url;
    }

    public static String getTwitterRedirectUrl() {
        return twitter_redirect_url;
    }

    public static String getWeiboConsumerKey() {
        return weibo_consumer_key;
    }

    public static String getWeiboConsumerSecret() {
        return weibo_consumer_secret;
    }

    public static String getWeiboRedirectUrl() {
        return weibo_redirect_url;
    }

    public static String getRenrenAppId() {
        return renren_app_id;
    }

    public static String getRenrenAppKey() {
        return renren_app_key;
    }

    public static String getRenrenSecretKey() {
        return renren_secret_key;
    }

    public static String getFlickrAppkey() {
        return flickr_app_key;
    }

    public static String getFlickrAppSecret() {
        return flickr_app_secret_key;
    }

    public static String getTumblrAppkey() {
        return tumblr_app_key;
    }

    public static String getTumblrAppSecret() {
        return tumblr_app_secret_key;
    }

    /**
     * Request code handed to the Facebook session helper; it stays 0 unless the two-argument
     * initFaceBook sets it.
     */
    private static final int DEFAULT_FACEBOOK_ACTIVITY_REQUEST_CODE = 0;
    private static int facebook_activity_request_code = DEFAULT_FACEBOOK_ACTIVITY_REQUEST_CODE;

    public static int getFacebookActivityRequestCode() {
        return facebook_activity_request_code;
    }

    /**
     * Sets only the app id; the request code keeps the value it already had, which is 0 if it was
     * never set.
     */
    public static void initFaceBook(String appId) {
        AuthInfo.facebook_app_id = appId;
    }

    /**
     * AuthManager passes the request code to the Facebook session helper when it builds that
     * helper, so this must run before AuthManager is constructed for the code to take effect.
     */
    public static void initFaceBook(String appId, int activityRequestCode) {
        AuthInfo.facebook_app_id = appId;
        AuthInfo.facebook_activity_request_code = activityRequestCode;
    }

    /**
     * Overwrites all four Twitter values together; passing null for any one of them clears it.
     */
    public static void initTwitter(String consumerKey, String consumerSecret, String callbackUrl,
            String redirectUrl) {

        twitter_callback_url = callbackUrl;
        twitter_consumer_key = consumerKey;
        twitter_consumer_secret = consumerSecret;
        twitter_redirect_url = redirectUrl;
    }

    public static void initWeibo(String consumerKey, String consumerSecret, String redirectUrl) {

        weibo_consumer_key = consumerKey;
        weibo_consumer_secret = consumerSecret;
        weibo_redirect_url = redirectUrl;
    }

    /**
     * The argument order here is id, key, secret, while AuthManager builds the Renren client with
     * key, secret, id.
     */
    public static void initRenren(String appId, String appKey, String secretKey) {
        renren_app_key = appKey;
        renren_app_id = appId;
        renren_secret_key = secretKey;
    }

    public static void initFlickr(String appKey, String appSecret) {
        flickr_app_key = appKey;
        flickr_app_secret_key = appSecret;
    }

    public static void initTumblr(String appKey, String appSecret) {
        tumblr_app_key = appKey;
        tumblr_app_secret_key = appSecret;
    }

}
