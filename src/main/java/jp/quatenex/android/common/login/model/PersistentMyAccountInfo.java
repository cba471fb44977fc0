/*
 * Persists a user's email, nickname, device email and mid in the "myAccount" shared preferences,
 * passing each through HandyCrypto with SEED. save writes the in-memory fields and load reads them
 * back, while clear nulls all four and then saves.
 */
package jp.quatenex.android.common.login.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import jp.quatenex.android.common.login.util.HandyCrypto;

public class PersistentMyAccountInfo extends MyInfo {
	private static final String PREFS_MY_ACCOUNT = "myAccount";
	private static final String PREF_NICKNAME = MyInfo.NICKNAME;
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_DEVICE_EMAIL = "device_email";
	private static final String PREF_MID = "mid";
	private static final String PREF_EMAIL = MyInfo.EMAIL;
	
	static final String SEED = "nhn!@#";
	
	private Context context;
	
	public PersistentMyAccountInfo(Context context) {
		this.context = context;
	}
	
	public void load() {
		int mode = Context.MODE_PRIVATE;
		// API 11 and later use MODE_MULTI_PROCESS, so writes made by other processes are picked
		// up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode = Context.MODE_MULTI_PROCESS;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_MY_ACCOUNT, mode);
		email = HandyCrypto.decrypt(SEED, prefs.getString(PREF_EMAIL, null));
		nickname = HandyCrypto.decrypt(SEED, prefs.getString(PREF_NICKNAME, null));
		// Only a null result triggers the fallback, so an empty stored nickname is kept as is.
		if (nickname == null) {
			nickname = HandyCrypto.decrypt(SEED, prefs.getString(PREF_PASSWORD, null)); // password에 저장된 이력이 있으면 nickname으로 대용
		}
		deviceEmail = HandyCrypto.decrypt(SEED, prefs.getString(PREF_DEVICE_EMAIL, null));
		mid = HandyCrypto.decrypt(SEED, prefs.getString(PREF_MID, null));
	}
	
	/**
	 * Nothing is written under the "password" key here, so any value already stored there stays,
	 * and load keeps falling back to it whenever the nickname entry decrypts to null.
	 */
	public void save() {
		int mode = Context.MODE_PRIVATE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode = Context.MODE_MULTI_PROCESS;
		}
		//preference에서 데이타를 읽거나 넣으려면 editor로 해당데이타를 수정한후 반드시 commit()을 해주어야 적용됩니다.
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_MY_ACCOUNT, mode).edit();
		prefs.putString(PREF_EMAIL, HandyCrypto.encrypt(SEED, email));
		prefs.putString(PREF_NICKNAME, HandyCrypto.encrypt(SEED, nickname));
		prefs.putString(PREF_DEVICE_EMAIL, HandyCrypto.encrypt(SEED, deviceEmail));
		prefs.putString(PREF_MID, HandyCrypto.encrypt(SEED, mid));
		
		prefs.commit();
	}
	
	public void clear() {
		email = null;
		nickname = null;
		deviceEmail = null;
		mid = null;
		save();
	}
}
