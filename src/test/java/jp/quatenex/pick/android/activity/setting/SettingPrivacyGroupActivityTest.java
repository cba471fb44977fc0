/*
 * Creates a privacy group from the settings' privacy screen and checks two results: the stub
 * server stores the group under the typed name, and the app moves on to the member choice screen.
 * The create row is found by its string resource text, the name is typed into the dialog's editor,
 * and the positive button sends it. The stored groups are then read back through PrivacyAPI as the
 * user logged in during setUp.
 */
package jp.quatenex.pick.android.activity.setting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.api.PrivacyAPI;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.PrivacySelectFrameFragmentActivity;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroup;

/** Privacy groups from the settings: a new group reaches the server, then its members are chosen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingPrivacyGroupActivityTest {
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
    public void newGroupReachesTheServerAndOpensMemberChoice() throws Exception {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.settings_btn).performClick();
        SettingActivity settings = PickUiTestSupport.next(main, SettingActivity.class);
        settings.onClickPrivacy(null);
        final SettingPrivacyGroupActivity groups = PickUiTestSupport.next(settings, SettingPrivacyGroupActivity.class);

        // the list's "create" row, by its label
        final String create = groups.getString(R.string.exception_create_list);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(groups, create));
        // findText searches the whole decor view, so the row is found wherever the list placed it.
        PickUiTestSupport.findText(groups.getWindow().getDecorView(), create).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) PickUiTestSupport.findEditor(dialog.getWindow().getDecorView())).setText("family");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The member choice screen is started after the create request, so the test polls for a
        // started activity before calling next.
        PickUiTestSupport.waitFor(() -> org.robolectric.Shadows.shadowOf(groups).peekNextStartedActivity() != null);
        PickUiTestSupport.next(groups, PrivacySelectFrameFragmentActivity.class);
        List<PrivacyGroup> saved = new PrivacyAPI().getPrivacyGroupList(new HashMap<String, String>()).list;
        // The first stored group must carry the typed name, which assumes the user had no other
        // group before this test.
        assertEquals("family", saved.get(0).name);
    }
}
