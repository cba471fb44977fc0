/*
 * Empties the shared preferences file named by key, opened in multi-process mode, and writes the
 * change synchronously with commit before returning.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	public static void clearPreference(Context context, String key) {
		SharedPreferences option = context.getSharedPreferences(key, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editOption = option.edit();
		editOption.clear(); // 지우고 commit
		editOption.commit();
	}

}
