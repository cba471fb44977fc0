package jp.quatenex.pick.android.imagefactory.provider.net;

/**
 * The image provider's HttpClient: the User-Agent set once for the provider, with the timeouts of
 * each loader.
 */
public class AndroidHttpClient extends jp.quatenex.common.android.image.AndroidHttpClient {

    /**
     * Read when a client is made, so setUserAgent affects only clients made afterwards.
     */
    private static String userAgent = "Android";

    private AndroidHttpClient(String userAgent, int connectTimeout, int readTimeout) {
        super(userAgent, connectTimeout, readTimeout);
    }

    public static void setUserAgent(String userAgent) {
        AndroidHttpClient.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(int connectTimeout, int readTimeout) {
        // Each call makes a new client.
        return new AndroidHttpClient(userAgent, connectTimeout, readTimeout);
    }
}
