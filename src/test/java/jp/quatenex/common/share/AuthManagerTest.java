/*
 * Drives AuthManager through a Facebook login, a publish-permission request and a logout, and
 * checks a Weibo token saved through SessionInfoStore, all under Robolectric. Each callback of the
 * shared listener appends one line to events, so every step is checked against the last entry. The
 * Facebook steps need the owner's lifecycle forwarded in order: onCreate and onResume before
 * callAuth, then for each login screen the manager starts, onPause, onActivityResult, onResume and
 * an idle of the main looper, which answerFacebook replays. setUp clears the static Facebook
 * session before every test, so no session carries over.
 */
package jp.quatenex.common.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.facebook.Session;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.common.share.util.GenericOAuth2SessionInfo;
import jp.quatenex.common.share.util.SessionInfoStore;

/**
 * Connecting SNS accounts for sharing: the Facebook session and the saved Weibo token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthManagerTest {

    /**
     * Listener callbacks in the order they arrived, each as its kind, the SocialType and the token
     * or permissions, e.g. "success FACEBOOK fb-share-token"; tests read only the last entry.
     */
    private final List<String> events = new ArrayList<String>();

    private final OnAuthListener listener = new OnAuthListener() {
        @Override
        public void onSuccess(SocialType socialType, String token, String tokenSecret, String openId) {
            events.add("success " + socialType + " " + token);
        }

        @Override
        public void onPermissionUpdated(SocialType socialType, String token, List<String> permissions) {
            // The list is appended through List.toString, so a granted publish_actions shows up
            // inside the brackets, which the first test finds with contains.
            events.add("permissions " + socialType + " " + permissions);
        }

        @Override
        public void onError(SocialType socialType) {
            events.add("error " + socialType);
        }
    };

    private Activity owner;

    @Before
    public void setUp() {
        // The active session is static Facebook SDK state; clearing it keeps a session opened by
        // an earlier test from answering this test's login.
        Session.setActiveSession(null);
        // Runs before any AuthManager is built, so every manager in these tests starts from this
        // Facebook setup.
        AuthInfo.initFaceBook("share-app-id", 0);
        // setup() takes the owner through create, start and resume, so the manager can start the
        // login screen for a result from it.
        owner = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A manager whose owner activity has passed onCreate and onResume, which it forwards. */
    private AuthManager newResumedManager() {
        AuthManager manager = new AuthManager(owner, listener);
        manager.onCreate(null);
        manager.onResume();
        return manager;
    }

    /**
     * Answers the Facebook login screen the manager started, as that screen does. The owner, covered
     * by it, forwards its onPause; when it closes the owner forwards the result, then its onResume.
     */
    private void answerFacebook(AuthManager manager, int resultCode, String token) {
        // Robolectric hands back the oldest unread started intent and drops it, so each call
        // consumes the screen opened by the preceding callAuth or requestPublishPermission; the
        // assert fails if that screen was not LoginActivity.
        ShadowActivity.IntentForResult started = shadowOf(owner).getNextStartedActivityForResult();
        assertEquals(com.facebook.LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        manager.onPause();
        // A cancelled screen returns no data, so passing a null token sends null here instead of
        // an intent without the token.
        Intent data = token == null ? null : new Intent().putExtra(com.facebook.LoginActivity.EXTRA_ACCESS_TOKEN, token);
        // The request code comes from the started intent, so the manager can recognise the result
        // as the one it asked for.
        manager.onActivityResult(started.requestCode, resultCode, data);
        manager.onResume();
        // Work posted to the main looper while the result was handled runs here, so the listener
        // has been called before the caller reads events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void facebookConnectsThenGetsPublishPermissionAndLogsOut() {
        AuthManager manager = newResumedManager();
        manager.callAuth(SocialType.FACEBOOK);
        answerFacebook(manager, Activity.RESULT_OK, "fb-share-token");
        assertEquals("success FACEBOOK fb-share-token", events.get(events.size() - 1));
        assertFalse(manager.hasPublishPermission(SocialType.FACEBOOK));

        // A second round trip through the login screen, this time for publishing; its answer
        // carries a new token.
        manager.requestPublishPermission(SocialType.FACEBOOK);
        answerFacebook(manager, Activity.RESULT_OK, "fb-share-token-2");
        // The last event doubles as the assert message, so a failure shows what the listener got
        // instead.
        assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).contains("publish_actions"));
        assertTrue(manager.hasPublishPermission(SocialType.FACEBOOK));

        manager.logout(SocialType.FACEBOOK);
        assertFalse(manager.hasPublishPermission(SocialType.FACEBOOK));
    }

    @Test
    public void cancelledFacebookLoginIsAnError() {
        AuthManager manager = newResumedManager();
        manager.callAuth(SocialType.FACEBOOK);
        answerFacebook(manager, Activity.RESULT_CANCELED, null);

        // A RESULT_CANCELED answer with no token must reach onError, not onSuccess.
        assertEquals("error FACEBOOK", events.get(events.size() - 1));
    }

    @Test
    public void savedWeiboTokenPastItsExpiryIsListedAsExpired() {
        // A token whose expiry lies one second in the past, saved under "weibo" before the manager
        // exists, so the manager finds it when it reads saved sessions.
        GenericOAuth2SessionInfo expired = new GenericOAuth2SessionInfo();
        expired.setAccessToken("weibo-token");
        expired.setAccessExpires(System.currentTimeMillis() - 1000);
        new SessionInfoStore(owner, "weibo", expired).save();

        AuthManager manager = new AuthManager(owner, listener);
        // Idling lets any work the constructor posted to the main looper finish before the expired
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, manager.getExpiredSnsList().size());
        assertEquals(SocialType.WEIBO, manager.getExpiredSnsList().get(0));
    }
}
