/*
 * Robolectric tests of the path from an album pick to the crop screen. A fake media store,
 * registered under the authority "media", answers a content uri with a file path. GalleryStarter
 * launches the pick, and AlbumToCropChannel.onActivityResult turns the pick result into a crop
 * launch. MediaProvider.path is static state that the tests and the provider share, so each test
 * assigns it before it registers the provider. The first test checks the pick intent and then the
 * crop intent that follows a pick; the second feeds a pick with no file row and checks that
 * nothing starts.
 */
package jp.quatenex.pick.android.camera.common;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import jp.quatenex.pick.android.camera.activity.param.CropParam;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.helper.GalleryStarter;
import jp.quatenex.pick.android.camera.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Pick a photo from the album and crop it, as the camera home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class AlbumToCropTest {

    /** The media store's answer to the picked photo's uri: its file path in the _data column. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider instance; a null
         * value makes query return an empty cursor, which is the no-file case.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection, selection and sort: each query gets one "_data" column,
         * with a single row holding path, or no row when path is null.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Write operations do nothing and report no new uri and zero changed rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedPhotoGoesToCrop() throws Exception {
        // Three bytes are enough because the assertions only compare the crop param's uri with
        // this file's uri; nothing decodes the image.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        MediaProvider.path = photo.getAbsolutePath();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(MediaProvider.class).create(info);

        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        AlbumToCropChannel channel = new AlbumToCropChannel(owner, AlbumToCropChannel.StrategyType.CROP_ONLY);
        // Started with the channel, so the shadow records the album pick as a start-for-result on
        // the owner.
        new GalleryStarter(owner, channel, null, null, null).start();

        // without the LINE gallery the system album is asked for an image
        Intent pick = shadowOf(owner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Simulates the album returning item 7 under the channel's pick request code, with
        // RESULT_OK.
        channel.onActivityResult(AlbumToCropChannel.REQ_CODE_PICK_PICTURE, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(owner).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(AlbumToCropChannel.REQ_CODE_CROP_IMAGE, crop.requestCode);
        CropParam param = crop.intent.getParcelableExtra("crop");
        // The crop input is a file uri built from the provider's _data path, not the content uri
        // the album returned.
        assertEquals(Uri.fromFile(photo), param.inputImageUri);
    }

    /** A picked item the media store has no file for is not cropped. */
    @Test
    public void pickWithoutFileIsNotCropped() {
        // With no path, the fake store returns an empty cursor for any uri.
        MediaProvider.path = null;
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(MediaProvider.class).create(info);
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        AlbumToCropChannel channel = new AlbumToCropChannel(owner, AlbumToCropChannel.StrategyType.CROP_ONLY);

        channel.onActivityResult(AlbumToCropChannel.REQ_CODE_PICK_PICTURE, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));

        // GalleryStarter was never started here, so no start of any kind may be recorded; the
        // empty cursor must stop the flow before a crop launch.
        assertNull(shadowOf(owner).getNextStartedActivity());
    }
}
