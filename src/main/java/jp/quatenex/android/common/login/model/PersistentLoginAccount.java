/*
 * Persists login credentials in the "loginAccount" shared preferences, passing each value through
 * HandyCrypto with SEED when writing and reading. load and save move email, password, oauthType,
 * accessToken, tokenSecret, openId and mid between the preferences and the inherited fields, while
 * inherited fields such as nickname are not stored here. The isValid checks look only at the
 * in-memory fields, so load must run first for them to reflect stored data. clear wipes all seven
 * fields and clearPassword wipes all but email, both by saving.
 */
package jp.quatenex.android.common.login.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import jp.quatenex.android.common.login.sns.OAuthType;
import jp.quatenex.android.common.login.util.HandyCrypto;
import jp.quatenex.android.commons.lang.StringUtils;

public class PersistentLoginAccount extends MyInfo {
	private static final String PREFS_LOGIN_ACCOUNT = "loginAccount";
	private static final String PREF_MID = "mid";
	private static final String PREF_TOKEN_SECRET = "tokenSecret";
	private static final String PREF_OPEN_ID = "openId";
	private static final String PREF_ACCESS_TOKEN = MyInfo.ACCESS_TOKEN;
	private static final String PREF_OAUTH_TYPE = "oauthType";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_EMAIL = MyInfo.EMAIL;

	static final String SEED = "nhn!@#";
	public String password;
	public String oauthType;
	private Context context;

	public PersistentLoginAccount(Context context) {
		this.context = context;
	}

	/**
	 * True when any one of four credential sets is complete: email and password; an OAuth type
	 * with an access token; an open-ID type with an open ID and an access token; or a mid with
	 * OAuthType.LINE.
	 */
	public boolean isValid() {
		return isValidNaverLoginInfo()
				|| isValidOauthLoginInfo()
				|| isValidOpenIdInfo()
				|| isVaildLineInfo();
	}

	public boolean isValidNaverLoginInfo(){
		return !StringUtils.isBlank(email) && !StringUtils.isBlank(password);
	}

	public boolean isValidOauthLoginInfo(){
		return !StringUtils.isBlank(oauthType)
				&& !StringUtils.isBlank(accessToken)
				&& OAuthType.isOAuthCode(oauthType);
	}

	public boolean isValidOpenIdInfo(){
		return !StringUtils.isBlank(oauthType)
				&& !StringUtils.isBlank(openId)
				&& !StringUtils.isBlank(accessToken)
				&& OAuthType.isOpenIdCode(oauthType);
	}

	public boolean isVaildLineInfo(){
		return !StringUtils.isBlank(mid) && OAuthType.get(oauthType) == OAuthType.LINE;
	}

	public void load() {
		int mode = Context.MODE_PRIVATE;
		// On API 11 and later, MODE_MULTI_PROCESS makes the preferences file get rechecked on
		// disk, so values written by another process of the app are seen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode = Context.MODE_MULTI_PROCESS;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_LOGIN_ACCOUNT, mode);
		email = HandyCrypto.decrypt(SEED, prefs.getString(PREF_EMAIL, null));
		password = HandyCrypto.decrypt(SEED, prefs.getString(PREF_PASSWORD, null));
		oauthType = HandyCrypto.decrypt(SEED, prefs.getString(PREF_OAUTH_TYPE, null));
		accessToken = HandyCrypto.decrypt(SEED, prefs.getString(PREF_ACCESS_TOKEN, null));
		tokenSecret = HandyCrypto.decrypt(SEED, prefs.getString(PREF_TOKEN_SECRET, null));
		openId = HandyCrypto.decrypt(SEED, prefs.getString(PREF_OPEN_ID, null));
		mid = HandyCrypto.decrypt(SEED, prefs.getString(PREF_MID, null));
	}

	public void save() {
		int mode = Context.MODE_PRIVATE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode = Context.MODE_MULTI_PROCESS;
		}
		//preference에서 데이타를 읽거나 넣으려면 editor로 해당데이타를 수정한후 반드시 commit()을 해주어야 적용됩니다.
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_LOGIN_ACCOUNT, mode).edit();
		prefs.putString(PREF_EMAIL, HandyCrypto.encrypt(SEED, email));
		prefs.putString(PREF_PASSWORD, HandyCrypto.encrypt(SEED, password));
		prefs.putString(PREF_OAUTH_TYPE, HandyCrypto.encrypt(SEED, oauthType));
		prefs.putString(PREF_ACCESS_TOKEN, HandyCrypto.encrypt(SEED, accessToken));
		prefs.putString(PREF_TOKEN_SECRET, HandyCrypto.encrypt(SEED, tokenSecret));
		prefs.putString(PREF_OPEN_ID, HandyCrypto.encrypt(SEED, openId));
		prefs.putString(PREF_MID, HandyCrypto.encrypt(SEED, mid));

		// commit() writes synchronously, so the values are stored before save returns.
		prefs.commit();
	}

	public void clear() {
		email = null;
		password = null;
		oauthType = null;
		accessToken = null;
		tokenSecret = null;
		openId = null;
		mid = null;
		save();
	}

	/**
	 * Loads first so the stored email survives even if the in-memory copy is stale, then saves it
	 * back with every other credential nulled; after this, none of the four isValid sets is
	 * complete.
	 */
	public void clearPassword() {
		load();
		password = null;
		oauthType = null;
		accessToken = null;
		tokenSecret = null;
		openId = null;
		mid = null;
		save();
	}
}
