/*
 * Stores one ETag string per integer cache key in the shared-preferences file cameraEtag, under
 * keys such as etag_prefix_42 for key 42. Every write is committed synchronously, and a read
 * returns null when no tag was stored.
 */
package jp.quatenex.pick.android.camera.resource.net;

import android.content.Context;
import android.content.SharedPreferences;

public class EtagPreference {
	public static final String PREF_KEY_ETAG_PREFIX = "etag_prefix_";
	public static final String PREFERENCE_FILE_NAME = "cameraEtag";
	private Context context;

	public EtagPreference(Context context) {
		this.context = context;
	}
	
	public void setEtag(int cacheKey, String etag) {
		 // MODE_MULTI_PROCESS makes the preferences reload from disk, so a tag written by another
		 // process is seen.
		 SharedPreferences shared = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		 SharedPreferences.Editor editor = shared.edit();
		 editor.putString(PREF_KEY_ETAG_PREFIX + cacheKey, etag);
		 editor.commit();
	}
	
	public String getEtag(int cacheKey) {
		 SharedPreferences shared = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		 return shared.getString(PREF_KEY_ETAG_PREFIX + cacheKey, null);
		
	}

	public void clear() {
		
		 SharedPreferences shared = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		 SharedPreferences.Editor editor = shared.edit();
		 editor.clear();
		 editor.commit();
	}
}
