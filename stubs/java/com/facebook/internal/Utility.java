// Stand-in for the Facebook Android SDK 3 (com.facebook.internal.Utility): debug logging.
package com.facebook.internal;

import android.util.Log;

public final class Utility {

    private Utility() {
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logd(String tag, Exception e) {
        Log.d(tag, e.getClass().getSimpleName() + ": " + e.getMessage());
    }
}
