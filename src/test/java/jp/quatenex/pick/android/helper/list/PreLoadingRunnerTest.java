/*
 * Checks that PreLoadingRunner fetches photos for posts beyond the visible part of a list. Three
 * image posts are uploaded and read back as the newest-image feed. They are then shown in a
 * ListView whose rows and window are both 300 px tall, so only position 0 is visible. After
 * starting the runner, the test pumps the main looper and sleeps until ImageFactory reports
 * downloaded files for the fitted URLs of positions 1 and 2. It then requires position 0's photo
 * to have no download.
 */
package jp.quatenex.pick.android.helper.list;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PickServerFixture;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.PostType;

/** A feed list downloads the photos of the posts just below the shown ones ahead of the scroll. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreLoadingRunnerTest {
    /**
     * The fitted size asked of each post's media; the runner gets the same array, so the test
     * builds the same URLs it checks for.
     */
    private static final int[] ITEM_SIZE = { 200, 200 };
    private PickServerFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new PickServerFixture();
        fixture.login(RuntimeEnvironment.getApplication(), "alice");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void photosBelowTheShownPostsAreDownloadedAhead() throws Exception {
        for (int i = 0; i < 3; i++) {
            Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            // Red levels 0, 80 and 160 make each of the three uploads a different image.
            photo.eraseColor(Color.rgb(i * 80, 0, 0));
            new PostAPI().postImage(new PostWrite(PostType.IMAGE, 0, 0, "photo " + i, new ArrayList<BaseUser>(), false,
                    new ArrayList<Tag>(), null, false), photo, null);
        }
        // The server decides the order, so positions 1 and 2 below are whichever posts it returns
        // after the first.
        List<Post> posts = new PostAPI().getPostList(ListType.ALL_IMAGE_NEW_PICK, null, 0, 0, 20).list;

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayAdapter<Post> adapter = new ArrayAdapter<Post>(activity, 0, posts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A bare row that stores its position under R.id.tag_position and loads no image
                // of its own, so any feed download seen comes from the runner.
                View row = new View(activity);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                row.setTag(R.id.tag_position, position);
                return row;
            }
        };
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // one row shows
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        // Lets the list lay out so its visible range is known before the runner starts reading it.
        ShadowLooper.idleMainLooper();

        new PreLoadingRunner(activity, 7, list, adapter, ITEM_SIZE, null).start();
        String next = posts.get(1).media.getInitMediaUrlFit(ITEM_SIZE[0], ITEM_SIZE[1]);
        String last = posts.get(2).media.getInitMediaUrlFit(ITEM_SIZE[0], ITEM_SIZE[1]);
        // The downloads finish off the main thread; each of up to 400 rounds advances the main
        // looper by 100 ms and sleeps 25 ms.
        for (int i = 0; i < 400 && (ImageFactory.getDownloadedPathBig(next) == null || ImageFactory.getDownloadedPathBig(last) == null); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertNotNull(ImageFactory.getDownloadedPathBig(next));
        assertNotNull(ImageFactory.getDownloadedPathBig(last));
        // the shown post is the list's own to load
        assertNull(ImageFactory.getDownloadedPathBig(posts.get(0).media.getInitMediaUrlFit(ITEM_SIZE[0], ITEM_SIZE[1])));
    }
}
