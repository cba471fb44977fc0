/*
 * Keeps Renren's sharing state. load reads the activation flag and access token from
 * SocialService's shared preference store, defaulting to false and an empty string, then notifies
 * the listener. save writes both values back with a synchronous commit.
 */
package jp.quatenex.pick.android.share.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.android.share.listener.SocialServiceChangeListener;

public class Renren extends SocialService {

	/**
	 * Keys share one preference file with the other services, so renaming one orphans values saved
	 * earlier.
	 */
	public static final String PREF_RENREN_ACTIVATION = "renrenActivation";
	public static final String PREF_RENREN_ACCESS_TOKEN = "renrenAccessToken";

	public Renren(Context context, SocialServiceChangeListener listener) {
		super(context, listener);
	}

	public void load() {
		SharedPreferences pref = getSharedPreferences();
		activation = pref.getBoolean(PREF_RENREN_ACTIVATION, false);
		accessToken = pref.getString(PREF_RENREN_ACCESS_TOKEN, "");

		update();
	}

	/**
	 * commit blocks until the write finishes, so a load that follows reads the new values.
	 */
	public void save() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREF_RENREN_ACTIVATION, activation);
		editor.putString(PREF_RENREN_ACCESS_TOKEN, accessToken);
		editor.commit();
	}

	@Override
	public SocialType getSocialType() {
		return SocialType.RENREN;
	}
}
