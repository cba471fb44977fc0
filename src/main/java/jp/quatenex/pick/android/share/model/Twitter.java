package jp.quatenex.pick.android.share.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.android.share.listener.SocialServiceChangeListener;

/**
 * Keeps Twitter's sharing state. Unlike the other services, it also persists the access token
 * secret. load reads activation, token and secret, defaulting to false and empty strings, then
 * notifies the listener. save writes all three with a synchronous commit.
 */
public class Twitter extends SocialService {

	/**
	 * The three keys share one preference file with the other services, so they must stay distinct
	 * and unchanged.
	 */
	public static final String PREF_TWITTER_ACTIVATION = "twitterActivation";
	public static final String PREF_TWITTER_ACCESS_TOKEN = "twitterAccessToken";
	public static final String PREF_TWITTER_ACCESS_TOKEN_SECRET = "twitterAccessTokenSecret";

	public Twitter(Context context, SocialServiceChangeListener listener) {
		super(context, listener);
	}

	/**
	 * Sets the flag and notifies the listener, the same as the base setter.
	 */
	@Override
	public void setActivation(boolean twitterActivation) {
		this.activation = twitterActivation;
		update();
	}
	
	@Override
	public void load() {
		SharedPreferences pref = getSharedPreferences();
		activation = pref.getBoolean(PREF_TWITTER_ACTIVATION, false);
		accessToken = pref.getString(PREF_TWITTER_ACCESS_TOKEN, "");
		// A missing secret becomes an empty string, matching the constructor default.
		accessTokenSecret = pref.getString(PREF_TWITTER_ACCESS_TOKEN_SECRET, "");

		update();
	}

	public void save() {
		// All three values go in one commit, so the token and secret are stored together.
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREF_TWITTER_ACTIVATION, activation);
		editor.putString(PREF_TWITTER_ACCESS_TOKEN, accessToken);
		editor.putString(PREF_TWITTER_ACCESS_TOKEN_SECRET, accessTokenSecret);
		editor.commit();
	}
	

	@Override
	public SocialType getSocialType() {
		return SocialType.TWITTER;
	}
	
}
