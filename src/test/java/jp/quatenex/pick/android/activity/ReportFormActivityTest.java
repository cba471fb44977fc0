/*
 * Runs the report flow against the stub API server that PickUiTestSupport starts before each test
 * and stops after it. The first test creates a group-only post through the API clients and logs in
 * as a group member. It then opens the post's end screen, fills the form's three choice dialogs,
 * confirms on the agree screen and reads back the report the stub recorded. The second test starts
 * the form directly with a content URL and checks that a half-filled form only shows a toast: no
 * screen is started, the form stays open and the stub stores nothing.
 */
package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.api.PrivacyAPI;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.stub.PickApiServer;

/** Reporting a post shared with a privacy group: the form, then the agree screen, sends the report to the server; an incomplete form is not sent. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReportFormActivityTest {
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server handle.
     */
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * Clicks a form field to open its choice dialog, then picks the first item of the latest
     * AlertDialog; this relies on the click showing the dialog at once, since getLatestDialog is
     * read immediately afterwards.
     */
    private static void choose(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
    }

    @Test
    public void privatePostIsReportedThroughTheAgreeScreen() throws Exception {
        // sora shares a post with a group holding mio
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        // The group is made while logged in as the poster and holds the member's user hash, so the
        // post below is shared with the user who logs in next.
        long group = new PrivacyAPI().createPrivacyGroup("friends", Collections.singletonList(PickApiServer.userHashOf("mio")));
        // Posted before the login switch, so the post belongs to the first user and the report is
        // made by someone else.
        Post post = new PostAPI().postText(0, group, "for friends only", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostEndActivity.class);
        intent.putExtra("postId", post.postId);
        final PostEndActivity end = Robolectric.buildActivity(PostEndActivity.class, intent).setup().get();
        // The end screen loads the post in the background; waiting for its text means the more
        // button acts on a loaded post.
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(end, "for friends only"));
        end.findViewById(R.id.more_btn).performClick();
        // next is expected to return the ReportFormActivity that the more button started.
        ReportFormActivity form = PickUiTestSupport.next(end, ReportFormActivity.class);

        choose(form, R.id.report_reason_text);
        choose(form, R.id.report_area_text);
        choose(form, R.id.report_kind_text);
        form.findViewById(R.id.button_report_confirm).performClick();
        final ReportAgreeActivity agree = PickUiTestSupport.next(form, ReportAgreeActivity.class);
        agree.findViewById(R.id.report_agree_button).performClick();

        PickUiTestSupport.waitFor(() -> agree.isFinishing());
        // The first report the stub recorded is the one the agree button sent.
        JsonObject report = servers.fixture.server.reports.get(0);
        assertEquals(post.getUrl(), report.get("contentUrl").getAsString());
        // The expected target and reason value follow from picking the first item in each of the
        // three dialogs, and the content URL from the post itself.
        assertEquals("PT", report.get("abuseTargetStr").getAsString());
        assertEquals(29, report.get("reasonValue").getAsInt());
        // the agree screen's answer closes the form
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, shadowOf(agree).getResultCode(), null);
        assertTrue(form.isFinishing());
    }

    @Test
    public void incompleteFormIsNotSent() throws Exception {
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportFormActivity.class);
        // Extras are set directly instead of coming from a post screen, so this form has a content
        // URL but no post behind it on the server.
        intent.putExtra(ReportFormActivity.Extra.CONTENT_URL, "http://pick.example/sora");
        intent.putExtra(ReportFormActivity.Extra.CONTENT_OPENED, true);
        ReportFormActivity form = Robolectric.buildActivity(ReportFormActivity.class, intent).setup().get();

        // a reason, but no area or kind
        choose(form, R.id.report_reason_text);
        form.findViewById(R.id.button_report_confirm).performClick();

        // Waiting for the toast makes the following checks run after the form has rejected the
        // missing choices.
        PickUiTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(form.isFinishing());
        // No started activity means the agree screen was never opened.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(servers.fixture.server.reports.isEmpty());
    }
}
