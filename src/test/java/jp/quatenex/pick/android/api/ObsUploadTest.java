/*
 * Uploads a generated bitmap through ObsImageUploadHelper while logged in on the stub server
 * fixture. It then downloads the stored image from the storage server's /img path, using the oid
 * the helper returned. The width comes from the returned Media and the height from decoding the
 * downloaded bytes, so both the reported data and the stored picture are checked.
 */
package jp.quatenex.pick.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.InputStream;
import java.net.URL;

import jp.quatenex.pick.android.api.helper.MultipartFormdataRequestStrategy;
import jp.quatenex.pick.android.api.helper.PickBaseApi;
import jp.quatenex.pick.android.helper.image.ObsImageUploadHelper;
import jp.quatenex.pick.android.model.domain.post.Media;

/** A picture goes to the storage host (multipart, 201 with x-obs-oid) with the login cookie. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ObsUploadTest {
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
    public void profilePictureIsStoredUnderTheOidTheStorageAnswers() throws Exception {
        // Width and height differ, so the 30 and 20 asserted below can each match only the right
        // dimension.
        Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Media media = new ObsImageUploadHelper("u", picture, MultipartFormdataRequestStrategy.Type.JPG).exec();
        assertNotNull(media);
        assertEquals(30, media.width);
        // The URL joins the storage server of the configured server type with /img/ and the oid,
        // and try-with-resources closes the stream.
        try (InputStream in = new URL(PickBaseApi.serverType.getObsServer() + "/img/" + media.oid).openStream()) {
            assertEquals(20, BitmapFactory.decodeStream(in).getHeight());
        }
    }
}
