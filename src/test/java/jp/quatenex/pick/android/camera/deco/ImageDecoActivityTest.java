package jp.quatenex.pick.android.camera.deco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;

/** The deco screen opened on a photo handed in by another app (its EXTERNAL entry). */
@RunWith(RobolectricTestRunner.class)
public class ImageDecoActivityTest {

    private ImageDecoActivity activity;
    private File output;

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "deco_input.jpg");
        Bitmap photo = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        output = new File(context.getCacheDir(), "deco_output.jpg");
        Intent intent = new Intent("jp.quatenex.linecamera.android.DIRECT_EDIT", Uri.fromFile(input), context, ImageDecoActivity.class)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        activity = Robolectric.buildActivity(ImageDecoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gnbPanelsThenSaveReturnsThePhoto() throws Exception {
        assertFalse(activity.isFinishing());
        for (int id : new int[] { R.id.frame_btn, R.id.stamp_btn, R.id.brush_btn, R.id.text_btn, R.id.filter_btn }) {
            System.out.println("CLICK " + activity.getResources().getResourceEntryName(id));
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.findViewById(R.id.next_btn).performClick();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(output), shadowOf(activity).getResultIntent().getData());
        System.out.println("OUT " + output.exists() + " " + output.length());
    }
}
