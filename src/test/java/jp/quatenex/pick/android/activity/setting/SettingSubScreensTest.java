/*
 * Each test starts on a settings screen opened as a user opens it: logged in, then through the
 * main frame's settings button. The tests then drive one or more sub-screens through their click
 * handlers and dialogs. After each change they read the value back from the stub server through
 * the API clients, polling with waitFor because the screens save in the background, so the
 * assertions check what was stored rather than what is displayed. The push test also runs the push
 * registration service by hand, and the block test switches logins to learn another user's
 * nickname.
 */
package jp.quatenex.pick.android.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashMap;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.BBSHelpActivityEx;
import jp.quatenex.pick.android.activity.MyCoverMessageActivity;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.api.BlockAPI;
import jp.quatenex.pick.android.api.CoverAPI;
import jp.quatenex.pick.android.api.PushAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.helper.frame.MyHeaderFrame;
import jp.quatenex.pick.android.push.C2DMServer;
import jp.quatenex.pick.android.push.Device;
import jp.quatenex.pick.android.sound.SoundProvider;
import com.google.android.c2dm.C2DMRegistrationService;

/** The settings' sub-screens, opened from the settings as the app opens them, each saving on the server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingSubScreensTest {
    private PickUiTestSupport servers;
    /**
     * Set in setUp, so every test begins on a freshly opened settings screen.
     */
    private SettingActivity settings;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "ken");
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.settings_btn).performClick();
        settings = PickUiTestSupport.next(main, SettingActivity.class);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void profileIntroductionAndLanguageAreSaved() throws Exception {
        // The null argument reads the logged-in user's own profile, and the nickname later shows
        // that the profile screen has loaded.
        final String nick = new UserProfileAPI().getUserProfileInformation(null).userNick;
        settings.onClickProfile(null);
        final SettingProfileActivity profile = PickUiTestSupport.next(settings, SettingProfileActivity.class);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(profile, nick));

        ((View) profile.findViewById(R.id.introduction_textview).getParent()).performClick();
        final SettingWriteProfileActivty write = PickUiTestSupport.next(profile, SettingWriteProfileActivty.class);
        ((EditText) write.findViewById(R.id.write_edit)).setText("I sail at dawn");
        // Confirm is called directly, and waiting for the write screen to finish orders the
        // read-back after the save.
        write.onClickConfirmBtn(null);
        PickUiTestSupport.waitFor(() -> write.isFinishing());
        assertEquals("I sail at dawn", new UserProfileAPI().getUserProfileInformation(null).profile);

        ((View) profile.findViewById(R.id.language_hint).getParent()).performClick();
        final SettingLanguageActivity language = PickUiTestSupport.next(profile, SettingLanguageActivity.class);
        language.findViewById(R.id.setting_language_layout1).performClick();
        // Item 1 of the language dialog is chosen; the check below only requires the first saved
        // language code to differ from "0".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        language.onClickConfirmBtn(null);
        PickUiTestSupport.waitFor(() -> language.isFinishing());
        assertFalse("0".equals(new UserProfileAPI().getUserProfileInformation(null).userProfileDetail.languageCodeList.get(0)));
    }

    @Test
    public void profileCountryAndResidenceAreSaved() throws Exception {
        settings.onClickProfile(null);
        final SettingProfileActivity profile = PickUiTestSupport.next(settings, SettingProfileActivity.class);
        // Waiting for settings_layout to be visible keeps the country click from running before
        // the screen shows its content.
        PickUiTestSupport.waitFor(() -> profile.findViewById(R.id.settings_layout).getVisibility() == View.VISIBLE);

        // the country dialog lists the countries; Japan is picked and saved
        ((View) profile.findViewById(R.id.country_hint).getParent()).performClick();
        final AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(countries.getWindow().getDecorView(), "Japan"));
        ListView list = (ListView) countries.findViewById(R.id.setting_country_listview);
        // Walks the adapter row by row until one reads Japan, so the test does not rely on the
        // list order; each row is cast to a TextView.
        int japan = 0;
        while (!"Japan".equals(((TextView) list.getAdapter().getView(japan, null, list)).getText().toString())) {
            japan++;
        }
        // performItemClick with the found view and position selects the row as a tap would, and
        // the positive button then saves it.
        list.performItemClick(list.getAdapter().getView(japan, null, list), japan, japan);
        countries.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server is polled because the save runs in the background.
        PickUiTestSupport.waitFor(() -> new UserProfileAPI().getUserProfileInformation(null).userProfileDetail.residence.code == UserProfileAPI.CODE_JAPAN_COUNTRY);

        // Japan opens the residence row: its dialog lists the prefectures; Tokyo (13) is saved and shown
        PickUiTestSupport.waitFor(() -> profile.findViewById(R.id.residence).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.residence).performClick();
        final AlertDialog residences = ShadowAlertDialog.getLatestAlertDialog();
        // Waiting for Hokkaido shows that the prefectures have loaded before an index is clicked.
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(residences.getWindow().getDecorView(), "Hokkaido"));
        shadowOf(residences).clickOnItem(13);
        PickUiTestSupport.waitFor(() -> new UserProfileAPI().getUserProfileInformation(null).userProfileDetail.residence.code == 13);
        // Both the stored code and the row's text are checked, so the choice must reach the server
        // and the screen.
        PickUiTestSupport.waitFor(() -> "Tokyo".equals(((TextView) profile.findViewById(R.id.residence_hint)).getText().toString()));
    }

    @Test
    public void pushSettingIsSentAndBlockedUserUnblocked() throws Exception {
        // push: the first visit has the device registered with the push service, then the setting goes to the server
        Application app = RuntimeEnvironment.getApplication();
        // Zeroes the private static c2dmRegisterTime through reflection so that opening the push
        // screen asks for a new registration, as on a first visit.
        Field last = C2DMServer.class.getDeclaredField("c2dmRegisterTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        // Push is enabled on the device before the screen opens.
        new Device(app).setPushEnable(true);
        settings.onClickPush(null);
        PickUiTestSupport.next(settings, SettingPushActivity.class);
        // Robolectric records started services instead of running them; the loop skips other
        // recorded services until the REGISTER request.
        Intent request = shadowOf(app).getNextStartedService();
        while (!"com.google.android.c2dm.intent.REGISTER".equals(request.getAction())) {
            request = shadowOf(app).getNextStartedService();
        }
        // Runs the registration service with the recorded intent, because Robolectric does not
        // start services on its own.
        Robolectric.buildService(C2DMRegistrationService.class, request).create().startCommand(0, 1);
        final Device device = new Device(app);
        // The wait needs both a registration id stored on the device and the server accepting that
        // id as valid.
        PickUiTestSupport.waitFor(() -> device.getRegistrationId() != null && new PushAPI().isValid(device.getRegistrationId()));
        // Opened a second time, so the screen now reads the registered device.
        settings.onClickPush(null);
        final SettingPushActivity push = PickUiTestSupport.next(settings, SettingPushActivity.class);
        PickUiTestSupport.waitFor(() -> push.findViewById(R.id.settings_layout).getVisibility() == View.VISIBLE);
        push.findViewById(R.id.push_pick_btn).performClick();
        // The click on the pick button is confirmed by polling the server until that setting reads
        // false.
        PickUiTestSupport.waitFor(() -> !new PushAPI().getPushSetting(device.getRegistrationId()).pushSetting.pick);

        // block by nickname, then unblock from the list
        servers.logIn(app, "hana");
        final String hana = new UserProfileAPI().getUserProfileInformation(null).userNick;
        servers.logIn(app, "ken");
        settings.onClickBlock(null);
        final SettingBlockActivity block = PickUiTestSupport.next(settings, SettingBlockActivity.class);
        ((EditText) block.findViewById(R.id.block_edittext)).setText(hana);
        block.findViewById(R.id.block_btn).performClick();
        final ListView list = (ListView) block.findViewById(R.id.refreshable_list);
        // The adapter count includes header and footer views, so they are subtracted; one
        // remaining row means the blocked user is listed.
        PickUiTestSupport.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        assertEquals(1, new BlockAPI().getBlockUser(20, new HashMap<String, String>()).size());
        // The row is built from the adapter at the first position after the headers, and its
        // unblock button triggers the removal that the wait below checks on the server.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.user_unblock).performClick();
        PickUiTestSupport.waitFor(() -> new BlockAPI().getBlockUser(20, new HashMap<String, String>()).size() == 0);
    }

    @Test
    public void coverMessageIsSavedAndShown() throws Exception {
        settings.onClickHomeSetting(null);
        SettingMyActivity my = PickUiTestSupport.next(settings, SettingMyActivity.class);
        my.onClickHomeMessage(null);
        final SettingMyCoverMessageActivity cover = PickUiTestSupport.next(my, SettingMyCoverMessageActivity.class);
        PickUiTestSupport.waitFor(() -> cover.findViewById(R.id.settings_layout).getVisibility() == View.VISIBLE);

        cover.onClickMessageActivity(null);
        final MyCoverMessageActivity messages = PickUiTestSupport.next(cover, MyCoverMessageActivity.class);
        ((EditText) messages.findViewById(R.id.my_message_input_edit)).setText("gone fishing");
        messages.findViewById(R.id.my_message_input_button).performClick();
        // The message is saved when the input button is pressed, before the cover screen's own
        // confirm.
        PickUiTestSupport.waitFor(() -> "gone fishing".equals(new CoverAPI().getCoverMessageSetting().lastUserCoverMessage));

        // the message hidden on the home
        cover.findViewById(R.id.message_show_toggle).performClick();
        // Confirm sends the toggled show flag, and the wait for finishing orders the read-back
        // after it.
        cover.onClickConfirmBtn(null);
        PickUiTestSupport.waitFor(() -> cover.isFinishing());
        assertFalse(new CoverAPI().getCoverMessageSetting().messageShowFlag);

        // another cover skin
        my.onClickCoverSkin(null);
        final SettingMyCoverSkinActivity coverSkin = PickUiTestSupport.next(my, SettingMyCoverSkinActivity.class);
        // the home's header is loaded first: the skin it shows is the one to change
        PickUiTestSupport.waitFor(() -> coverSkin.getInstance() != null && ((MyHeaderFrame.MyHeaderFrameState) coverSkin.getInstance()).userProfile != null);
        ((ViewGroup) coverSkin.findViewById(R.id.skin_sample_layout)).getChildAt(1).findViewById(R.id.home_skin_sample).performClick();
        coverSkin.onClickConfirmBtn(null);
        PickUiTestSupport.waitFor(() -> SkinType.getIndexToType(1).equals(new UserProfileAPI().getUserProfileInformation(null).coverSkinType));

        // another home background
        my.onClickBackgroundSkin(null);
        final SettingMyHomeSkinActivity homeSkin = PickUiTestSupport.next(my, SettingMyHomeSkinActivity.class);
        PickUiTestSupport.waitFor(() -> homeSkin.findViewById(R.id.settings_layout).getVisibility() == View.VISIBLE);
        ViewGroup backgrounds = (ViewGroup) homeSkin.findViewById(R.id.skin_background_layout);
        // The last background is picked, whatever the count of backgrounds.
        View last = backgrounds.getChildAt(backgrounds.getChildCount() - 1);
        last.findViewById(R.id.home_skin_sample).performClick();
        homeSkin.onClickConfirmBtn(null);
        // The expected type is read from the tag the screen set on the chosen view, so the check
        // follows whichever background is last.
        final String chosen = String.valueOf(last.getTag(R.id.tag_cover_skin_type));
        PickUiTestSupport.waitFor(() -> chosen.equals(new UserProfileAPI().getUserProfileInformation(null).homeSkinType));
    }

    @Test
    public void soundHelpAndLegalNoticeOpen() throws Exception {
        settings.onClickSound(null);
        SettingSoundActivity sound = PickUiTestSupport.next(settings, SettingSoundActivity.class);
        // The toggle is checked right after the click, with no wait, and must invert whatever
        // value it had before.
        boolean before = SoundProvider.getInstance(sound).isSoundEnable(SoundProvider.TYPE.TYPE_LIST_REFRESH);
        sound.findViewById(R.id.setting_sound_refresh_btn).performClick();
        assertEquals(!before, SoundProvider.getInstance(sound).isSoundEnable(SoundProvider.TYPE.TYPE_LIST_REFRESH));

        // Help and the legal notice only have to start their screens; their content is not
        // examined.
        settings.onClickHelp(null);
        PickUiTestSupport.next(settings, BBSHelpActivityEx.class);
        settings.onClickLegal(null);
        PickUiTestSupport.next(settings, SettingLegalNoticeActivity.class);
    }
}
