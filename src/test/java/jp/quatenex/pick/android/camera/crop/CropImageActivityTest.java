/*
 * Three tests drive CropImageActivity with real JPEG files in the cache directory. One crops to
 * 1:1 and saves to an output uri, one saves into a missing directory, and one enters through
 * ACTION_SEND and shares. The activity loads the photo asynchronously, so each test polls with the
 * local waitFor, which idles the main looper where results are delivered. The CropParam travels
 * under the "crop" extra.
 */
package jp.quatenex.pick.android.camera.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PostCommitActivity;
import jp.quatenex.pick.android.camera.activity.param.CropParam;

/**
 * Job 1: the crop screen loads the photo, the ratio button switches the crop to 1:1, and save
 * writes the cropped photo to the output file and returns it; a photo shared in goes on to a post.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    /**
     * Runs up to 200 rounds of idling plus a 10 ms sleep, at least two seconds in all. It returns
     * without failing on timeout, so every caller asserts its condition afterwards; the final idle
     * runs anything posted by the last round.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cropToSquareAndSave() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "crop_input.jpg");
        Bitmap photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File output = new File(context.getCacheDir(), "crop_output.jpg");

        Intent intent = new Intent(context, CropImageActivity.class).setData(Uri.fromFile(input));
        // The builder takes the intent, whose data uri is the input photo, and the output file uri
        // set here.
        CropParam param = new CropParam.Builder(context, intent).setOutputImageUri(Uri.fromFile(output)).build();
        intent.putExtra("crop", param);

        ActivityController<CropImageActivity> controller = Robolectric.buildActivity(CropImageActivity.class, intent).setup();
        final CropImageActivity activity = controller.get();
        // srcBitmap is set asynchronously, and clicks made before it exists would act on no image.
        waitFor(() -> activity.srcBitmap != null);
        assertNotNull(activity.srcBitmap);

        // free (2:3 photo) -> 1:1
        activity.findViewById(R.id.ratio_btn_layout).performClick();
        // Save writes the crop and finishes the activity; waiting on isFinishing covers the
        // asynchronous write.
        activity.findViewById(R.id.save_btn).performClick();
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read and no bitmap is allocated.
        BitmapFactory.decodeFile(output.getPath(), options);
        // The 1:1 rect is laid on the 320x213 display bitmap and mapped back per axis: the full
        // height, and a width within the display's rounding of it.
        assertEquals(800, options.outHeight);
        // With ints this resolves to the double overload with delta 1, so widths from 799 to 801
        // pass.
        assertEquals(800, options.outWidth, 1);
    }

    /** Save to an output file that can't be written returns no result and keeps the screen open. */
    @Test
    public void failedSaveReturnsNoResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "crop_fail_input.jpg");
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // no_such_dir is never created, so the output file cannot be opened for writing.
        File output = new File(context.getCacheDir(), "no_such_dir/crop_output.jpg");
        Intent intent = new Intent(context, CropImageActivity.class).setData(Uri.fromFile(input));
        intent.putExtra("crop", new CropParam.Builder(context, intent).setOutputImageUri(Uri.fromFile(output)).build());
        final CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        waitFor(() -> activity.srcBitmap != null);

        activity.findViewById(R.id.save_btn).performClick();
        // The dialog is captured right after the click so the wait can watch that same dialog
        // close.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        // The progress dialog closing marks the end of the failed save; the activity must stay
        // open and leave no file.
        assertFalse(progress.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(output.exists());
    }

    /** A photo shared in from another app (ACTION_SEND) loads; Share saves the crop and opens the post screen with it. */
    @Test
    public void sharedPhotoCropsIntoAPost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "shared_input.jpg");
        Bitmap photo = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // There is no "crop" extra: the photo arrives as EXTRA_STREAM on an ACTION_SEND intent.
        Intent intent = new Intent(Intent.ACTION_SEND).setClass(context, CropImageActivity.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(input));
        final CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        waitFor(() -> activity.srcBitmap != null);
        assertNotNull(activity.srcBitmap);

        // Share opens the post screen rather than returning a result.
        activity.findViewById(R.id.share_btn).performClick();
        Intent[] post = new Intent[1];
        // The array cell carries the intent out of the lambda, which cannot assign a local
        // variable.
        waitFor(() -> (post[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(post[0]);
        assertEquals(PostCommitActivity.class.getName(), post[0].getComponent().getClassName());
        // The post intent carries the saved file's path; decoding its bounds confirms that a real
        // image was written there.
        String saved = post[0].getStringExtra("savedPhotoPath");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved, options);
        assertTrue(options.outWidth > 0 && options.outHeight > 0);
    }
}
