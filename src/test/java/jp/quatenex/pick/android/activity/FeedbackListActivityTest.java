/*
 * Exercises the comment screen of one post against the local stub servers. setUp logs in as yui
 * and creates a text post; open() starts FeedbackListActivity with that post as the "postModel"
 * extra. Each test acts on the screen, then reads the post's comments from the server with
 * FeedbackAPI. The login switches decide who wrote which comment, and the logged-out test logs in
 * again before checking the server.
 */
package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.FeedbackAPI;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.model.domain.feedback.Feedback;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;

/** Comments on a post: a comment, a reply and a stamp comment reach the server; one with emoji is refused on the device; a logged-out user is asked to log in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FeedbackListActivityTest {
    private PickUiTestSupport servers;
    private Post post;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "yui");
        // A text-only post with no tagged users and no tags, made fresh for each test so its
        // comment list starts empty.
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
        // Reads the first page of comments on the post from the server.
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
        // Exactly one comment: the send went out once.
        assertEquals(1, comments.size());
        assertEquals("looks great", comments.get(0).content);
    }

    @Test
    public void replyToAnotherUsersCommentReachesTheServer() throws Exception {
        // sora writes the comment, then the login switches back to yui, so the reply goes to
        // another user's comment.
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        Feedback comment = new FeedbackAPI().addFeedback(post.postId, "nice colours", null, 0, 0);
        servers.logIn(RuntimeEnvironment.getApplication(), "yui");
        final FeedbackListActivity activity = open();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(activity, "nice colours"));

        // a tap on the comment's row starts the reply
        View row = PickUiTestSupport.findText(activity.getWindow().getDecorView(), "nice colours");
        // Walks up from the text view to the list row: the ancestor that holds an Integer position
        // tag and has a click listener.
        while (!(row.getTag(R.id.tag_position) instanceof Integer && row.hasOnClickListeners())) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Replying shows the reply bar with the nickname of the comment's author.
        PickUiTestSupport.waitFor(() -> activity.findViewById(R.id.reply_display_layout).getVisibility() == View.VISIBLE
                && ((TextView) activity.findViewById(R.id.reply_user_name)).getText().toString().equals(comment.userNick));
        ((EditText) activity.findViewById(R.id.chat_text)).setText("thank you");
        activity.findViewById(R.id.send_button).performClick();

        // The list order is not relied on, so the reply is picked out by its text.
        PickUiTestSupport.waitFor(() -> comments().size() == 2);
        Feedback reply = comments().get(0).content.equals("thank you") ? comments().get(0) : comments().get(1);
        assertEquals("thank you", reply.content);
        // The reply points at the comment it answers.
        assertEquals(comment.feedbackId, reply.parentFeedbackId);
    }

    @Test
    public void stampCommentReachesTheServer() throws Exception {
        final FeedbackListActivity activity = open();
        activity.findViewById(R.id.stamp_button).performClick();
        // Captures the intent the stamp button started, so a result can be sent back for it below.
        Intent shop = shadowOf(activity).getNextStartedActivity();

        // the stamp screen hands back a stamp of the user's own
        File stampFile = new File(activity.getCacheDir(), "stamp.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        FileOutputStream out = new FileOutputStream(stampFile);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent result = new Intent();
        result.putExtra("shopTapType", StampTabType.KIRAKIRA);
        // The Parcelable cast picks the putExtra overload the screen reads the stamp with.
        result.putExtra("selectedStamp", (Parcelable) new Stamp(40, 40));
        result.putExtra("selectedStampOriginalPath", stampFile.getPath());
        result.putExtra("selectedStampThumbPath", stampFile.getPath());
        // Delivers the stamp result as if the stamp screen had finished with RESULT_OK.
        shadowOf(activity).receiveResult(shop, Activity.RESULT_OK, result);
        // Send is enabled with an empty text field once a stamp is picked.
        assertTrue(activity.findViewById(R.id.send_button).isEnabled());
        activity.findViewById(R.id.send_button).performClick();

        PickUiTestSupport.waitFor(() -> comments().size() == 1);
        // The stored width is that of the 40x40 stamp, and the server gave the uploaded image an
        // oid.
        assertEquals(40, comments().get(0).stampImageWidth);
        assertTrue(comments().get(0).stampImageOid != null);
    }

    @Test
    public void commentWithEmojiIsRefused() throws Exception {
        final FeedbackListActivity activity = open();
        ((EditText) activity.findViewById(R.id.chat_text)).setText("nice \uD83D\uDE00");
        activity.findViewById(R.id.send_button).performClick();
        PickUiTestSupport.waitFor(() -> true);

        // The server has no comment, so the text was stopped on the device.
        assertTrue(comments().isEmpty());
    }

    @Test
    public void loggedOutUserIsAskedToLogIn() throws Exception {
        // Logs out before the screen opens, so sending meets a logged-out user and a dialog shows.
        servers.fixture.logout(RuntimeEnvironment.getApplication());
        final FeedbackListActivity activity = open();
        ((EditText) activity.findViewById(R.id.chat_text)).setText("hello");
        activity.findViewById(R.id.send_button).performClick();
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        // Logs in again only so the comment list can be read; it must still be empty.
        servers.logIn(RuntimeEnvironment.getApplication(), "yui");
        assertTrue(comments().isEmpty());
    }
}
