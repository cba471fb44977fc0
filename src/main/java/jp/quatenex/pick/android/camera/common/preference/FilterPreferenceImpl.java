/*
 * Keeps one int per filter type in two SharedPreferences files, "filterOpacity" and
 * "beautyFilterOpacity", keyed by filterType.toString() and opened with MODE_MULTI_PROCESS. A
 * missing key falls back to the filter type's own getDefaultOpacity or getDefaultBeautyOpacity,
 * and reading writes nothing. Setters use commit, which returns only after the value is stored.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.pick.android.camera.deco.filter.FilterType;

public class FilterPreferenceImpl implements FilterPreference {

	public static final String PREFERENCE_FILE_NAME = "filterOpacity";
	public static final String BEAUTY_PREFERENCE_FILE_NAME = "beautyFilterOpacity";

	private Context context;
	
	public FilterPreferenceImpl(Context context) {
		this.context = context;
	}

	public int getFilterOpacity(FilterType filterType) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		return preferences.getInt(filterType.toString(), filterType.getDefaultOpacity());
	}
	
	/**
	 * FilterPreferenceAsyncImpl calls this through HandyExecutor rather than in the caller's
	 * thread.
	 */
	public void setFilterOpacity(FilterType filterType, int opacity) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(filterType.toString(), opacity);
		editor.commit();
	}

	public int getBeautyFilterOpacity(FilterType filterType) {
		SharedPreferences preferences = context.getSharedPreferences(BEAUTY_PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		return preferences.getInt(filterType.toString(), filterType.getDefaultBeautyOpacity());
	}
	
	public void setBeautyFilterOpacity(FilterType filterType, int opacity) {
		SharedPreferences preferences = context.getSharedPreferences(BEAUTY_PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(filterType.toString(), opacity);
		editor.commit();
	}

}
