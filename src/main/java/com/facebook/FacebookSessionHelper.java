/*
 * Wraps the Facebook SDK session lifecycle for one Activity: construction records the application
 * id, optionally imports an existing access token and makes sure an active Session exists for that
 * id. Later calls all work on the shared static active Session rather than on a field, so login,
 * permission checks and requests, logout, token extension and token reads see whatever session is
 * current. Request code, login behavior and token caching strategy chosen at construction are
 * applied to every open and permission request.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.internal.Utility;

import java.util.Arrays;
import java.util.List;

public class FacebookSessionHelper extends UiLifecycleHelper {

    private static final String TAG = "FaceBookSessionHelper";

    private static final String PUBLISH_PERMISSION = "publish_actions";

    private final int requestCode;
    private final Activity activity;
    private final SessionLoginBehavior loginBehavior;
    private TokenCachingStrategy tokenCachingStrategy;

    public FacebookSessionHelper(String applicationId, Activity activity, Session.StatusCallback statusCallback, String existingAccessToken) {
        // Uses no login behavior and a default request code of 64206, which is nonzero and so is
        // applied to every open and permission request.
        this(applicationId, activity, statusCallback, existingAccessToken, null, 64206);
    }

    public FacebookSessionHelper(String applicationId, Activity activity, Session.StatusCallback statusCallback, String existingAccessToken, int requestCode) {
        this(applicationId, activity, statusCallback, existingAccessToken, null, requestCode);
    }

    public FacebookSessionHelper(String applicationId, Activity activity, Session.StatusCallback statusCallback, String existingAccessToken,
                                 SessionLoginBehavior loginBehavior, int requestCode) {
        // Caches tokens through SharedPreferences, keyed by this activity and application id.
        this(applicationId, activity, statusCallback, existingAccessToken, loginBehavior, requestCode, new SharedPreferencesTokenCachingStrategy
                (activity, applicationId));
    }

    public FacebookSessionHelper(String applicationId, Activity activity, Session.StatusCallback statusCallback, String existingAccessToken,
                                 SessionLoginBehavior loginBehavior, int requestCode, TokenCachingStrategy strategy) {
        // Order matters below: the id must be stored before importTokenV2 and initActiveSession
        // read it back, and tokenCachingStrategy must be assigned first or the sessions created
        // there would receive null.
        super(activity, statusCallback, strategy);

        Utility.setMetadataApplicationId(applicationId);

        this.activity = activity;
        this.loginBehavior = loginBehavior;
        this.requestCode = requestCode;
        this.tokenCachingStrategy = strategy;
        importTokenV2(activity, existingAccessToken, statusCallback);
        initActiveSession();
    }

    /**
     * Reuses the active session when its application id matches the stored one; otherwise creates
     * a session with the caching strategy and makes it active. After a successful token import the
     * ids match, so the imported session is kept.
     */
    private Session initActiveSession() {

        String applicationId = Utility.getMetadataApplicationId(activity);

        Session session = Session.getActiveSession();

        if (session == null || !applicationId.equals(session.getApplicationId())) {
            session = new Session(activity, applicationId, tokenCachingStrategy);
            Session.setActiveSession(session);
        }

        return session;
    }

    /**
     * Acts only when a token string is given and no session is active yet, so an already active
     * session is never replaced by the imported token.
     */
    private void importTokenV2(Context context, String existingAccessToken, Session.StatusCallback statusCallback) {
        if (existingAccessToken != null) {
            Utility.logd(TAG, "Import Token V2");
            Session session = Session.getActiveSession();
            if (session == null) {
                Session newSession = new Session(context.getApplicationContext(), Utility.getMetadataApplicationId(context), tokenCachingStrategy);
                // The token string is wrapped with its other fields left null.
                AccessToken accessToken = AccessToken.createFromExistingAccessToken(existingAccessToken, null, null, null, null);
                newSession.open(accessToken, statusCallback);
                Session.setActiveSession(newSession);
            }
        }
    }


    /**
     * Builds a fresh active session when none exists or the current one is closed, then opens it
     * for read unless it is already open.
     */
    public void login(final String... permission) {
        Session session = Session.getActiveSession();

        if (session == null || session.getState().isClosed()) {
            session = new Session.Builder(activity).setApplicationId(Utility.getMetadataApplicationId(activity)).setTokenCachingStrategy
                    (tokenCachingStrategy).build();

            Session.setActiveSession(session);

        }

        if (!session.isOpened()) {
            Utility.logd(TAG, "OpenRequest");

            Session.OpenRequest openRequest = new Session.OpenRequest(activity);
            // A request code of 0 leaves the SDK default in place.
            if (requestCode != 0) {
                openRequest.setRequestCode(requestCode);
            }
            // Null only when the caller passes null explicitly; calling with no arguments sets an
            // empty permission list.
            if (permission != null) {
                List<String> permissionList = Arrays.asList(permission);
                openRequest.setPermissions(permissionList);
            }
            if (loginBehavior != null) {
                openRequest.setLoginBehavior(loginBehavior);
            }
            session.openForRead(openRequest);
        } else {
            Utility.logd(TAG, "Already opened.");
        }
    }

    public boolean hasPublishPermission() {
        return hasPermission(PUBLISH_PERMISSION);
    }

    public void requestPublishPermission() {
        requestPermissions(PUBLISH_PERMISSION);
    }

    /**
     * Returns false when there is no active session.
     */
    public boolean hasPermission(String permission) {
        Session session = Session.getActiveSession();
        boolean permissionExists = false;
        Utility.logd(TAG, "hasPermission for session " + session);
        if (session != null) {
            if (session.getPermissions().contains(permission)) {
                permissionExists = true;
            }
        }
        return permissionExists;
    }

    /**
     * Needs at least one permission, because the log line reads permissions[0]. Does nothing
     * without an active session.
     */
    public void requestPermissions(String... permissions) {
        Session session = Session.getActiveSession();
        if (session != null) {
            Utility.logd(TAG, "PermissionRequests " + permissions[0] + " ... " + permissions.length);
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, Arrays.asList(permissions));
            if (requestCode != 0) {
                newPermissionsRequest.setRequestCode(requestCode);
            }
            if (loginBehavior != null) {
                newPermissionsRequest.setLoginBehavior(loginBehavior);
            }
            try {
                session.requestNewPublishPermissions(newPermissionsRequest);
            } catch (UnsupportedOperationException e) {
                Utility.logd(TAG, e);
                session.postStateChange(session.getState(), session.getState(), e);
            }
        }
    }

    /**
     * Only an opened session is closed, which also clears its cached token information.
     */
    public void logout() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * With force the token is extended regardless; otherwise the SDK decides whether extension is
     * due.
     */
    public void extendAccessTokenIfNeeded(boolean force) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (force) {
                session.extendAccessToken();
            } else {
                session.extendAccessTokenIfNeeded();
            }
        }
    }

    /**
     * Null when there is no active session.
     */
    public String getAccessToken() {
        String token = null;
        Session session = Session.getActiveSession();
        if (session != null) {
            token = session.getAccessToken();
        }
        return token;
    }

    /**
     * Expiration as epoch milliseconds, or 0 when there is no active session.
     */
    public long getAccessExpires() {
        long expireDate = 0;
        Session session = Session.getActiveSession();
        if (session != null) {
            expireDate = session.getExpirationDate().getTime();
        }
        return expireDate;
    }
}
