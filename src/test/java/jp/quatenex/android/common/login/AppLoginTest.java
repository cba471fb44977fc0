package jp.quatenex.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.quatenex.android.common.login.ui.ClearableEditText;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;

/**
 * The app's login button: LoginFacade.login opens the login screen, which logs in with id and
 * password at the login server the app's settings name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLoginTest {

    private AppLoginSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = new AppLoginSupport(RuntimeEnvironment.getApplication());
        LoginTestSupport.join("user@example.com", "secret123", "Hanako");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void loginButtonLogsInAtTheConfiguredServer() throws Exception {
        MainFrameFragmentActivity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.onClickLoginBtn(null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());

        // The app's login screen offers the services; "Log in with ID" opens the form.
        LoginActivity buttons = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        buttons.onClickLoginFromNaverJapan(null);
        ShadowActivity.IntentForResult formStarted = shadowOf(buttons).getNextStartedActivityForResult();
        final LoginActivity form = Robolectric.buildActivity(LoginActivity.class, formStarted.intent).setup().get();
        ((ClearableEditText) form.findViewById(R.id.email_edit)).setText("user@example.com");
        ((ClearableEditText) form.findViewById(R.id.passwd_edit)).setText("secret123");
        form.findViewById(R.id.login_login_btn).performClick();
        LoginTestSupport.waitFor(form::isFinishing);
        shadowOf(buttons).receiveResult(formStarted.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(buttons).getResultCode());

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(buttons).getResultIntent());
        assertTrue(LoginFacade.isLogined());
        assertEquals("127.0.0.1", LoginFacade.getLoginCookie().getDomain());
        assertEquals("Hanako", LoginFacade.getAccount().getNickname());
    }
}
