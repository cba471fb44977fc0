/*
 * Base class for each social service's sharing state: activation, token, token secret, user id and
 * a processing flag. Most setters call update, which hands this object to the listener given to
 * the constructor. Subclasses implement load and save against getSharedPreferences and report
 * their SocialType.
 */
package jp.quatenex.pick.android.share.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.common.share.util.ObscuredSharedPreferences;
import jp.quatenex.pick.android.share.listener.SocialServiceChangeListener;

public abstract class SocialService {
	private static final String PREFS_SHARE_INFO = "shareInfo";
	
	protected SocialServiceChangeListener listener;
	protected Context context;	
	
	// basic
	protected boolean activation;
	/**
	 * Start as empty strings, not null, so they are never null unless a setter passes null.
	 */
	protected String accessToken;
	protected String accessTokenSecret;
	protected String userId;
	
	//state
	private boolean processing;
	
	/**
	 * listener must be non-null, because every update call dereferences it.
	 */
	public SocialService(Context context, SocialServiceChangeListener listener) {
		this.context = context;
		this.listener = listener;
		this.processing = false;
		this.activation = false;
		this.accessToken = "";
		this.accessTokenSecret = "";
		this.userId = "";		
	}

	public void setActivation(boolean activation) {
		this.activation = activation;
		update();
	}

	public boolean isActivated() {
		return activation;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		update();
	}

	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
		update();
	}
	
	public String getUserId() {
		return userId;
	}

	/**
	 * Unlike the other setters, this one does not notify the listener.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}


	public boolean isProcessing() {
		return processing;
	}

	public void setProcessing(boolean processing) {
		this.processing = processing;
		update();
	}
	
	/**
	 * Called by setters and by subclass load.
	 */
	public void update() {
		listener.onSocialServiceChanged(this);
	}
	
	public abstract void load();
	public abstract void save();
	public abstract SocialType getSocialType();
	
	protected final SharedPreferences getSharedPreferences() {
		// Every subclass reads and writes this one "shareInfo" file through an
		// ObscuredSharedPreferences wrapper, so keys must be unique across services.
		SharedPreferences pref = context.getSharedPreferences(PREFS_SHARE_INFO, Context.MODE_PRIVATE);
		return new ObscuredSharedPreferences(pref);
	}
}
