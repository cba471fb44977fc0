/*
 * Logs in once in setUp, walks from the main frame's settings button to the settings screen and on
 * to the account screen, then logs out there through the confirmation dialog. LoginFacade is read
 * both before and after the logout, so the test shows that the logout changed the login state, not
 * the navigation.
 */
package jp.quatenex.pick.android.activity.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickAccountActivity;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;

/** Settings from the main screen: the account screen logs the user out. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingActivityTest {
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "ken");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void accountScreenLogsOut() throws Exception {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.settings_btn).performClick();
        SettingActivity settings = PickUiTestSupport.next(main, SettingActivity.class);
        // The click handler is called directly with a null view, so it must not need the clicked
        // view.
        settings.onClickAccount(null);
        final PickAccountActivity account = PickUiTestSupport.next(settings, PickAccountActivity.class);
        // Checked here so that a failure before the logout can be told apart from a logout that
        // did not happen.
        assertTrue(LoginFacade.isLogined());

        account.findViewById(R.id.logoutBtn).performClick();
        // The logout button opens a confirmation dialog, and its positive button is pressed to go
        // on.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The account screen finishes once the logout is done, which may come after background
        // work, hence the wait instead of an immediate assertion.
        PickUiTestSupport.waitFor(() -> account.isFinishing());
        assertFalse(LoginFacade.isLogined());
    }
}
