/*
 * Static helpers for connectivity checks and the default WebView user agent. isNetworkAvailable
 * scans every network the ConnectivityManager reports. It returns true at the first mobile, Wi-Fi
 * or WiMAX network that is connected or connecting.
 */
package jp.quatenex.common.share.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

/**
 * Network 관련 유틸
 * 
 */
public class NetworkUtils {
    /**
     * Any other connection type counts as unavailable, even when it is connected.
     */
    private static boolean isSupportedConnectionType(int type) {
        switch (type) {
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_WIFI:
        case ConnectivityManager.TYPE_WIMAX:
            return true;
        default:
            return false;
        }
    }

    private static boolean isNetworkAvailable(NetworkInfo networkInfo) {
        return isSupportedConnectionType(networkInfo.getType()) && networkInfo.isConnectedOrConnecting();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
            if (isNetworkAvailable(networkInfo)) {
                return true;
            }
        }

        return false;
    }

    /**
     * UserAgent 값을 가져온다.
     * 
     * @param context
     * @return userAgent String
     */
    public static String getUserAgent(Context context) {
        // A throwaway WebView is created just to read its settings, so this must be called where a
        // WebView may be constructed.
        WebView webview = new WebView(context);
        return webview.getSettings().getUserAgentString();
    }
}
