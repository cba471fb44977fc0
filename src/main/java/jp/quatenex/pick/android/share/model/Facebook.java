/*
 * Keeps Facebook's sharing state. load reads the activation flag and access token from
 * SocialService's shared preference store, defaulting to false and an empty string, then notifies
 * the listener. save writes both values back with a synchronous commit.
 */
package jp.quatenex.pick.android.share.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.android.share.listener.SocialServiceChangeListener;

public class Facebook extends SocialService {

	/**
	 * These keys sit in the preference file that all services share, so they must stay unique and
	 * unchanged, or load will fall back to its defaults.
	 */
	public static final String PREF_FACEBOOK_ACTIVATION = "facebookActivation";
	public static final String PREF_FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";

	public Facebook(Context context, SocialServiceChangeListener listener) {
		super(context, listener);
	}

	/**
	 * Fields are assigned before update so the listener sees the loaded values rather than the
	 * constructor defaults.
	 */
	public void load() {
		SharedPreferences pref = getSharedPreferences();
		activation = pref.getBoolean(PREF_FACEBOOK_ACTIVATION, false);
		accessToken = pref.getString(PREF_FACEBOOK_ACCESS_TOKEN, "");

		update();
	}

	public void save() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREF_FACEBOOK_ACTIVATION, activation);
		editor.putString(PREF_FACEBOOK_ACCESS_TOKEN, accessToken);
		editor.commit();
	}

	@Override
	public SocialType getSocialType() {
		return SocialType.FACEBOOK;
	}
}
