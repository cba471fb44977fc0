/*
 * Runs the app's own settings screen with the application loaded lazily. setUp creates
 * AppLoginSupport first, then fetches the application, registers and logs in an account, and
 * builds SettingActivity. Each row click is followed by reading the intent it started through a
 * shadow and building the target activity from that intent. The account row leads to the account
 * screen, whose logout finishes it and starts the main screen. The news row starts the notice
 * board, and the help row opens a page whose WebView is found by a recursive search of the view
 * tree.
 */
package jp.quatenex.common.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.quatenex.android.common.login.AppLoginSupport;
import jp.quatenex.android.common.login.R;
import jp.quatenex.android.common.login.api.JoinAPIImpl;
import jp.quatenex.android.common.login.manager.LoginHelperImpl;
import jp.quatenex.common.android.notice.board.BoardActivity;
import jp.quatenex.pick.android.activity.BBSHelpActivityEx;
import jp.quatenex.pick.android.activity.PickAccountActivity;
import jp.quatenex.pick.android.activity.setting.SettingActivity;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;

/**
 * The settings screen of the app: the account (shown, then logged out), the notice board and the
 * help page.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppSettingsTest {

    private Application app;

    /**
     * Created in setUp and stopped in tearDown.
     */
    private AppLoginSupport servers;

    private SettingActivity settings;

    @Before
    public void setUp() throws Exception {
        // Created before RuntimeEnvironment.getApplication, the call that starts the lazily loaded
        // application.
        servers = new AppLoginSupport();
        app = RuntimeEnvironment.getApplication();
        new JoinAPIImpl("pick://").doJoin("shiro@example.com", "secret123", "Shiro", false);
        new LoginHelperImpl().naverLoginAndSaveLoginInfo(app, "shiro@example.com", "secret123");
        // Built only after the login, so the screen is created in the logged-in state.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * 30 rounds of a real 10 ms sleep, each followed by running every main-looper task that is
     * ready; the looper clock itself is not moved forward.
     */
    private static void idle() throws Exception {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void accountRowShowsTheAccountAndLogsOut() throws Exception {
        settings.onClickAccount(null);
        // The click passes a null view; the started intent is read from the settings activity's
        // shadow.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(PickAccountActivity.class.getName(), started.getComponent().getClassName());

        // The account screen is built from the started intent, so it gets the same extras the
        // click supplied.
        PickAccountActivity account = Robolectric.buildActivity(PickAccountActivity.class, started).setup().get();
        idle();
        assertEquals("Shiro", ((TextView) account.findViewById(R.id.userNameText)).getText().toString());
        assertEquals("shiro@example.com", ((TextView) account.findViewById(R.id.userEmailText)).getText().toString());

        account.findViewById(R.id.logoutBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirmation before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(LoginFacade.isLogined());
        assertTrue(account.isFinishing());
        // The app goes back to its main screen.
        assertEquals(MainFrameFragmentActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newsRowOpensTheNoticeBoardAndHelpRowTheHelpPage() throws Exception {
        settings.onClickNews(null);
        // The board start is read from the application's shadow rather than the activity's,
        // because that is where it is recorded.
        Intent board = shadowOf(app).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        // This checks only that the board sets up without an exception.
        Robolectric.buildActivity(BoardActivity.class, board).setup();

        settings.onClickHelp(null);
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(BBSHelpActivityEx.class.getName(), help.getComponent().getClassName());
        BBSHelpActivityEx page = Robolectric.buildActivity(BBSHelpActivityEx.class, help).setup().get();
        // The WebView is searched for from the window's decor view, and its last loaded URL is
        // read from the shadow.
        String url = shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl();
        // Only the help path and its serviceId parameter are checked, not the full URL.
        assertTrue(url, url.contains("viewHelpPage.nhn?serviceId="));
    }

    /**
     * Depth-first and pre-order; returns the first WebView reached, or null when the tree has
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
