/*
 * Stores and reads single String, int, long and boolean values in Android SharedPreferences. Every
 * accessor opens the named preference file with the mode from getMode, which is worked out once
 * and cached in a static field. The overloads without a name argument use TAG, "PreferencesUtils",
 * as the file name. Each setter writes one key and commits it before returning.
 */
package jp.quatenex.pick.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

	/**
	 * Doubles as the default preference file name for the overloads that take no name, so renaming
	 * it would hide values already saved under the old name.
	 */
	private static String TAG = "PreferencesUtils";
	
	private static int MODE_INVALID = -1;
	/**
	 * Holds the sentinel until the first getMode call replaces it with the computed flags.
	 */
	private static int mode = MODE_INVALID;
	
	/**
	 * Starts from MODE_PRIVATE and ORs in MODE_MULTI_PROCESS only when
	 * DeviceUtils.isHoneycombOrHigher returns true, so the stored result is never the -1 sentinel
	 * and later getMode calls skip this method.
	 */
	private static void ensureMode() {

		mode = Context.MODE_PRIVATE;
        
        if (true == DeviceUtils.isHoneycombOrHigher())
            mode |= Context.MODE_MULTI_PROCESS;
	}
	
	public static int getMode() {
		
		if (MODE_INVALID == mode) {
			ensureMode();
		}
		return mode;
	}

	// String
	public static String getValue(Context context, String key, String defValue) {
		return getValue(context, TAG, key, defValue);
	}
	
	public static String getValue(Context context, String name, String key, String defValue) {
		
		SharedPreferences preference = context.getSharedPreferences(name, getMode());
		// If the key was stored with another type, SharedPreferences throws ClassCastException
		// rather than returning defValue, so each key must always be written and read through the
		// same type's overloads.
		return preference.getString(key, defValue);
	}
	
	public static void setValue(Context context, String key, String value) {
		setValue(context, TAG, key, value);
	}
	
	public static void setValue(Context context, String name, String key, String value) {
		
		SharedPreferences preference = context.getSharedPreferences(name, getMode());

        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread instead of scheduling the write as
        // apply would; its boolean result is not checked here.
        editor.commit();
	}

	// int
	public static int getValue(Context context, String key, int defValue) {
		return getValue(context, TAG, key, defValue);
	}

	/**
	 * Java picks among these overloads by the static type of defValue, so getValue(ctx, "k", 0)
	 * reads an int while getValue(ctx, "k", 0L) reads a long from the same key.
	 */
	public static int getValue(Context context, String name, String key, int defValue) {
		
		SharedPreferences preference = context.getSharedPreferences(name, getMode());
		return preference.getInt(key, defValue);
	}
	
	public static void setValue(Context context, String key, int value) {
		setValue(context, TAG, key, value);
	}
	
	public static void setValue(Context context, String name, String key, int value) {
		
		SharedPreferences preference = context.getSharedPreferences(name, getMode());

        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(key, value);
        editor.commit();
	}

	// long
	public static long getValue(Context context, String key, long defValue) {
		return getValue(context, TAG, key, defValue);
	}

	public static long getValue(Context context, String name, String key, long defValue) {
		
		SharedPreferences preference = context.getSharedPreferences(name, getMode());
		return preference.getLong(key, defValue);
	}
	
	public static void setValue(Context context, String key, long value) {
		setValue(context, TAG, key, value);
	}
	
	public static void setValue(Context context, String name, String key, long value) {
		
		SharedPreferences preference = context.getSharedPreferences(name, getMode());

        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(key, value);
        editor.commit();
	}
	
	// boolean
	public static boolean getValue(Context context, String key, boolean defValue) {
		return getValue(context, TAG, key, defValue);
	}

	public static boolean getValue(Context context, String name, String key, boolean defValue) {
		
		SharedPreferences preference = context.getSharedPreferences(name, getMode());
		return preference.getBoolean(key, defValue);
	}
	
	public static void setValue(Context context, String key, boolean value) {
		setValue(context, TAG, key, value);
	}
	
	public static void setValue(Context context, String name, String key, boolean value) {
		
		SharedPreferences preference = context.getSharedPreferences(name, getMode());

        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, value);
        editor.commit();
	}
}
