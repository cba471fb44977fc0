/*
 * Drives CropPhotoStampActivity and then CropBorderActivity with native graphics, so bitmaps hold
 * real pixels. An 800x600 JPEG is cut into a shape, and Next starts the border screen for a
 * result. That screen is built from the recorded intent, and its Done finishes with RESULT_OK and
 * a BorderResult while writing a PNG at the EXTRA_OUTPUT uri. The stamp file is then read back
 * with BitmapLoader.
 */
package jp.quatenex.pick.android.camera.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.crop.model.BorderResult;

/**
 * Job 2: a photo is cut into the selected shape, Next hands the cut to CropBorderActivity, and
 * Done there writes the bordered photo stamp and returns its border result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPhotoStampActivityTest {

    /**
     * Each round also advances the main looper clock by 50 ms, so delayed posts run as well; it
     * gives up silently after 200 rounds.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shapeCropThenBorder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "stamp_input.jpg");
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The stamp's destination travels as MediaStore.EXTRA_OUTPUT and is only checked after the
        // border screen's Done.
        File output = new File(context.getCacheDir(), "stamp_output.png");
        Intent intent = new Intent(context, CropPhotoStampActivity.class).setData(Uri.fromFile(input))
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        CropPhotoStampActivity crop = Robolectric.buildActivity(CropPhotoStampActivity.class, intent).setup().get();
        // A condition that is never true makes this a fixed wait of all 200 rounds, about 10
        // simulated seconds, so that whatever the screen loads or posts with a delay runs before
        // Next is clicked.
        waitFor(() -> false);

        crop.findViewById(R.id.photo_stamp_next).performClick();
        final ShadowActivity shadow = shadowOf(crop);
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Next starts the border screen asynchronously; the array cell carries the intent out of
        // the lambda.
        waitFor(() -> (next[0] = shadow.getNextStartedActivityForResult()) != null);
        assertNotNull(next[0]);
        assertEquals(CropBorderActivity.class.getName(), next[0].intent.getComponent().getClassName());

        // The recorded intent is not run on its own, so it builds the next screen directly.
        CropBorderActivity border = Robolectric.buildActivity(CropBorderActivity.class, next[0].intent).setup().get();
        border.findViewById(R.id.border_done_btn).performClick();
        waitFor(border::isFinishing);
        assertTrue(border.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(border).getResultCode());
        // The border result is returned under BorderResult.RESULT_BORDER.
        assertNotNull(shadowOf(border).getResultIntent().getParcelableExtra(BorderResult.RESULT_BORDER));
        // The deco screen's crop channel reads the bordered stamp back with the same loader.
        Bitmap stamp = BitmapLoader.loadBitmap(output.getPath());
        assertNotNull(stamp);
        assertTrue(stamp.getWidth() > 0 && stamp.getHeight() > 0);
    }
}
