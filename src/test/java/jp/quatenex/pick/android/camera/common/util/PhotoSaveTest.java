/*
 * Saves a red 40x30 bitmap through PhotoBitmapOperatorImpl.saveDecoratedPhotoAsync, then checks
 * the result type, the file at getInternalPhotoPath and the deco-saved flag. The listener callback
 * writes its result into an AtomicReference, and ResourceTestSetup.waitFor polls that reference
 * before any assertion reads it.
 */
package jp.quatenex.pick.android.camera.common.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.resource.ResourceTestSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The decorated photo is kept in the app's files, where the next screens read it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSaveTest {

    @Test
    public void decoratedPhotoIsSavedInAppFiles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        final AtomicReference<PhotoSaveEventListener.SaveResultType> result = new AtomicReference<>();
        PhotoBitmapOperatorImpl operator = new PhotoBitmapOperatorImpl(activity);

        // The listener reports a decorated photo whose deco has changed; the tag "deco" names the
        // SafeBitmap.
        operator.saveDecoratedPhotoAsync(new SafeBitmap(bitmap, "deco"), new PhotoSaveEventListener() {
            public void onPhotoSaveComplete(SaveResultType type, int width, int height) {
                result.set(type);
            }

            public boolean isDecorated() {
                return true;
            }

            public boolean isDecoChanged() {
                return true;
            }
        }, null, false);

        // The save completes asynchronously, so the assertions must wait until the listener has
        // set a type.
        ResourceTestSetup.waitFor(() -> result.get() != null);
        assertEquals(PhotoSaveEventListener.SaveResultType.SUCCEEDED, result.get());
        // A non-empty file at the internal path shows that bytes were written, not only that a
        // path was chosen.
        assertTrue(new File(operator.getInternalPhotoPath()).length() > 0);
        assertTrue(operator.isInternalDecoSaved());
    }
}
