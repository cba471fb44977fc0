package jp.quatenex.pick.android.camera.deco;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;

/** The deco screen opened on a photo handed in by another app (its EXTERNAL entry). */
@RunWith(RobolectricTestRunner.class)
public class ImageDecoActivityTest {

    private ImageDecoActivity activity;

    @Before
    public void open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "deco_input.jpg");
        Bitmap photo = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(input), context, ImageDecoActivity.class);
        activity = Robolectric.buildActivity(ImageDecoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opens() {
        assertFalse(activity.isFinishing());
    }
}
