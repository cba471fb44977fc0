/*
 * Base for screens that link social accounts. onCreate builds one AuthManager, then makes a
 * SocialServiceController that shares it for each type from SocialHelper.getSocialTypeList that
 * newSocialService can build. onPostCreate loads each account's stored state. The lifecycle
 * callbacks are forwarded to the AuthManager, and its results come back through the OnAuthListener
 * methods, which look up the controller by social type. The activity joins the Share singleton's
 * listeners in onCreate and leaves them in onDestroy.
 */
package jp.quatenex.pick.android.share.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.common.share.AuthManager;
import jp.quatenex.common.share.OnAuthListener;
import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.android.activity.BaseActivity;
import jp.quatenex.pick.android.helper.SocialHelper;
import jp.quatenex.pick.android.share.controller.SocialServiceController;
import jp.quatenex.pick.android.share.listener.ShareChangeListener;
import jp.quatenex.pick.android.share.listener.SocialServiceChangeListener;
import jp.quatenex.pick.android.share.model.Facebook;
import jp.quatenex.pick.android.share.model.Renren;
import jp.quatenex.pick.android.share.model.Share;
import jp.quatenex.pick.android.share.model.SocialService;
import jp.quatenex.pick.android.share.model.Twitter;
import jp.quatenex.pick.android.share.model.Weibo;

/**
 * Activity that can link social accounts: holds the AuthManager, one
 * SocialServiceController per social type, and reports account and share changes to the
 * subclass (onSocialServiceChanged/onShareChanged).
 */
public abstract class BaseShareActivity extends BaseActivity implements SocialServiceChangeListener, ShareChangeListener, OnAuthListener {

    /**
     * Created in onCreate before any controller, because every controller is built around this
     * same instance.
     */
    protected AuthManager authManager;
    /**
     * Keyed by social type. A type with no entry makes disconnect and the auth callbacks do
     * nothing for it rather than fail.
     */
    protected final Map<SocialType, SocialServiceController> socialServiceControllers = new HashMap<SocialType, SocialServiceController>();
    /** The social type whose connection the user asked for last, until it reports connected. */
    protected SocialType lastConnectSocialService;

    /**
     * Subclasses can clear these flags before onResume runs to skip the token extension or the
     * release-status check.
     */
    protected boolean extendAccessTokenIfNeededOnResume = true;
    protected boolean checkInfoReleaseStatusOnResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed both as context and as the OnAuthListener that receives
        // onSuccess, onPermissionUpdated and onError.
        authManager = new AuthManager(this, this);
        authManager.onCreate(savedInstanceState);
        for (SocialType socialType : SocialHelper.getSocialTypeList()) {
            SocialService socialService = newSocialService(socialType);
            // A type outside the four cases in newSocialService gets null here, so it has no
            // controller and no row on any screen built from the map.
            if (socialService != null) {
                socialServiceControllers.put(socialType, new SocialServiceController(authManager, socialService));
            }
        }
        // Paired with the removal in onDestroy, so the singleton stops reporting to this activity
        // once it is gone.
        Share.getInstance(this).addShareChangeListener(this);
    }

    private SocialService newSocialService(SocialType socialType) {
        switch (socialType) {
        case FACEBOOK:
            return new Facebook(this, this);
        case TWITTER:
            return new Twitter(this, this);
        case WEIBO:
            return new Weibo(this, this);
        case RENREN:
            return new Renren(this, this);
        default:
            // Null tells onCreate to leave this type out of the controller map.
            return null;
        }
    }

    /**
     * The stored accounts are loaded once the subclass has built its views, so that their change
     * reports can reach them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        for (SocialServiceController controller : socialServiceControllers.values()) {
            controller.getData().load();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        authManager.onResume();
        if (extendAccessTokenIfNeededOnResume) {
            try {
                // An exception thrown while extending the token is caught and dropped, so onResume
                // still goes on to the release-status check.
                authManager.extendAccessTokenIfNeeded();
            } catch (Exception e) {
            }
        }
        if (checkInfoReleaseStatusOnResume) {
            SocialHelper.checkInfoReleaseStatusEx(this, socialServiceControllers, null);
        }
    }

    @Override
    protected void onPause() {
        // AuthManager is paused before the superclass, the reverse of onResume, where it resumes
        // after it.
        authManager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Share.getInstance(this).removeShareChangeListener(this);
        authManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        authManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed on to AuthManager after the superclass has seen it, whatever the
        // request code.
        authManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Signs the account of the given type out and forgets its token.
     */
    public void disconnect(SocialType socialType, boolean showDialog) {
        // An unknown type does nothing, and showDialog only decides whether the controller toasts
        // after clearing.
        SocialServiceController controller = socialServiceControllers.get(socialType);
        if (controller != null) {
            controller.clearData(showDialog);
        }
    }

    @Override
    public void onSuccess(SocialType socialType, String token, String tokenSecret, String openId) {
        SocialServiceController controller = socialServiceControllers.get(socialType);
        if (controller != null) {
            // The controller stores the token and the secret, turning null into an empty string.
            // It then activates and saves the account and clears its processing flag.
            controller.onAuthSuccess(token, tokenSecret);
        }
    }

    /**
     * A permission update that lacks the publish permission means posting there will fail.
     */
    @Override
    public void onPermissionUpdated(SocialType socialType, String token, List<String> permissions) {
        SocialServiceController controller = socialServiceControllers.get(socialType);
        // Saves only a non-null token that differs from the stored one. For example, with "a"
        // stored, an incoming "b" is saved, while an incoming null or "a" leaves the store
        // untouched.
        if (controller != null && token != null && !token.equals(controller.getData().getAccessToken())) {
            controller.getData().setAccessToken(token);
            controller.getData().save();
        }
        // A null list counts as lacking publish. This check runs even when no controller exists
        // for the type.
        if (permissions == null || !permissions.contains(AuthManager.FACEBOOK_PERMISSION_PUBLISH)) {
            onUpdatePermissionFailed(socialType);
        }
    }

    @Override
    public void onError(SocialType socialType) {
        SocialServiceController controller = socialServiceControllers.get(socialType);
        if (controller != null) {
            // The controller clears its processing flag and toasts a failure, unless the fail
            // dialog was disabled for this one call.
            controller.onAuthError();
        }
    }

    /**
     * Empty hook that subclasses override to react to a missing publish permission.
     */
    protected void onUpdatePermissionFailed(SocialType socialType) {
    }
}
