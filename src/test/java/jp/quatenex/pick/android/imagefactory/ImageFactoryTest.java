/*
 * Posts a 400×200 all-blue image, reads it back from the feed, and loads its fitted 100×100 URL
 * into an ImageView through ImageFactory.loadImageSmall. The listener records the file path, or
 * the word failed, in a one-element array. The test polls that array while pumping the main
 * looper, for up to 400 rounds of 25 ms. The result is then checked on the view's own bitmap: its
 * size and its centre pixel.
 */
package jp.quatenex.pick.android.imagefactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import jp.quatenex.pick.android.api.PickServerFixture;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.PostType;

/** A feed photo's fitted URL goes through the image resizer (MIG) and loads into an ImageView. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ImageFactoryTest {
    private PickServerFixture fixture;
    private Application app;

    @Before
    public void setUp() throws Exception {
        fixture = new PickServerFixture();
        app = RuntimeEnvironment.getApplication();
        fixture.login(app, "alice");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void feedPhotoLoadsResizedIntoTheView() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        PostWrite write = new PostWrite(PostType.IMAGE, 0, 0, "blue", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
        new PostAPI().postImage(write, photo, null);
        Post post = new PostAPI().getPostList(ListType.ALL_IMAGE_NEW_PICK, null, 0, 0, 20).list.get(0);

        String url = post.media.getInitMediaUrlFit(100, 100);
        // The fitted URL points at the stub server's mig endpoint on this run's port, so the
        // fixture does the resizing.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + fixture.server.getPort() + "/mig?"));

        // A one-element array lets the anonymous listener set a result that the test thread reads;
        // null means no callback has come yet.
        final String[] loaded = new String[1];
        ImageView view = new ImageView(app);
        ImageFactory.loadImageSmall(1, url, view, new OnFactoryListener.SimpleOnImageLoadListener() {
            @Override
            public void onLoaded(boolean success, String u, ImageView iv, String filePath) {
                super.onLoaded(success, u, iv, filePath);
                loaded[0] = success ? filePath : "failed";
            }
        });
        for (int i = 0; i < 400 && loaded[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(String.valueOf(loaded[0]), loaded[0] != null && !"failed".equals(loaded[0]));
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // A 400×200 source fitted into 100×100 keeps its 2:1 ratio: the width limit scales it by a
        // quarter, giving 100×50.
        assertEquals(100, shown.getWidth());
        assertEquals(50, shown.getHeight());
        // (50, 25) is the centre of the 100×50 bitmap. It must still read as blue after resizing,
        // with room for encoding loss: blue above 200 and red below 40.
        int pixel = shown.getPixel(50, 25);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 40);
    }
}
