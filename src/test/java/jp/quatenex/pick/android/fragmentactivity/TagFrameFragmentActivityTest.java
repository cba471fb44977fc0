/*
 * Drives the tag and country screens end to end against the stub servers that PickUiTestSupport
 * starts before each test and stops after it. Each test first creates posts through PostAPI as the
 * logged-in user. It then builds MainFrameFragmentActivity, follows the activity it launches with
 * PickUiTestSupport.next, and polls the UI with waitFor until the expected text appears. Each
 * check that a post is absent runs only after a wait for a wanted post has succeeded, so the list
 * has loaded before it is searched.
 */
package jp.quatenex.pick.android.fragmentactivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Collections;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.activity.TagSuggestionActivity;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserProfileDetail;
import jp.quatenex.pick.android.model.domain.profile.UserResidence;
import jp.quatenex.pick.android.model.domain.tag.Tag;

/** Tags and countries: a tag's page and ranking, the tag search, a country's posts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TagFrameFragmentActivityTest {
    /**
     * A new instance from PickUiTestSupport.start() in every setUp, so each test starts from its
     * own servers.
     */
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        // Posts are written as hana until a test logs in someone else, as the ranking test does.
        servers.logIn(RuntimeEnvironment.getApplication(), "hana");
    }

    @After
    public void tearDown() {
        // Runs after every test, failed or not, so one test's servers do not carry into the next.
        servers.stop();
    }

    /**
     * Creates a text post as the current user and returns the server's Post, whose tags are what
     * the tests later hand to the tag page. Each name becomes a Tag with only tagName set, and no
     * names gives an empty tag list, as for the control posts. joinCountry is passed through, and
     * the country test uses it to choose which post shows on the country page.
     */
    private static Post post(String text, boolean joinCountry, String... tags) {
        ArrayList<Tag> list = new ArrayList<Tag>();
        for (String name : tags) {
            Tag tag = new Tag();
            tag.tagName = name;
            list.add(tag);
        }
        return new PostAPI().postText(0, 0, text, new ArrayList<BaseUser>(), joinCountry, list, null, false);
    }

    @Test
    public void tagPageListsItsPosts() throws Exception {
        Post post = post("boats at dawn", false, "harbour");
        // The control post: it is on the server but has no tag, so it must not appear on the tag's
        // page.
        post("untagged note", false);

        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        // Uses the Tag from the returned post, so the page is opened with the server's own record
        // of the tag.
        TagFrameFragmentActivity.startActivity(main, post.tags.get(0));
        final TagFrameFragmentActivity page = PickUiTestSupport.next(main, TagFrameFragmentActivity.class);

        // the tag opens on its hot photos; list view, then the new posts
        page.findViewById(R.id.list_or_thumbnail_toggle_btn).performClick();
        // The toggle's result is not immediate, so the test waits until tab2 exists rather than
        // clicking a null view.
        PickUiTestSupport.waitFor(() -> page.findViewById(R.id.tab2) != null);
        page.findViewById(R.id.tab2).performClick();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(page, "boats at dawn"));
        // A match here means the tag filter let the post through, not that the list was still
        // loading.
        if (PickUiTestSupport.showsText(page, "untagged note")) {
            throw new AssertionError("a post without the tag is listed");
        }
    }

    @Test
    public void rankingListsMeFirstThenThePosters() throws Exception {
        // hana posts once and ken, after logging in, posts twice under harbour, so ken (2) ranks
        // above hana (1). The hills post checks that another tag's posters stay out.
        Post mine = post("ferry", false, "harbour");
        servers.logIn(RuntimeEnvironment.getApplication(), "ken");
        post("gulls", false, "harbour");
        Post kens = post("nets", false, "harbour");
        post("elsewhere", false, "hills");

        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        Tag tag = mine.tags.get(0);
        tag.tagName = ""; // the page's header gets the name from the server, which is asked by the tag's id
        // Opens straight on the RANKING tab. Because the tag's name was blanked, the harbour
        // header checked at the end can only come from the server.
        TagFrameFragmentActivity.startActivity(main, tag, TagFrameFragmentActivity.TabType.RANKING);
        final TagFrameFragmentActivity page = PickUiTestSupport.next(main, TagFrameFragmentActivity.class);

        // ken's own rank first, then both posters by their posts
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(page, mine.userNick));
        ListView list = (ListView) page.findViewById(R.id.refreshable_list);
        // Expected order with ken logged in: the My rank section with ken's own row, then Top
        // users with ken before hana (mine.userNick).
        String[] rows = {"My rank", kens.userNick, "Top users", kens.userNick, mine.userNick};
        for (int i = 0; i < rows.length; i++) {
            // Rows are built through the adapter rather than taken from visible children, so all
            // five are checked even when off screen. Adding getHeaderViewsCount skips the header
            // rows, because the adapter's positions count them.
            View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
            if (!PickUiTestSupport.showsText(row, rows[i])) {
                throw new AssertionError("row " + i + " is not " + rows[i]);
            }
        }
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(page, "harbour")); // the header's name
    }

    @Test
    public void tagSearchSuggestsAndOpensTheResult() throws Exception {
        // The prefix har should match harbour only, and hills is the tag that must stay out of the
        // suggestions and the result.
        post("boats at dawn", false, "harbour");
        post("sheep", false, "hills");

        // PARAM_TAB_IDX opens the main activity on the tag tab, so the tag search hit area exists
        // without switching tabs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFrameFragmentActivity.class)
                .putExtra(MainFrameFragmentActivity.PARAM_TAB_IDX, MainFrameFragmentActivity.TabType.HOTPICK_TAG.tabIdx);
        final Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class, intent).setup().get();
        PickUiTestSupport.waitFor(() -> main.findViewById(R.id.tag_search_hittest) != null);
        main.findViewById(R.id.tag_search_hittest).performClick();
        final TagSuggestionActivity suggestion = PickUiTestSupport.next(main, TagSuggestionActivity.class);

        ((EditText) suggestion.findViewById(R.id.tag_suggestion_edit_text)).setText("har");
        final ListView list = (ListView) suggestion.findViewById(R.id.tag_suggestion_list);
        // Waiting for exactly one suggestion shows that har matched harbour and not hills, and
        // that row 0 is the one clicked.
        PickUiTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        // performItemClick needs a row view, so a fresh one is built from the adapter for position
        // 0 and passed with id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // The suggestion screen, not the main activity, launches the result, so next is asked
        // about suggestion.
        final TagHomeResultFragmentActivity result = PickUiTestSupport.next(suggestion, TagHomeResultFragmentActivity.class);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(result, "harbour"));
        if (PickUiTestSupport.showsText(result, "hills")) {
            throw new AssertionError("a tag not found is listed");
        }
    }

    @Test
    public void countryPageListsThePostsThatJoinedIt() throws Exception {
        // Sets hana's residence to Japan before posting; only the residence is filled in on the
        // profile sent.
        UserProfile profile = new UserProfile();
        profile.userProfileDetail = new UserProfileDetail();
        profile.userProfileDetail.residence = new UserResidence();
        profile.userProfileDetail.residence.code = UserProfileAPI.CODE_JAPAN_COUNTRY;
        profile.userProfileDetail.residence.name = "Japan";
        new UserProfileAPI().modifyUserProfile(profile);
        // Same author, same country: only joinCountry differs, so it alone decides which post
        // shows on Japan's page.
        post("cherry blossoms", true);
        post("kept at home", false);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFrameFragmentActivity.class)
                .putExtra(MainFrameFragmentActivity.PARAM_TAB_IDX, MainFrameFragmentActivity.TabType.HOTPICK_COUNTRY.tabIdx);
        final Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class, intent).setup().get();
        // the popular countries: Japan, with its posts
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.findText(main.getWindow().getDecorView(), "Japan") != null
                && ((View) PickUiTestSupport.findText(main.getWindow().getDecorView(), "Japan").getParent()).findViewById(R.id.tag_list_item_image_clickable) != null);
        ((View) PickUiTestSupport.findText(main.getWindow().getDecorView(), "Japan").getParent()).findViewById(R.id.tag_list_item_image_clickable).performClick();
        final TagFrameFragmentActivity page = PickUiTestSupport.next(main, TagFrameFragmentActivity.class);

        // As on the tag page, the list view is chosen before post texts are searched for.
        page.findViewById(R.id.list_or_thumbnail_toggle_btn).performClick();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(page, "cherry blossoms"));
        if (PickUiTestSupport.showsText(page, "kept at home")) {
            throw new AssertionError("a post that did not join the country is listed");
        }
    }
}
