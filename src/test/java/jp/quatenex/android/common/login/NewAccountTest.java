/*
 * Tests account creation in NewAccountActivity and SNS account linking in NewLinkAccountActivity
 * against a login server started by LoginTestSupport, using the default UI type. fillNewAccount
 * opens the new-account screen from the login screen's button by taking the recorded intent and
 * building it, then types the name, email and password. findCheckBox walks the window's view tree
 * and returns the first CheckBox, which the tests tick as the terms agreement before registering.
 * As in the other screen tests, a finished screen's result is handed back with receiveResult, and
 * waitFor runs the main looper until background replies land.
 */
package jp.quatenex.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import jp.quatenex.android.common.login.sns.OAuthType;
import jp.quatenex.android.common.login.ui.ClearableEditText;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.stub.login.LoginServer;

/**
 * Creating an account (NewAccountActivity) and linking an SNS account (NewLinkAccountActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewAccountTest {

    /**
     * Made in setUp and stopped in tearDown, once per test.
     */
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        server = LoginTestSupport.startServer(LoginServer.DEFAULT_SESSION_LIFETIME);
        LoginTestSupport.configure(RuntimeEnvironment.getApplication());
        // The default login screen has the new-account button that fillNewAccount taps.
        LoginConfig.setLoginUiType(LoginConfig.LOGIN_UI_DEFAULT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Searches depth-first in child order and returns the first CheckBox found, or null if the
     * tree has none; the tests depend on the terms box coming first.
     */
    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private NewAccountActivity fillNewAccount(String name, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_new_account_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(NewAccountActivity.class.getName(), started.intent.getComponent().getClassName());
        // The screen must be started for result under this fixed request code.
        assertEquals(22125, started.requestCode);

        NewAccountActivity activity = Robolectric.buildActivity(NewAccountActivity.class, started.intent).setup().get();
        ((ClearableEditText) activity.findViewById(R.id.user_name_edit)).setText(name);
        ((ClearableEditText) activity.findViewById(R.id.email_edit)).setText(email);
        ((ClearableEditText) activity.findViewById(R.id.passwd_edit)).setText(password);
        return activity;
    }

    @Test
    public void createsAnAccountAndLogsIn() throws Exception {
        final NewAccountActivity activity = fillNewAccount("Jiro", "jiro@example.com", "secret123");
        findCheckBox(activity.getWindow().getDecorView()).performClick();
        activity.findViewById(R.id.register_account_btn).performClick();
        // Registration and login run in the background, so the looper is run until the screen
        // finishes.
        LoginTestSupport.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(LoginFacade.isLogined());
        assertEquals("Jiro", LoginFacade.getAccount().getNickname());
    }

    @Test
    public void refusedJoinsShowWhy() throws Exception {
        // Joined in advance so that the form's email is already taken.
        LoginTestSupport.join("taken@example.com", "secret123", "Someone");

        // Nothing is sent before the terms are agreed to.
        NewAccountActivity activity = fillNewAccount("Jiro", "taken@example.com", "short");
        activity.findViewById(R.id.register_account_btn).performClick();
        // With the terms not agreed, the error stays GONE, showing that nothing was sent.
        assertEquals(View.GONE, activity.findViewById(R.id.error_text1).getVisibility());

        findCheckBox(activity.getWindow().getDecorView()).performClick();
        activity.findViewById(R.id.register_account_btn).performClick();
        final TextView error1 = (TextView) activity.findViewById(R.id.error_text1);
        // Both errors come from the server's reply, so the test waits for the first one to show.
        LoginTestSupport.waitFor(() -> error1.getVisibility() == View.VISIBLE);

        assertEquals("This email address is already registered.", error1.getText().toString());
        // "short" has 5 characters, one fewer than the 6 that the message asks for.
        assertEquals("The password must have at least 6 characters.",
                ((TextView) activity.findViewById(R.id.error_text2)).getText().toString());
        // A refused password is cleared for retyping.
        assertEquals("", ((ClearableEditText) activity.findViewById(R.id.passwd_edit)).getText());
        assertFalse(activity.isFinishing());
        assertFalse(LoginFacade.isLogined());
    }

    @Test
    public void unlinkedTwitterAccountIsLinkedThenLoggedIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Passes Twitter OAuth credentials to the login screen as if the SNS sign-in had returned
        // them, for an account the server has not linked.
        login.loginNaverFromOauth(OAuthType.TWITTER, "tw-token", "tw-secret", "taro_tw", "taro_tw");
        // The server's reply arrives in the background, and only then does the screen start the
        // link screen.
        LoginTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(NewLinkAccountActivity.class.getName(), started.intent.getComponent().getClassName());
        assertFalse(LoginFacade.isLogined());

        final NewLinkAccountActivity link = Robolectric.buildActivity(NewLinkAccountActivity.class, started.intent).setup().get();
        // The link screen shows the SNS screen name passed in above.
        assertEquals("taro_tw", ((TextView) link.findViewById(R.id.login_link_name)).getText().toString());
        ((ClearableEditText) link.findViewById(R.id.email_edit)).setText("Taro");
        link.findViewById(R.id.register_account_btn).performClick();
        LoginTestSupport.waitFor(link::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());

        Intent data = shadowOf(link).getResultIntent();
        // Handing the link result back makes the login screen log in with the new link and then
        // finish.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, data);
        LoginTestSupport.waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(LoginFacade.isLogined());
        assertEquals("Taro", LoginFacade.getAccount().getNickname());
    }
}
