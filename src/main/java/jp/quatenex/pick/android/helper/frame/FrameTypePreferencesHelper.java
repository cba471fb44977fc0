/*
 * Stores per-key boolean display choices in the private SharedPreferences file
 * "preferenceSettings", using a Context kept in a static field.
 */
package jp.quatenex.pick.android.helper.frame;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class FrameTypePreferencesHelper {
	
	/**
	 * Must be set through setContext before any other method runs; every read and write
	 * dereferences it and throws NullPointerException while it is null.
	 */
	private static Context context;

	public static void setContext(Context context) {
		FrameTypePreferencesHelper.context = context;
	}

	public static boolean isThumbnailType(String cacheKey, boolean defaultFrameType) {
		SharedPreferences preference = context.getSharedPreferences("preferenceSettings", Activity.MODE_PRIVATE);
		return preference.getBoolean(cacheKey, defaultFrameType);
	}

	public static boolean isThumbnailType(String cacheKey) {
		// A key that was never committed reads as true.
		return isThumbnailType(cacheKey, true);
	}

	public static void commitShowType(String cacheKey, boolean isThumbnailType) {
		SharedPreferences preference = context.getSharedPreferences("preferenceSettings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(cacheKey, isThumbnailType);
		editor.commit();
	}

	/**
	 * All keys are written with one editor and a single commit; a null array writes nothing.
	 */
	public static void commitAllShowType(String[] cacheKeys, boolean isThumbnailType) {
		if (cacheKeys != null) {
			SharedPreferences preference = context.getSharedPreferences("preferenceSettings", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			for( String cacheKey : cacheKeys) {
				editor.putBoolean(cacheKey, isThumbnailType);
			}
			editor.commit();
		}
	}
}
