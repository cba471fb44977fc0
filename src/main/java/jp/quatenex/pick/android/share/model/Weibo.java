/*
 * Keeps Weibo's sharing state. load reads the activation flag and access token from
 * SocialService's shared preference store, defaulting to false and an empty string, then notifies
 * the listener. save writes both values back with a synchronous commit.
 */
package jp.quatenex.pick.android.share.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.android.share.listener.SocialServiceChangeListener;

public class Weibo extends SocialService {

	/**
	 * The stored key strings are used exactly as written, and changing them loses values saved
	 * earlier.
	 */
	public static final String PREF_WEIBO_ACTIVATION = "weibo2Activation";
	public static final String PREF_WEIBO_ACCESS_TOKEN = "weibo2AccessToken";

	public Weibo(Context context, SocialServiceChangeListener listener) {
		super(context, listener);
	}

	public void load() {
		SharedPreferences pref = getSharedPreferences();
		activation = pref.getBoolean(PREF_WEIBO_ACTIVATION, false);
		accessToken =pref.getString(PREF_WEIBO_ACCESS_TOKEN, "");

		update();
	}
	
	/**
	 * save persists only activation and token.
	 */
	public void save() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREF_WEIBO_ACTIVATION,  activation);
		editor.putString(PREF_WEIBO_ACCESS_TOKEN,  accessToken);
		editor.commit();
	}

	@Override
	public SocialType getSocialType() {
		return SocialType.WEIBO;
	}
}
