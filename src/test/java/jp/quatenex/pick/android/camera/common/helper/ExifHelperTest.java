/*
 * Tests ExifHelper.getExifInfoFromImageData on real JPEG bytes. A bitmap is compressed to a temp
 * file with JpegTurbo, tags are written into it with ExifInterface, and the file's bytes are then
 * parsed back. The second test feeds null, empty and non-JPEG arrays and expects default values.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import jp.quatenex.common.jpegturbo.JpegTurbo;
import jp.quatenex.pick.android.camera.shooting.model.ExifInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The EXIF a shot is saved with is read from the camera's JPEG bytes (CameraPictureCallback):
 * rotation in degrees, camera make and model; unreadable data gives the defaults, never null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExifHelperTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards, so shot.jpg never clashes
     * between runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsRotationAndCameraFromJpegBytes() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = folder.newFile("shot.jpg");
        // Compressed first so that ExifInterface has a valid JPEG to add tags to.
        JpegTurbo.compressSafely(bitmap, 90, file.getAbsolutePath());
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // ExifInterface stores the orientation code, not degrees; the helper converts it, so
        // ROTATE_90 reads back as 90.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Cam 1");
        // Rewrites the file in place, so the bytes must be read after this call for the tags to be
        // present.
        exif.saveAttributes();

        ExifInfo info = ExifHelper.getExifInfoFromImageData(Files.readAllBytes(file.toPath()));
        assertEquals(90, info.getOrientation());
        assertEquals("Maker", info.make);
        assertEquals("Cam 1", info.model);
        // Flash is never written, so the field keeps UNDEFINED_VALUE.
        assertEquals(ExifInfo.UNDEFINED_VALUE, info.flash);
    }

    @Test
    public void unreadableDataGivesDefaults() {
        // Covers a null array, an empty array and three bytes that are not a JPEG; each must give
        // orientation 0 and an empty make.
        for (byte[] data : new byte[][] {null, new byte[0], new byte[] {1, 2, 3}}) {
            ExifInfo info = ExifHelper.getExifInfoFromImageData(data);
            assertNotNull(info);
            assertEquals(0, info.getOrientation());
            assertEquals("", info.make);
        }
    }
}
