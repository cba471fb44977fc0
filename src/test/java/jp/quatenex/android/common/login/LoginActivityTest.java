/*
 * Tests the login screen against a login server started by LoginTestSupport, with the default UI
 * type and one joined account. typeAndLogin builds a LoginActivity, types the email and password,
 * taps login and returns without waiting. Tests that expect a server reply therefore call waitFor,
 * which runs the main looper until the screen finishes or an error shows. The empty-field checks
 * assert at once, because those errors appear before any request is made. One test also switches
 * to the LINE UI type, whose first screen has no form and opens a second LoginActivity for result.
 */
package jp.quatenex.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import jp.quatenex.android.common.login.ui.ClearableEditText;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.stub.login.LoginServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginActivityTest {

    /**
     * Started in setUp and stopped in tearDown, once per test.
     */
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        // The server must exist before the phase points at it, and the join needs both, so this
        // order matters.
        server = LoginTestSupport.startServer(LoginServer.DEFAULT_SESSION_LIFETIME);
        LoginTestSupport.configure(RuntimeEnvironment.getApplication());
        // The default type puts the email form on the first screen, which typeAndLogin relies on.
        LoginConfig.setLoginUiType(LoginConfig.LOGIN_UI_DEFAULT);
        LoginTestSupport.join("user@example.com", "secret123", "Hanako");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActivity typeAndLogin(String email, String password) {
        // A new activity on every call, so a second call in the same test starts from empty fields
        // and no error.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((ClearableEditText) activity.findViewById(R.id.email_edit)).setText(email);
        ((ClearableEditText) activity.findViewById(R.id.passwd_edit)).setText(password);
        activity.findViewById(R.id.login_login_btn).performClick();
        return activity;
    }

    @Test
    public void logsInWithIdAndPassword() throws Exception {
        final LoginActivity activity = typeAndLogin("user@example.com", "secret123");
        LoginTestSupport.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(LoginFacade.isLogined());
        // A non-empty user hash shows that login info was saved, not just that the screen
        // finished.
        assertFalse(LoginFacade.getUserHash().isEmpty());
        assertEquals("Hanako", LoginFacade.getAccount().getNickname());
    }

    @Test
    public void defaultScreenLogsInThroughTheIdLoginPage() throws Exception {
        // Overrides setUp's UI type for this test only; setUp sets it again before the next test.
        LoginConfig.setLoginUiType(LoginConfig.LOGIN_UI_WITH_LINE);
        final LoginActivity buttons = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This screen has only the service buttons; "Log in with ID" opens the form page.
        assertEquals(null, buttons.findViewById(R.id.email_edit));
        buttons.onClickLoginFromNaverJapan(null);
        ShadowActivity.IntentForResult started = shadowOf(buttons).getNextStartedActivityForResult();
        // The form is started under BaseLoginActivity's request code, which the buttons screen
        // uses to recognise the form's result.
        assertEquals(BaseLoginActivity.REQUEST_NAVER_JAPAN_LOGIN, started.requestCode);

        final LoginActivity form = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        ((ClearableEditText) form.findViewById(R.id.email_edit)).setText("user@example.com");
        ((ClearableEditText) form.findViewById(R.id.passwd_edit)).setText("secret123");
        form.findViewById(R.id.login_login_btn).performClick();
        LoginTestSupport.waitFor(form::isFinishing);

        // The form's result is delivered by hand, as Robolectric does not return it.
        shadowOf(buttons).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // An OK result from the form makes the buttons screen finish too, passing RESULT_OK on.
        assertTrue(buttons.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(buttons).getResultCode());
        assertTrue(LoginFacade.isLogined());
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStaysLoggedOut() throws Exception {
        final LoginActivity activity = typeAndLogin("user@example.com", "wrong-password");
        final TextView error = (TextView) activity.findViewById(R.id.error_text1);
        // The error is shown from the background reply, so the looper is run until it becomes
        // visible.
        LoginTestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);

        // The text comes from the login server's reply, not from the app's own strings.
        assertEquals("The email address or password is wrong.", error.getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(LoginFacade.isLogined());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        LoginActivity activity = typeAndLogin("", "");
        TextView error = (TextView) activity.findViewById(R.id.error_text1);

        // Both fields blank gives the combined message, shown at once without any waitFor.
        assertEquals(activity.getString(R.string.loginEmailAndPasswordBlank), error.getText().toString());

        activity = typeAndLogin("user@example.com", "");
        error = (TextView) activity.findViewById(R.id.error_text1);
        // Only the password blank gives a different, password-only message.
        assertEquals(activity.getString(R.string.loginPasswordNeeded), error.getText().toString());
        assertFalse(LoginFacade.isLogined());
    }

    @Test
    public void unknownAccountIsRefused() throws Exception {
        final LoginActivity activity = typeAndLogin("nobody@example.com", "secret123");
        final TextView error = (TextView) activity.findViewById(R.id.error_text1);
        LoginTestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);

        // Only a non-empty message is required here, not a particular wording.
        assertNotEquals("", error.getText().toString());
        assertFalse(LoginFacade.isLogined());
    }
}
