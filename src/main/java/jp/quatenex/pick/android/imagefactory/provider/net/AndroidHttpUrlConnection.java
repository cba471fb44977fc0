/*
 * Creates HttpURLConnection objects for a URL string, with connect and read timeouts and a
 * User-Agent header taken either from the caller or from a class-wide default. Changing that
 * default also turns off HTTP keep-alive through a system property on devices below Froyo.
 * Connections are returned unconnected, or null when building one fails.
 */
package jp.quatenex.pick.android.imagefactory.provider.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.quatenex.pick.android.util.DeviceUtils;

public class AndroidHttpUrlConnection {
    /**
     * Default agent used by the three-argument newInstance; setUserAgent replaces it.
     */
    private static String userAgent = "Android";

    public static void setUserAgent(String userAgent) {
        AndroidHttpUrlConnection.userAgent = userAgent;
        disableConnectionReuseIfNecessary();
    }

    public static HttpURLConnection newInstance(int connectTimeout, int readTimeout, String strUrl) {
        return newInstance(userAgent, connectTimeout, readTimeout, strUrl);
    }

    /**
     * Returns null when the string is not a valid URL or openConnection throws IOException, so
     * callers must check for null.
     */
    public static HttpURLConnection newInstance(String userAgent, int connectTimeout, int readTimeout, String strUrl) {
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            url = null;
        }

        if(null != url) {
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                connection = null;
            }

            if(connection != null) {
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                connection.setRequestProperty("User-Agent", userAgent);
            }
        }

        return connection;
    }
    
    private static void disableConnectionReuseIfNecessary() {
        // Keep-alive is turned off on devices older than Froyo
        if (!DeviceUtils.isFroyoOrHigher()) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
