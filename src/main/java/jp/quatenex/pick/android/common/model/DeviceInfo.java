/*
 * Keeps one per-install identifier in the "deviceInfo" shared preferences, opened in multi-process
 * mode. setContext must run before getUUID or setUUID, because both read the static context.
 * getUUID creates a random UUID on first use and stores it through setUUID, so later calls return
 * the same value.
 */
package jp.quatenex.pick.android.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import jp.quatenex.android.commons.lang.StringUtils;

public class DeviceInfo {

    /**
     * Throwing keeps the class a holder of static members only, even when reached through
     * reflection.
     */
    private DeviceInfo() {
        throw new AssertionError("This is a util class. You can not create an class instance.");
    }

    public static final String PREFS_DEVICE_INFO = "deviceInfo";
    public static final String PREF_UUID_VALUE = "uuidValue";

    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        return context.getSharedPreferences(PREFS_DEVICE_INFO, Context.MODE_MULTI_PROCESS).edit();
    }

    private static Context context;

    public static void setContext(Context ctx){
        context = ctx;
    }

    public static String getUUID() {
        String uuid = context.getSharedPreferences(PREFS_DEVICE_INFO, Context.MODE_MULTI_PROCESS).getString(PREF_UUID_VALUE, "");
        // Blank covers both the "" default for a missing key and a stored whitespace-only value;
        // either one triggers a new UUID.
        if (StringUtils.isBlank(uuid)){
            uuid = UUID.randomUUID().toString();
            setUUID(uuid);
        }
        return uuid;
    }

    public static void setUUID(String uuid){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_DEVICE_INFO, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(PREF_UUID_VALUE, uuid);
        // commit writes synchronously, so the new value is stored before getUUID returns it.
        editor.commit();
    }
}
