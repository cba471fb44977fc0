// Stand-in for the Facebook Android SDK's legacy API (com.facebook.android.Util): debug logging.
package com.facebook.android;

import android.util.Log;

public final class Util {

    private Util() {
    }

    public static void logd(String tag, String msg) {
        // Logs every call; the SDK's Util logs only when its ENABLE_LOG flag is set.
        Log.d(tag, msg);
    }
}
