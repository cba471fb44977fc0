/*
 * Manages the process-wide active Facebook Session for one application id, on top of the SDK's
 * UiLifecycleHelper. The constructor runs two steps in order. First, if there is no active
 * session, it imports an old access token into a newly opened session. Then it makes sure the
 * active session belongs to this application id, and builds a replacement with the same token
 * caching strategy if it does not. login opens the active session for read, and requestPermissions
 * asks it for more permissions. The getters read whatever session is active at call time, so the
 * only shared state is Session.getActiveSession.
 */
package jp.quatenex.common.share.util;

import android.app.Activity;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.Utility;

import java.util.Arrays;

public class FacebookSessionHelper extends UiLifecycleHelper {

	private static final String PUBLISH_PERMISSION = "publish_actions";
	private static final String TAG = "FaceBookSessionHelper";
	private final Activity activity;
	private final SessionLoginBehavior loginBehavior;
	private final int requestCode;
	private String applicationId;
	private TokenCachingStrategy tokenCachingStrategy;

	public FacebookSessionHelper(String applicationId, Activity activity, Session.StatusCallback statusCallback, String oldSessionAccessToken) {
		// Uses no explicit login behavior and the request code 64206, which login and
		// requestPermissions pass on to their SDK requests.
		this(applicationId, activity, statusCallback, oldSessionAccessToken, null, 64206);
	}

	public FacebookSessionHelper(String applicationId, Activity activity, Session.StatusCallback statusCallback, String oldSessionAccessToken,
			int activityCode) {
		this(applicationId, activity, statusCallback, oldSessionAccessToken, null, activityCode);
	}

	public FacebookSessionHelper(String applicationId, Activity activity, Session.StatusCallback statusCallback, String oldSessionAccessToken,
			SessionLoginBehavior behavior, int activityCode) {
		// The default token cache is SharedPreferencesTokenCachingStrategy keyed by the
		// application id, so each id gets its own cached token.
		this(applicationId, activity, statusCallback, oldSessionAccessToken, behavior, activityCode, new SharedPreferencesTokenCachingStrategy(
				activity, applicationId));
	}

	public FacebookSessionHelper(String applicationId, Activity activity, Session.StatusCallback statusCallback, String oldSessionAccessToken,
			SessionLoginBehavior behavior, int activityCode, TokenCachingStrategy tokenCachingStrategy) {
		super(activity, statusCallback);
		this.applicationId = applicationId;
		this.activity = activity;
		this.loginBehavior = behavior;
		this.requestCode = activityCode;
		this.tokenCachingStrategy = tokenCachingStrategy;
		// The import must run before initActiveSession: it acts only when no active session
		// exists, and after initActiveSession one always does.
		importTokenV2(activity, oldSessionAccessToken, statusCallback);
		initActiveSession();
	}

	/**
	 * activeSession 초기화.
	 */
	private Session initActiveSession() {
		String appId = applicationId;
		Session activeSession;
		activeSession = Session.getActiveSession();
		// A new session is built when there is none or when it belongs to another application id;
		// an existing session for the same id is kept whatever its state.
		if (activeSession == null || !appId.equals(activeSession.getApplicationId())) {
			activeSession = new Session.Builder(activity).setApplicationId(appId).setTokenCachingStrategy(tokenCachingStrategy).build();
			Session.setActiveSession(activeSession);
		}
		return activeSession;
	}

	private void importTokenV2(Context context, String oldSessionAccessToken, Session.StatusCallback statusCallback) {

		// A null old token means nothing is imported.
		if (oldSessionAccessToken != null) {
			Utility.logd(TAG, "Import Token V2");
			Session session = Session.getActiveSession();

			// An already active session, even one for another id, leaves the old token unused.
			if (session == null) {
				session = new Session.Builder(context.getApplicationContext()).setApplicationId(applicationId)
						.setTokenCachingStrategy(tokenCachingStrategy).build();

				// Only the token string is carried over; every other argument is null.
				AccessToken newToken = AccessToken.createFromExistingAccessToken(oldSessionAccessToken, null, null, null, null);

				session.open(newToken, statusCallback);

				Session.setActiveSession(session);
			}
		}
	}

	public void login(String... permissions) {
		Session session = Session.getActiveSession();
		// A closed active session is replaced just like a missing one, so the open request below
		// runs on a session that is not closed.
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(activity).setApplicationId(applicationId).setTokenCachingStrategy(tokenCachingStrategy).build();
			Session.setActiveSession(session);
		}
		// session 이 유효한지 판단한다.
		if (!session.isOpened()) {
			Utility.logd(TAG, "OpenRequest");
			Session.OpenRequest openRequest = new Session.OpenRequest(activity);

			// Zero keeps the request's own default request code.
			if (requestCode != 0) {
				openRequest.setRequestCode(requestCode);
			}

			// A null array leaves the request's default permissions in place.
			if (permissions != null) {
				openRequest.setPermissions(Arrays.asList(permissions));
			}
			if (loginBehavior != null) {
				openRequest.setLoginBehavior(loginBehavior);
			}
			session.openForRead(openRequest);
		} else {
			// 세션이 유효한 경우
			Utility.logd(TAG, "Already opened.");

		}
	}

	public boolean hasPublishPermission() {
		return hasPermission(PUBLISH_PERMISSION);
	}

	/**
	 * 접근 권한을 새로 가져온다
	 */
	public void requestPublishPermission() {
		requestPermissions(PUBLISH_PERMISSION);
	}

	public boolean hasPermission(String permission) {
		Session session = Session.getActiveSession();
		Utility.logd(TAG, "hasPermission for session " + session);
		// Returns false when there is no active session; otherwise it checks for an exact string
		// match in the session's permission list.
		return (session != null) && session.getPermissions().contains(permission);
	}

	/**
	 * Every permission passed here goes through requestNewPublishPermissions, whatever its kind;
	 * nothing happens when there is no active session.
	 */
	public void requestPermissions(String... permissions) {
		Session session = Session.getActiveSession();
		if (session != null) {
			Utility.logd(TAG, "PermissionRequests "+permissions[0] + " ... "+permissions.length);
			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, Arrays.asList(permissions));

			if (requestCode != 0) {
				request.setRequestCode(requestCode);
			}

			if (loginBehavior != null) {
				request.setLoginBehavior(loginBehavior);
			}

			// UnsupportedOperationException is only logged, so the caller gets no signal that the
			// request was not made.
			try {
				session.requestNewPublishPermissions(request);
			} catch (UnsupportedOperationException e) {
				Utility.logd(TAG, e);
			}
		}
	}

	public void logout() {
		Session session = Session.getActiveSession();

		// session 이 유효한지 판단한다.
		if (session != null && session.isOpened()) {
			// cache 의 데이터를 삭제
			// 세션데이터를 삭제
			session.closeAndClearTokenInformation();
		}

	}

	public void extendAccessTokenIfNeeded(boolean force) {
		Session.getActiveSession();
	}

	public String getAccessToken() {
		Session s = Session.getActiveSession();
		// Null when no session is active.
		return s == null ? null : s.getAccessToken();
	}

	public long getAccessExpires() {
		Session s = Session.getActiveSession();
		// The expiry in epoch milliseconds, or 0 when no session is active.
		return s == null ? 0 : s.getExpirationDate().getTime();
	}

}
