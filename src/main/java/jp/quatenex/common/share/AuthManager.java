/*
 * Drives sign-in, logout, token extension and expiry checks for Facebook, Twitter, Weibo and
 * Renren on behalf of one Activity, and reports each outcome to an OnAuthListener. Setup is split
 * in two: initInMainThread builds the Facebook session helper, and initInWorkThread sets up the
 * cookie sync manager and the Weibo and Renren clients with their stored sessions. The second step
 * must have run before extendAccessTokenIfNeeded or a Weibo or Renren logout is used. Each
 * service's SessionInfo is registered in sessionInfoMap as it is initialized, and
 * getExpiredSnsList scans that map. The owning Activity must forward its lifecycle and
 * activity-result callbacks, so that the Facebook session can follow them.
 */
package jp.quatenex.common.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meltavex.api.connect.android.Renren;
import com.meltavex.api.connect.android.exception.RenrenAuthError;
import com.meltavex.api.connect.android.view.RenrenAuthListener;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.common.share.dialog.NewTwitterDialog;
import jp.quatenex.common.share.dialog.NewTwitterDialogListener;
import jp.quatenex.common.share.util.FacebookSessionHelper;
import jp.quatenex.common.share.util.FacebookSessionInfoV3;
import jp.quatenex.common.share.util.FacebookWrapper;
import jp.quatenex.common.share.util.GenericOAuth2SessionInfo;
import jp.quatenex.common.share.util.SessionInfo;
import jp.quatenex.common.share.util.SessionInfoStore;

public class AuthManager {

	public static final String FACEBOOK_PERMISSION = "public_profile, user_friends, publish_actions";
	public static final String FACEBOOK_PERMISSION_PUBLISH = "publish_actions";
	/**
	 * callAuth logs in to Facebook with this read-only set, without publish_actions; publish
	 * rights are asked for separately through requestPublishPermission.
	 */
	public static final String FACEBOOK_PERMISSION_READ_1 = "public_profile, user_friends";

    private static final boolean USE_FACEBOOK_V3 = true;

	private static final LogObject LOG = ShareLog.LOG;
	
	private FacebookWrapper facebook;
	private Renren renren;
	private Weibo weibo;

    private FacebookSessionHelper facebookSessionHelper;
    private SessionInfo facebookSessionInfo;
    private SessionInfo renrenSessionInfo;
    private SessionInfo weiboSessionInfo;

    // mapping for SocialType and SessionInfo
    private HashMap<SocialType, SessionInfo> sessionInfoMap = new HashMap<SocialType, SessionInfo>();

    /**
     * The Weibo and Renren stores are created in their init methods under the keys "weibo" and
     * "renren". Each one wraps the matching SessionInfo: restore is called at init, save after a
     * successful authorization, and clear on logout.
     */
    private SessionInfoStore facebookSessionStore;
    private SessionInfoStore renrenSessionStore;
    private SessionInfoStore weiboSessionStore;

    private final Activity owner;

	private final OnAuthListener mAuthListener;

    /**
     * Until initInWorkThread runs, renrenSessionInfo and the Weibo and Renren stores are null, and
     * sessionInfoMap holds only Facebook, so getExpiredSnsList can report nothing but Facebook.
     */
    public AuthManager(final Activity owner, final OnAuthListener listener, boolean initMainThreadOnly) {
        this.owner = owner;
        mAuthListener = listener;

        /*
         * Both initInMainThread and initInWorkThread
         * will be done if initMainThreadOnly = false.
         *
         * Other than that, only initInMainThread is done
         * first and initInWorkThread is left to the caller.
         */
        initInMainThread();
        if (!initMainThreadOnly) {
            initInWorkThread();
        }
    }

    public AuthManager(final Activity owner, final OnAuthListener listener) {
        this(owner, listener, false);
    }

    /*
     * Initialization methods that should be done in the UI thread.
     */
    private void initInMainThread() {
        initFaceBook();

    }

    /*
     * Initialization methods that should be done in a background thread.
     */
    public void initInWorkThread() {
        // cookie for renren
        try {
            // A failure here is only logged, so the Renren and Weibo setup below still runs.
            CookieSyncManager.createInstance(owner);
        }catch(Exception e){
            LOG.error(e);
        }

        // initRenren posts the creation of the Renren client to the UI thread, so renren may still
        // be null when this method returns.
        initRenren();
        initWeibo();
    }

	/**
	 * Only services already registered in sessionInfoMap are checked. HashMap iteration order is
	 * unspecified, so the order of the list is not stable. An empty list means that nothing has
	 * expired or that nothing is registered.
	 */
	public List<SocialType> getExpiredSnsList() {
		ArrayList<SocialType> expiredList = new ArrayList<SocialType>();
		for ( Map.Entry<SocialType,SessionInfo> entry : this.sessionInfoMap.entrySet() ) {
			SessionInfo sessionInfo = entry.getValue();
			if (sessionInfo.isSessionExpired()) {
				expiredList.add(entry.getKey());
			}
		}
		
		LOG.debug("getExpiredSnsList : " + expiredList);
		
		return expiredList;
	}
	
	public boolean hasPublishPermission(SocialType socialType) {
		// Starts as true, so any SocialType not named in the switch counts as able to publish;
		// only Facebook actually asks its session helper. A null argument throws
		// NullPointerException at the switch.
		boolean hasPublishPermission = true;
		switch ( socialType ) {
		case FACEBOOK:
			hasPublishPermission = facebookSessionHelper.hasPublishPermission();
			break;
		case RENREN:
		case WEIBO:
		case TWITTER:
			hasPublishPermission = true;
			break;
		}
		return hasPublishPermission;
	}
	
	public void requestPublishPermission(SocialType socialType) {
		// Only Facebook has a permission request; the other types do nothing.
		switch ( socialType ) {
		case FACEBOOK:
			facebookSessionHelper.requestPublishPermission();
			break;
		case RENREN:
		case WEIBO:
		case TWITTER:
			break;
		}
	}

	public boolean extendAccessTokenIfNeeded() {
		// extend renren token with the refresh token when it expires within a day
		if (renrenSessionInfo.isSessionExpiredBefore(1000*60*60*24)) {
			extendRenrenAccessTokenSafely();
		}

		return extendFacebookAccessTokenSafely();
	}

    private void extendRenrenAccessTokenSafely(){
        // renren stays null until the UI-thread runnable in initRenren has built it, or for good
        // if that constructor threw; in either case nothing is attempted. The outcome arrives
        // through RenrenListener, which stores the new tokens and reports onSuccess or onError.
        if(renren != null){
            try{
                renren.extendAccessToken(renrenSessionInfo.getRefreshToken(), new RenrenListener());
            }catch(Exception e){
                LOG.warn(e);
            }
        }
    }

    /**
     * Extend Facebook token before the expiration.
     *
     * @return
     * Whether the 'extension' is successfully initiated.
     * (It does not wait for the result.)
     */
    private boolean extendFacebookAccessTokenSafely() {
        // The result is not awaited, so true only means that this call returned.
        facebookSessionHelper.extendAccessTokenIfNeeded(false);
        return true;
    }

	/**
	 * Results come back later through the listener classes below or, for Facebook, through the
	 * status callback built in initFaceBook.
	 */
	public void callAuth(final SocialType social) {
		LOG.debug("callAuth : " + social);
		
		switch(social) {
			case FACEBOOK:
                facebookSessionHelper.login( FACEBOOK_PERMISSION_READ_1 );
				break;
			case TWITTER:
				initTwitter();
				new NewTwitterDialog(owner, new TwitterDialog()).show();
				break;
			case WEIBO:
				// Re-reads the Weibo settings from AuthInfo on each call, and replaces
				// weiboSessionInfo, its store and its map entry, restoring the stored values
				// first.
				initWeibo();
				weibo.authorize(owner, new WeiboAuthDialogListener());
				break;
			case RENREN:
				// If the client has not been built yet, this does nothing and the listener is
				// never called.
				if (renren != null) {
					renren.authorize(owner, new RenrenListener());
				}
				break;
			default :
				break;
		}
	}
	
	public void logout(final SocialType social){
		// Clears every WebView cookie, for all services, before the per-service logout; for
		// Twitter this is the only effect.
		CookieManager.getInstance().removeAllCookie();
		
		switch(social) {
			case FACEBOOK:
				logoutFacebook();
				break;
			case TWITTER:
				logoutTwitter();
				break;
			case WEIBO:
				logoutWeibo();
				break;
			case RENREN:
				logoutRenren();
				break;
			default:
				break;
		}

	}

	public void initFaceBook(){
        LOG.debug("init facebook V3");

        // Sessions whose app id differs from the one in AuthInfo are ignored, and an exception
        // takes precedence over the state. OPENED reports a sign-in and OPENED_TOKEN_UPDATED
        // reports changed permissions; any other state reports nothing.
        final Session.StatusCallback statusCallback = new Session.StatusCallback() {
            // callback when session changes state
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                LOG.debug("open callback session " + session);

                String appId = AuthInfo.getFacebookAppId();

                if ( session != null && !appId.equals(session.getApplicationId()) ) {
                    return;
                }


                if (exception != null) {
					mAuthListener.onError(SocialType.FACEBOOK);
					return;
                }
                if (SessionState.OPENED.equals(state)) {
					mAuthListener.onSuccess(SocialType.FACEBOOK, session.getAccessToken(), null, null);
                } else if (SessionState.OPENED_TOKEN_UPDATED.equals(state)) {
					mAuthListener.onPermissionUpdated(SocialType.FACEBOOK, session.getAccessToken(), session.getPermissions());
                }
            }
        };

        // The token that SessionInfoStore holds under the "facebook" key is handed to the new
        // helper.
        String oldToken = SessionInfoStore.getAccessTokenAndClear(owner, "facebook");

        facebookSessionHelper = new FacebookSessionHelper(AuthInfo.getFacebookAppId(), owner, statusCallback, oldToken, AuthInfo.getFacebookActivityRequestCode());

        facebookSessionInfo = new FacebookSessionInfoV3(facebookSessionHelper);
        // Registers Facebook so that getExpiredSnsList checks it.
        sessionInfoMap.put(SocialType.FACEBOOK, facebookSessionInfo);
	}

	private void initTwitter(){
	}

	private void initWeibo(){
		weibo = Weibo.getInstance();
		weibo.setupConsumerConfig(AuthInfo.getWeiboConsumerKey(), AuthInfo.getWeiboConsumerSecret());
		weibo.setRedirectUrl(AuthInfo.getWeiboRedirectUrl());
		
		weiboSessionInfo = new GenericOAuth2SessionInfo();
		weiboSessionStore  = new SessionInfoStore(owner, "weibo", weiboSessionInfo);
		weiboSessionStore.restore();
		sessionInfoMap.put(SocialType.WEIBO, weiboSessionInfo);
	}

	private void initRenren(){
		
		// The client is built inside a runnable posted to the UI thread. That runnable runs later,
		// so the session fields below are set before renren exists.
		owner.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					renren = new Renren(AuthInfo.getRenrenAppKey(), AuthInfo.getRenrenSecretKey(), AuthInfo.getRenrenAppId(), owner);
				} catch (Exception e) {
					LOG.warn(e);
				}
			}
			
		});
		renrenSessionInfo = new GenericOAuth2SessionInfo();
		renrenSessionStore = new SessionInfoStore(owner, "renren", renrenSessionInfo);
		renrenSessionStore.restore();
		sessionInfoMap.put(SocialType.RENREN, renrenSessionInfo);
	}

	private void initFlickr(){
	}

	private void initTumblr(){
	}

	private void logoutFacebook() {
        try {
            // A failure is logged and, if a listener exists, reported as a Facebook error.
            facebookSessionHelper.logout();
		}catch(Exception e) {
			LOG.error("Facebook logout error : " + e);
			if (mAuthListener != null) {
				mAuthListener.onError(SocialType.FACEBOOK);
			}
		}
	}

	private void logoutTwitter() {
	}

	private void logoutWeibo(){
		// Only the stored session data is cleared; the Weibo client object is left as it is.
		weiboSessionStore.clear();
	}

	private void logoutRenren(){
		// The stored data is cleared even when the client is null and its logout is skipped.
		renrenSessionStore.clear();
		if(renren != null){
			renren.logout(owner);
		}
	}

	private void logoutFlickr(){
	}

	private void logoutTumblr(){
	}

	private class FacebookListener implements Facebook.DialogListener{
		@Override
		public void onCancel() {
			LOG.debug("FacebookListener.onCancel");
			mAuthListener.onError(SocialType.FACEBOOK);
		}

		@Override
		public void onComplete(Bundle bundle) {
			LOG.debug("FacebookListener.onComplete");
			facebookSessionStore.save();
			mAuthListener.onSuccess(SocialType.FACEBOOK, bundle.getString("access_token"), null, null);
		}

		@Override
		public void onError(com.facebook.android.DialogError e) {
			LOG.debug("FacebookListener.onError : " + e);
			mAuthListener.onError(SocialType.FACEBOOK);
		}

		@Override
		public void onFacebookError(FacebookError e) {
			LOG.debug("FacebookListener.onFacebookError : " + e);
			mAuthListener.onError(SocialType.FACEBOOK);
		}
	}

	private class TwitterDialog implements NewTwitterDialogListener{
		@Override
		public void onCancel() {
			LOG.debug("onTwitterCancel");
			mAuthListener.onError(SocialType.TWITTER);
		}

		@Override
		public void onComplete(String accessToken, String accessTokenSecret) {
			LOG.debug("onTwitterComplete");
			mAuthListener.onSuccess(SocialType.TWITTER, accessToken, accessTokenSecret, null);
		}

		@Override
		public void onError() {
			LOG.debug("onTwitterError");
			mAuthListener.onError(SocialType.TWITTER);
		}
	}

	private class WeiboAuthDialogListener implements WeiboDialogListener{
		@Override
		public void onCancel() {
			LOG.debug("onWeiboCancel");
			mAuthListener.onError(SocialType.WEIBO);
		}

		@Override
		public void onComplete(Bundle bundle) {
			LOG.debug("onWeiboComplete");
			try{
			    // After this return the finally block still reports success, with a null token
			    // taken from the empty bundle.
			    if (bundle.isEmpty()) {
			        LOG.warn("onWeiboComplete empty");
			        return;
			    }
				weiboSessionInfo.setAccessToken(bundle.getString("access_token"));
				// Long.parseLong throws NumberFormatException on a missing or malformed
				// expires_in. That skips the save, yet finally still reports success.
				weiboSessionInfo.setAccessExpiresIn(Long.parseLong(bundle.getString("expires_in")));
				weiboSessionStore.save();
			}catch(Exception e){
				LOG.warn(e);
			}finally {
			    mAuthListener.onSuccess(SocialType.WEIBO, bundle.getString("access_token"), null, null);
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			LOG.debug("onWeiboException");
			mAuthListener.onError(SocialType.WEIBO);
		}

		@Override
		public void onError(DialogError e) {
			LOG.debug("onWeiboError");
			mAuthListener.onError(SocialType.WEIBO);
		}
	}

	/**
	 * Serves both first authorization and token extension, so a refresh also fires onSuccess.
	 */
	public class RenrenListener implements RenrenAuthListener
	{
		@Override
		public void onCancelAuth(Bundle bundle) {
			LOG.debug("onRenRenCancelAuth");
			mAuthListener.onError(SocialType.RENREN);
		}

		@Override
		public void onCancelLogin() {
			LOG.debug("onRenRenCancelLogin");
			mAuthListener.onError(SocialType.RENREN);
		}

		@Override
		public void onComplete(Bundle bundle) {
			LOG.debug("onRenRenComplete");
			try{
                if (bundle.isEmpty()) {
                    LOG.warn("onRenRenComplete empty");
                    return;
                }
				renrenSessionInfo.setAccessToken(bundle.getString("access_token"));
				// Stores the refresh token that extendAccessTokenIfNeeded later uses; the
				// empty-bundle and parse rules are the same as for Weibo above.
				renrenSessionInfo.setRefreshToken(bundle.getString("refresh_token"));
				renrenSessionInfo.setAccessExpiresIn(Long.parseLong(bundle.getString("expires_in")));
				renrenSessionStore.save();
			}catch(Exception e){
				LOG.warn(e);
			}finally {
			    mAuthListener.onSuccess(SocialType.RENREN, bundle.getString("access_token"), null, null);
			}
		}

		@Override
		public void onRenrenAuthError(RenrenAuthError e) {
			LOG.warn("onRenRenAuthError : " + e);
			mAuthListener.onError(SocialType.RENREN);
		}

	}

    /**
     * Each lifecycle method only forwards to the Facebook helper. The owning Activity must call
     * them from its own matching callbacks, and the helper they use is built by initInMainThread,
     * which the constructor always runs.
     */
    public void onCreate(Bundle savedInstanceState) {
        facebookSessionHelper.onCreate(savedInstanceState);
    }

    public void onResume() {
        facebookSessionHelper.onResume();
    }

    public void onPause() {
        facebookSessionHelper.onPause();
    }

    public void onDestroy() {
        facebookSessionHelper.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        facebookSessionHelper.onSaveInstanceState(outState);
    }

    /**
     * Every result is forwarded; the helper received the request code from AuthInfo when it was
     * constructed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        facebookSessionHelper.onActivityResult(requestCode, resultCode, data);
    }
}
