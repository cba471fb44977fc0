/*
 * Tests tag picking for new posts under Robolectric against servers started for each case. setUp
 * logs in and posts one text post tagged harbour, so the tag screen has a server tag to recommend
 * and to list as frequently used. One case is a plain equality check on Tag. Another runs the
 * whole path from the post screen through the tag screen and back to the server.
 */
package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.HashSet;

import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;

/** Tags for a new post: a frequently used tag picked on the tag screen goes out with the post; a tag without an id finds its same-named server tag in a set. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TagSelectActivityTest {
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        // Login comes first, so the seed post belongs to the user whose own posts are listed
        // later.
        servers.logIn(RuntimeEnvironment.getApplication(), "ken");
        Tag tag = new Tag();
        tag.tagName = "harbour";
        // Seed post: the tag has no id and is sent by name alone.
        new PostAPI().postText(0, 0, "earlier post", new ArrayList<BaseUser>(), false, Collections.singletonList(tag), null, false);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void recommendedTagIsPickedByItsImage() throws Exception {
        TagSelectActivity tags = Robolectric.buildActivity(TagSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TagSelectActivity.class)).setup().get();
        final ListView recommended = tags.findViewById(R.id.recommend_tag_list);
        // The recommended list stays hidden until the server's data arrives.
        PickUiTestSupport.waitFor(() -> recommended.getVisibility() == View.VISIBLE);
        // the first row under the header, as the list binds it
        View cell = recommended.getAdapter().getView(1, null, recommended).findViewById(R.id.tag_image_layout_1);
        // Clicking the image cell marks it picked: its select mark shows and the tag object it
        // carries names the seeded tag.
        cell.performClick();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.tag_sel_btn).getVisibility());
        assertEquals("harbour", ((Tag) cell.getTag()).tagName);
    }

    @Test
    public void tagWithoutIdFindsTheSameNamedServerTagInASet() {
        Tag typed = new Tag();
        typed.tagName = "harbour";
        Tag fromServer = new Tag();
        fromServer.tagName = "harbour";
        fromServer.tagId = 7;
        // The typed tag has no tagId while the server tag has 7, so this passes only if Tag's
        // equals and hashCode treat the two as the same tag.
        assertTrue(new HashSet<Tag>(Collections.singletonList(fromServer)).contains(typed));
    }

    @Test
    public void pickedTagGoesOutWithThePost() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCommitActivity.class);
        intent.putExtra("postMode", PostCommitActivity.PostMode.TEXT);
        final PostCommitActivity commit = Robolectric.buildActivity(PostCommitActivity.class, intent).setup().get();
        // Called directly with a null view; the intent it starts is replayed into a real
        // TagSelectActivity.
        commit.onClickSelectTagBtn(null);
        Intent tagIntent = shadowOf(commit).getNextStartedActivity();
        final TagSelectActivity tags = Robolectric.buildActivity(TagSelectActivity.class, tagIntent).setup().get();

        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(tags, "harbour"));
        ((android.view.View) PickUiTestSupport.findText(tags.findViewById(R.id.freq_tag_list), "harbour").getParent()).performClick();
        // Confirming sets the tag screen's result, which is handed back to the post screen by hand
        // with receiveResult.
        tags.findViewById(R.id.tag_add_btn).performClick();
        shadowOf(commit).receiveResult(tagIntent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());

        ((EditText) commit.findViewById(R.id.write_editor)).setText("with a tag");
        commit.findViewById(R.id.post_btn).performClick();
        // The post screen finishes once the post is sent.
        PickUiTestSupport.waitFor(() -> commit.isFinishing());
        // The first entry of the user's own post list, fetched with a page size of 20, must be the
        // new post carrying the picked tag.
        Post posted = new PostAPI().getPostList(ListType.MY_PHOTO, LoginFacade.getUserHash(), 0, 0, 20).list.get(0);
        assertEquals("with a tag", posted.postText);
        assertEquals("harbour", posted.tags.get(0).tagName);
    }
}
