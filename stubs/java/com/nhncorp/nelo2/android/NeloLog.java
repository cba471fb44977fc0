package com.nhncorp.nelo2.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the Nelo2 crash and error reporting client. It keeps the settings given to init
 * and the custom fields, and writes each error with those fields to the Android log instead of
 * sending it to the collector (nothing is sent; flush has nothing to deliver).
 */
public class NeloLog {
    private static final String TAG = "NeloLog";
    private static final Map<String, String> customMessages = new LinkedHashMap<String, String>();
    private static String server;
    private static int port;
    private static String projectName;
    private static String projectVersion;
    private static boolean debug;

    public static synchronized void init(Context context, String reportServer, int reportPort, String appId, String version) {
        server = reportServer;
        port = reportPort;
        projectName = appId;
        projectVersion = version;
    }

    public static synchronized void isDebug(boolean enable) {
        debug = enable;
    }

    public static synchronized void putCustomMessage(String key, String value) {
        customMessages.put(key, value);
    }

    public static synchronized void removeCustomMessage(String key) {
        customMessages.remove(key);
    }

    public static synchronized void error(String errorCode, String message) {
        Log.e(TAG, String.format("[%s %s -> %s:%d] %s: %s %s", projectName, projectVersion, server, port, errorCode, message, customMessages));
    }

    public static synchronized void flush() {
        if (debug) {
            Log.d(TAG, "flush");
        }
    }
}
