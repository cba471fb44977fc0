package jp.quatenex.pick.android.fragmentactivity;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;

/** A tag's page: the posts the server has under the tag. */
@RunWith(RobolectricTestRunner.class)
public class TagFrameFragmentActivityTest {
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "hana");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void tagPageListsItsPosts() throws Exception {
        Tag tag = new Tag();
        tag.tagName = "harbour";
        Post post = new PostAPI().postText(0, 0, "boats at dawn", new ArrayList<BaseUser>(), false, Collections.singletonList(tag), null, false);
        new PostAPI().postText(0, 0, "untagged note", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);

        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        TagFrameFragmentActivity.startActivity(main, post.tags.get(0));
        final TagFrameFragmentActivity page = PickUiTestSupport.next(main, TagFrameFragmentActivity.class);

        // the tag opens on its hot photos; list view, then the new posts
        page.findViewById(R.id.list_or_thumbnail_toggle_btn).performClick();
        PickUiTestSupport.waitFor(() -> page.findViewById(R.id.tab2) != null);
        page.findViewById(R.id.tab2).performClick();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(page, "boats at dawn"));
        if (PickUiTestSupport.showsText(page, "untagged note")) {
            throw new AssertionError("a post without the tag is listed");
        }
    }
}
