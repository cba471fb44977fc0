// Stand-in for the Facebook Android SDK 3 (com.facebook): a login session. Logging in starts the
// SDK's login screen (com.facebook.LoginActivity) for a result; a result with an "access_token"
// extra opens the session, anything else fails it. The token is kept in the session's
// TokenCachingStrategy, so a later session for the same app starts with it loaded. As in the SDK,
// state changes reach the status callbacks through the main thread's queue, so a callback that an
// activity adds back in onResume hears of a change made in its onActivityResult just before.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A login session whose token lives in a TokenCachingStrategy. The login behaviour of a request is
 * stored but never read or sent to the login screen, so all three values log in the same way here.
 * The SDK instead chooses between the Facebook app and a web dialog by that value.
 */
public class Session {

    /** A login request that is not given a request code uses this one. */
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static volatile Session activeSession;

    private final String applicationId;

    private final TokenCachingStrategy tokenCachingStrategy;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private SessionState state = SessionState.CREATED;

    private AccessToken accessToken;

    private AuthorizationRequest pendingRequest;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    Session(Context context, String applicationId, TokenCachingStrategy tokenCachingStrategy) {
        this.applicationId = applicationId;
        this.tokenCachingStrategy = tokenCachingStrategy != null ? tokenCachingStrategy
                : new SharedPreferencesTokenCachingStrategy(context, null);
        Bundle cached = this.tokenCachingStrategy.load();
        if (cached != null) {
            AccessToken token = new AccessToken(cached.getString(TokenCachingStrategy.TOKEN_KEY),
                    new Date(cached.getLong(TokenCachingStrategy.EXPIRATION_DATE_KEY, Long.MAX_VALUE)),
                    cached.getStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY));
            if (!token.isInvalid()) {
                accessToken = token;
                state = SessionState.CREATED_TOKEN_LOADED;
            }
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Only the static field changes here. The SDK's setActiveSession also sends local broadcasts
     * that announce the old session being unset and the new one being set.
     */
    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public final String getApplicationId() {
        return applicationId;
    }

    public final synchronized SessionState getState() {
        return state;
    }

    public final synchronized boolean isOpened() {
        return state.isOpened();
    }

    public final synchronized String getAccessToken() {
        return accessToken == null ? null : accessToken.getToken();
    }

    public final synchronized Date getExpirationDate() {
        return accessToken == null ? null : accessToken.getExpires();
    }

    public final synchronized List<String> getPermissions() {
        return accessToken == null ? Collections.<String>emptyList() : accessToken.getPermissions();
    }

    public final void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public final void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * Opens the session with a token obtained elsewhere.
     */
    public final void open(AccessToken token, StatusCallback callback) {
        addCallback(callback);
        SessionState old;
        synchronized (this) {
            old = state;
            accessToken = token;
            state = SessionState.OPENED;
        }
        saveToken();
        postStateChange(old, SessionState.OPENED, null);
    }

    /**
     * Opens with the cached token when there is one, otherwise starts the login screen.
     */
    public final void openForRead(OpenRequest request) {
        if (request != null) {
            addCallback(request.callback);
        }
        SessionState old;
        synchronized (this) {
            old = state;
            if (state == SessionState.CREATED_TOKEN_LOADED) {
                state = SessionState.OPENED;
            } else if (state == SessionState.CREATED && request != null) {
                state = SessionState.OPENING;
                pendingRequest = request;
            } else {
                throw new UnsupportedOperationException("Session: an attempt was made to open a session in state " + state);
            }
        }
        postStateChange(old, state, null);
        if (state == SessionState.OPENING) {
            request.start(applicationId);
        }
    }

    /**
     * Asks the login screen again for more permissions on an open session.
     */
    public final void requestNewPublishPermissions(NewPermissionsRequest request) {
        synchronized (this) {
            if (!state.isOpened()) {
                throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
            }
            pendingRequest = request;
        }
        request.start(applicationId);
    }

    /**
     * Takes the login screen's result. Returns false when the result is not for this session.
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        AuthorizationRequest request;
        synchronized (this) {
            request = pendingRequest;
            if (request == null || request.requestCode != requestCode) {
                return false;
            }
            pendingRequest = null;
        }
        String token = (resultCode == Activity.RESULT_OK && data != null) ? data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN) : null;
        SessionState old;
        SessionState now;
        Exception exception = null;
        synchronized (this) {
            old = state;
            if (token == null) {
                exception = new IllegalStateException("Log in attempt was cancelled or failed.");
                now = state.isOpened() ? state : SessionState.CLOSED_LOGIN_FAILED;
            } else {
                long expiresIn = data.getLongExtra(LoginActivity.EXTRA_EXPIRES_IN, 0);
                LinkedHashSet<String> permissions = new LinkedHashSet<String>(request.permissions);
                if (state.isOpened()) {
                    permissions.addAll(accessToken.getPermissions());
                }
                accessToken = new AccessToken(token, expiresIn > 0 ? new Date(System.currentTimeMillis() + expiresIn * 1000L) : null,
                        new ArrayList<String>(permissions));
                now = state.isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
            }
            state = now;
        }
        if (exception == null) {
            saveToken();
        }
        postStateChange(old, now, exception);
        return true;
    }

    public final void closeAndClearTokenInformation() {
        tokenCachingStrategy.clear();
        SessionState old;
        synchronized (this) {
            old = state;
            accessToken = null;
            state = SessionState.CLOSED;
        }
        postStateChange(old, SessionState.CLOSED, null);
    }

    private void saveToken() {
        Bundle bundle = new Bundle();
        synchronized (this) {
            bundle.putString(TokenCachingStrategy.TOKEN_KEY, accessToken.getToken());
            bundle.putLong(TokenCachingStrategy.EXPIRATION_DATE_KEY, accessToken.getExpires().getTime());
            bundle.putStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY, new ArrayList<String>(accessToken.getPermissions()));
        }
        tokenCachingStrategy.save(bundle);
    }

    void postStateChange(SessionState oldState, final SessionState newState, final Exception exception) {
        if (oldState == newState && exception == null && newState != SessionState.OPENED_TOKEN_UPDATED) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<StatusCallback> copy;
                synchronized (callbacks) {
                    copy = new ArrayList<StatusCallback>(callbacks);
                }
                for (StatusCallback callback : copy) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", appId:" + applicationId + "}";
    }

    public static final class Builder {
        private final Context context;
        private String applicationId;
        private TokenCachingStrategy tokenCachingStrategy;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setTokenCachingStrategy(TokenCachingStrategy tokenCachingStrategy) {
            this.tokenCachingStrategy = tokenCachingStrategy;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId, tokenCachingStrategy);
        }
    }

    static class AuthorizationRequest {
        final Activity activity;
        int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;
        List<String> permissions = Collections.emptyList();
        /**
         * Never read in this stub, so login always starts LoginActivity the same way.
         */
        SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
        StatusCallback callback;

        AuthorizationRequest(Activity activity) {
            this.activity = activity;
        }

        void start(String applicationId) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra(LoginActivity.EXTRA_APPLICATION_ID, applicationId);
            intent.putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static final class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        public OpenRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            this.loginBehavior = loginBehavior;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static final class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            this.permissions = permissions;
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            this.loginBehavior = loginBehavior;
            return this;
        }
    }
}
