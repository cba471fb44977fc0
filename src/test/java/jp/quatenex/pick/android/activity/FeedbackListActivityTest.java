package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.FeedbackAPI;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.model.domain.feedback.Feedback;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;

/** Comments on a post: a comment reaches the server and shows in the list; one with emoji is refused on the device; a logged-out user is asked to log in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackListActivityTest {
    private PickUiTestSupport servers;
    private Post post;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "yui");
        post = new PostAPI().postText(0, 0, "what do you think?", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private FeedbackListActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackListActivity.class);
        intent.putExtra("postModel", post);
        return Robolectric.buildActivity(FeedbackListActivity.class, intent).setup().get();
    }

    private List<Feedback> comments() {
        return new FeedbackAPI().getFeedbackList(post.postId, 0, false).list;
    }

    @Test
    public void commentReachesTheServerAndShows() throws Exception {
        final FeedbackListActivity activity = open();
        final EditText editor = (EditText) activity.findViewById(R.id.chat_text);
        editor.setText("looks great");
        activity.findViewById(R.id.send_button).performClick();

        // the editor empties once the server took it; the list then shows it
        PickUiTestSupport.waitFor(() -> editor.length() == 0 && PickUiTestSupport.showsText(activity, "looks great"));
        List<Feedback> comments = comments();
        assertEquals(1, comments.size());
        assertEquals("looks great", comments.get(0).content);
    }

    @Test
    public void commentWithEmojiIsRefused() throws Exception {
        final FeedbackListActivity activity = open();
        ((EditText) activity.findViewById(R.id.chat_text)).setText("nice \uD83D\uDE00");
        activity.findViewById(R.id.send_button).performClick();
        PickUiTestSupport.waitFor(() -> true);

        assertTrue(comments().isEmpty());
    }

    @Test
    public void loggedOutUserIsAskedToLogIn() throws Exception {
        servers.fixture.logout(RuntimeEnvironment.getApplication());
        final FeedbackListActivity activity = open();
        ((EditText) activity.findViewById(R.id.chat_text)).setText("hello");
        activity.findViewById(R.id.send_button).performClick();
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        servers.logIn(RuntimeEnvironment.getApplication(), "yui");
        assertTrue(comments().isEmpty());
    }
}
