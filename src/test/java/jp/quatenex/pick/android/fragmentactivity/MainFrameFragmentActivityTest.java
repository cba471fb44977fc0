/*
 * Runs the main launcher screen against local stub servers through Robolectric, with a user logged
 * in before each case. Cases create posts through the API classes while logged in as one user,
 * often log back in as another, then build the screen and click tabs and toggles. They poll with
 * PickUiTestSupport.waitFor until the expected text or view appears. The link cases take the
 * ClickableSpan out of the post's text view, click it, and check the component and extras of the
 * intent the screen started. The network-error case stops the API server and starts a new one on
 * the same port.
 */
package jp.quatenex.pick.android.fragmentactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;

import jp.quatenex.pick.R;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.activity.PostCommitActivity;
import jp.quatenex.pick.android.activity.PostEndActivity;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.stub.PickApiServer;

/**
 * The launcher: the hot pick section shows the server's posts by author, then as a list after the view toggle;
 * a feed the server can't answer shows the network error view, whose retry button reloads it; an empty favorites
 * list shows its prompt; the address of a user's page or of a post in a post's text opens that page or post.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainFrameFragmentActivityTest {
    /**
     * Holds the stub servers and the login helper. It is started in setUp and stopped in tearDown
     * for every case.
     */
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        // A user is logged in on the application context before any screen is built or any API
        // call is made.
        servers.logIn(RuntimeEnvironment.getApplication(), "hana");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void mainScreenListsPostsFromTheServer() throws Exception {
        // The post is created before the screen opens, so the screen's first load already includes
        // it.
        final Post post = new PostAPI().postText(0, 0, "morning at the harbour", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);

        final Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        // the hot tab opens in the users view: the author's row
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(main, post.userNick));

        // users -> grid -> list
        View toggle = main.findViewById(R.id.title_tab_hotpick).findViewById(R.id.list_or_thumbnail_toggle_btn);
        // The post's text appears only after the second click, once the list view is showing.
        toggle.performClick();
        toggle.performClick();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(main, "morning at the harbour"));
    }

    @Test
    public void anAddressOfAUsersPageInAPostOpensThatUsersPage() throws Exception {
        // another device's user posts the address of their page
        servers.logIn(RuntimeEnvironment.getApplication(), "bob");
        // Reads the nick of the user now logged in, which is what the page address carries.
        String nick = new UserProfileAPI().getUserProfileInformation(null).userNick;
        new PostAPI().postText(0, 0, "my page http://pick.quatenex.jp/" + nick + " says hi", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
        // Switching back means the screen is viewed by a different user from the post's author.
        servers.logIn(RuntimeEnvironment.getApplication(), "hana");

        // the New tab, from its grid (photos) to its list
        final Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.hotpick_tab2).performClick();
        main.findViewById(R.id.title_tab_hotpick).findViewById(R.id.list_or_thumbnail_toggle_btn).performClick();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(main, "my page"));
        TextView text = PickUiTestSupport.findText(main.getWindow().getDecorView(), "my page");
        ClickableSpan[] links = SpannableString.valueOf(text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // The text must contain exactly one clickable span, the one the screen made from the
        // address.
        assertEquals(1, links.length);

        // Calling the span's onClick directly has the same effect a tap on the link would.
        links[0].onClick(text);
        // The test polls with peek, which leaves the intent in place for getNextStartedActivity to
        // read.
        PickUiTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(main, MyFrameFragmentActivity.class), page.getComponent());
        // The intent must carry the author's user hash under the extra userhash.
        assertEquals(PickApiServer.userHashOf("bob"), page.getStringExtra("userhash"));
    }

    @Test
    public void anAddressOfAPostInAPostOpensThatPost() throws Exception {
        servers.logIn(RuntimeEnvironment.getApplication(), "bob");
        String nick = new UserProfileAPI().getUserProfileInformation(null).userNick;
        Post earlier = new PostAPI().postText(0, 0, "an earlier word", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
        // The address is the nick, a slash and the earlier post's id.
        new PostAPI().postText(0, 0, "my post http://pick.quatenex.jp/" + nick + "/" + earlier.postId, new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
        servers.logIn(RuntimeEnvironment.getApplication(), "hana");

        final Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.hotpick_tab2).performClick();
        main.findViewById(R.id.title_tab_hotpick).findViewById(R.id.list_or_thumbnail_toggle_btn).performClick();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(main, "my post"));
        TextView text = PickUiTestSupport.findText(main.getWindow().getDecorView(), "my post");
        ClickableSpan[] links = SpannableString.valueOf(text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);

        links[0].onClick(text);
        // The intent is read right after the click with no wait, so this link must start its
        // screen before onClick returns.
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(main, PostEndActivity.class), post.getComponent());
        // 0 is the default returned when the extra is absent, so only a passed id matches.
        assertEquals(earlier.postId, post.getLongExtra("postId", 0));
    }

    @Test
    public void cameraButtonOffersSourcesAndTheNoteOpensTheTextPost() throws Exception {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        // Looked up before the click and polled afterwards: the layout counts as shown only once
        // post_btn is pressed.
        View sources = main.findViewById(R.id.post_source_layout);
        main.findViewById(R.id.post_btn).performClick();
        PickUiTestSupport.waitFor(() -> sources.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.post_source_note).performClick();
        PostCommitActivity commit = PickUiTestSupport.next(main, PostCommitActivity.class);
        ((EditText) commit.findViewById(R.id.write_editor)).setText("a note from the main screen");
        commit.findViewById(R.id.post_btn).performClick();
        PickUiTestSupport.waitFor(() -> commit.isFinishing());
        // The note is read back as the first entry in the logged-in user's own list on the server.
        assertEquals("a note from the main screen",
                new PostAPI().getPostList(ListType.MY_PHOTO, LoginFacade.getUserHash(), 0, 0, 20).list.get(0).postText);
    }

    @Test
    public void aFeedWithoutItsServerShowsTheNetworkErrorAndRetryReloadsIt() throws Exception {
        // The port is kept so that a new server can listen where the app already sends its
        // requests.
        int port = servers.fixture.server.getPort();
        servers.fixture.server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFrameFragmentActivity.class);
        // tabIdx selects which tab the screen opens on.
        intent.putExtra("tabIdx", MainFrameFragmentActivity.TabType.MY_PHOTO.tabIdx);
        final Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class, intent).setup().get();
        PickUiTestSupport.waitFor(() -> isShown(main, R.id.exception_network));

        // the server is back, with no photos of the user: the retry reloads the list, which is empty
        PickApiServer back = new PickApiServer(port);
        back.start();
        try {
            main.findViewById(R.id.exception_button).performClick();
            PickUiTestSupport.waitFor(() -> isShown(main, R.id.exception_no_posts));
            // After the retry, the empty-list view must replace the network error view, not just
            // appear beside it.
            assertFalse(isShown(main, R.id.exception_network));
        } finally {
            // back is a separate server object that tearDown doesn't know about, so it is stopped
            // here.
            servers.stop();
            back.stop();
        }
    }

    @Test
    public void anEmptyFavoritesListShowsItsPromptWhoseButtonOpensTheExamplePage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFrameFragmentActivity.class);
        intent.putExtra("tabIdx", MainFrameFragmentActivity.TabType.FRIENDS_FAVORITE.tabIdx);
        final Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class, intent).setup().get();
        PickUiTestSupport.waitFor(() -> isShown(main, R.id.exception_empty_favorite));
        assertTrue(PickUiTestSupport.showsText(main, "Tap \u2605 on a friend's page"));

        main.findViewById(R.id.favorite_empty_button).performClick();
        PickUiTestSupport.next(main, MyFrameFragmentActivity.class);
    }

    /**
     * isShown is false for a visible view with a hidden ancestor, and a missing id gives false
     * instead of an exception.
     */
    private static boolean isShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
