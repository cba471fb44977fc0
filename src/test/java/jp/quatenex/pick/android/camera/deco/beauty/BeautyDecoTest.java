package jp.quatenex.pick.android.camera.deco.beauty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.activity.param.EditParam;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;

/** Job 10: a photo taken in the beauty camera opens the deco screen in beauty mode. */
@RunWith(RobolectricTestRunner.class)
public class BeautyDecoTest {

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void beautyPhotoOpensTheBeautyScreen() throws Exception {
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(230, 190, 170));
        CameraParam param = new CameraParam();
        param.setCameraLaunchType(CameraLaunchType.BEAUTY);
        ImageDecoActivity.startActivityForResult(camera, new SafeBitmap(photo, "beauty"), ImageDecoActivity.PhotoInputType.CAMERA,
                null, new EditParam(param, false), null, false);
        Intent[] deco = new Intent[1];
        waitFor(() -> (deco[0] = shadowOf(camera).getNextStartedActivity()) != null);
        assertNotNull(deco[0]);
        System.out.println("DECO " + deco[0]);
        ImageDecoActivity activity = Robolectric.buildActivity(ImageDecoActivity.class, deco[0]).setup().get();
        waitFor(() -> false);
        assertFalse(activity.isFinishing());
    }
}
