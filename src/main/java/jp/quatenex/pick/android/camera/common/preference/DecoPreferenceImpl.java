/*
 * Stores the decoration switches as booleans in the "decoSettings" SharedPreferences file, which
 * is opened with MODE_MULTI_PROCESS on every access. The left and bottom getters first run
 * checkMigration, a one-time step guarded by the "migrated" key. Setters write with commit, which
 * returns only after the value is stored.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class DecoPreferenceImpl implements DecoPreference {

	public static final String PREFERENCE_FILE_NAME = "decoSettings";

	static final String PREF_KEY_ENABLE_LEFT_STAMP_HANDLE = "enableLeftStampHandle";
	static final String PREF_KEY_ENABLE_BOTTOM_STAMP_HANDLE = "enableBottomStampHandle";
	static final String PREF_KEY_ENABLE_GNB_ANIMATION = "enableGnbAnimation";
	static final String PREF_KEY_MIGRATED = "migrated";

	private Context context;

	DecoPreferenceImpl(Context context) {
		this.context = context;
	}

	/**
	 * True only when the file holds no keys at all. Once the migrated flag is written, the file
	 * never reads as empty again.
	 */
	private boolean isEmpty() {
		return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS).getAll().isEmpty();
	}

	@Override
	public boolean getLeftStampHandleEnable() {
		checkMigration();
		return getLeftStampHandleEnableWithDefaultValue(false);
	}

	private boolean getLeftStampHandleEnableWithDefaultValue(boolean defaultValue) {
		return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS).getBoolean(PREF_KEY_ENABLE_LEFT_STAMP_HANDLE, defaultValue);
	}

	/**
	 * On the first run, a file that already holds any key has its left-handle value rewritten,
	 * read with true as the default. An existing file that lacks that key therefore ends up with
	 * true, while a stored false stays false. An empty file is left untouched, and the getter then
	 * returns its default of false. Example: a file holding only enableGnbAnimation=false gives a
	 * left handle of true, and a fresh file gives false. The migrated flag is set in both cases,
	 * so this step runs only once.
	 */
	private void checkMigration() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		boolean migrated = preferences.getBoolean(PREF_KEY_MIGRATED, false);

		if (!migrated) {
			boolean nonEmptyPreferences = !isEmpty();
			if (nonEmptyPreferences) {
				setLeftStampHandleEnable(getLeftStampHandleEnableWithDefaultValue(true));
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(PREF_KEY_MIGRATED, true);
			editor.commit();
		}
	}

	@Override
	public void setLeftStampHandleEnable(boolean enable) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_KEY_ENABLE_LEFT_STAMP_HANDLE, enable);
		editor.commit();
	}

	@Override
	public boolean getBottomStampHandleEnable() {
		checkMigration();
		return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS).getBoolean(PREF_KEY_ENABLE_BOTTOM_STAMP_HANDLE, false);
	}

	@Override
	public void setBottomStampHandleEnable(boolean enable) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_KEY_ENABLE_BOTTOM_STAMP_HANDLE, enable);
		editor.commit();
	}

	/**
	 * Reads the value directly without checkMigration; a missing key yields true.
	 */
	@Override
	public boolean getGNBAnimationEnable() {
		return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS).getBoolean(PREF_KEY_ENABLE_GNB_ANIMATION, true);
	}

	@Override
	public void setGNBAnimationEnable(boolean enable) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_KEY_ENABLE_GNB_ANIMATION, enable);
		editor.commit();
	}

}
