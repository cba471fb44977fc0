/*
 * Reports whether any mobile, Wi-Fi or WiMAX network is connected or connecting, and shows an
 * error toast when none is. setContext must be called first, because the check fetches
 * ConnectivityManager from that static context. showErrorToastIfNetworkNotAvailable wraps the
 * check so callers can stop on a false result.
 */
package jp.quatenex.pick.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;

public class NetworkUtils {

    /**
     * Other types, such as Bluetooth or Ethernet, never count as available.
     */
    private static boolean isSupportedConnectionType(int connectionType) {
        switch (connectionType) {
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_WIFI:
        case ConnectivityManager.TYPE_WIMAX:
            return true;
        default:
            return false;
        }
    }

    private static boolean isNetworkAvailable(NetworkInfo info) {
        // Connecting counts too, so a link that is still being set up passes the check.
        return isSupportedConnectionType(info.getType()) && info.isConnectedOrConnecting();
    }

    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static boolean isNetworkAvaliable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] list = cm.getAllNetworkInfo();
        boolean result = false;
        // A null array is treated as having no network.
        if (list != null) {
            for (NetworkInfo info : list) {
                // Stops at the first usable network, so the order of the list does not change the
                // result.
                if (NetworkUtils.isNetworkAvailable(info)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static boolean showErrorToastIfNetworkNotAvailable() {
        if (!isNetworkAvaliable()) {
            CustomToastHelper.show(R.string.exception_network);
            // false means offline, and the toast has already been shown.
            return false;
        }
        return true;
    }

}
