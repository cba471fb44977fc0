/*
 * Opens the deco screen on a 640x320 blue JPEG through a direct-edit intent that names an output
 * file. It then reads the activity's private margin controller and model by reflection, and checks
 * where the margin bars sit before and after a rotate tap. Last, it enters crop mode, pinches the
 * photo area through the window's decor view, and checks that the reset button clears the
 * transform and a second crop tap leaves crop mode.
 */
package jp.quatenex.pick.android.camera.deco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.deco.controller.MarginController;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;

/**
 * Job 9: a wide photo sits between margin bars, which move to the sides when it is turned; in crop
 * mode a pinch zooms the photo in its frame and the reset button puts it back.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoCropMarginTest {

    /**
     * Each step moves the main looper's clock on by 100 ms, for up to 100 steps (10 s of looper
     * time), and stops early once done returns true. The real 10 ms sleep gives other threads time
     * to post their results. Every call in this class passes a supplier that is always false, so
     * each call runs all 100 steps.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // This final idle runs whatever the last step posted, even when the loop ends on its
        // count.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Fingers spread by {@code spread} on each side of (x, y) horizontally. */
    private static MotionEvent pinch(long down, long t, int action, float x, float y, float spread, int count) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits spread to the left of x and pointer 1 spread to the right, so the
            // fingers are 2 × spread apart. With count 1 only the left finger exists, and it is
            // exactly at x when spread is 0.
            coords[i].x = i == 0 ? x - spread : x + spread;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the pointer arrays come metaState 0, buttonState 0, x and y precision 1, deviceId
        // 0, edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void marginsFollowTheRotationAndCropMovesThePhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "wide_input.jpg");
        // At 2:1, the photo is wider than it is high.
        Bitmap photo = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent("jp.quatenex.linecamera.android.DIRECT_EDIT", Uri.fromFile(input), context, ImageDecoActivity.class)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(context.getCacheDir(), "wide_output.jpg")));
        ImageDecoActivity activity = Robolectric.buildActivity(ImageDecoActivity.class, intent).setup().get();
        waitFor(() -> false);
        MarginController margins = (MarginController) field(activity, "marginController");
        DecoModel model = (DecoModel) field(activity, "decoModel");

        // a wide photo: bars above and below it
        assertTrue(margins.getTopMargin() > 0);
        // With bars above and below, the photo spans the full width, so no side bar is left.
        assertEquals(0, margins.getLeftMargin());
        assertEquals(View.VISIBLE, margins.getVisibility());

        // turned upright it is narrower than the area: the bars go to its sides
        activity.findViewById(R.id.deco_edit_rotate_btn).performClick();
        waitFor(() -> false);
        // After the turn the photo is 320 wide and 640 high, so its height now fills the area and
        // the spare space is at its sides.
        assertTrue(margins.getLeftMargin() > 0);
        assertEquals(0, margins.getTopMargin());

        // crop mode: a pinch zooms the photo in its frame, the reset button brings it back
        activity.findViewById(R.id.deco_edit_crop_btn).performClick();
        waitFor(() -> false);
        assertTrue(model.isCropMode());
        // two fingers on the screen, over the middle of the photo area
        View area = activity.findViewById(R.id.deco_main_layout);
        View screen = activity.getWindow().getDecorView();
        int[] at = new int[2];
        area.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        float x = at[0] + area.getWidth() / 2f, y = at[1] + area.getHeight() / 2f;
        screen.dispatchTouchEvent(pinch(t, t, MotionEvent.ACTION_DOWN, x, y, 0, 1));
        // The pointer index 1, shifted into the action's index bits, marks the second finger as
        // the one going down. The fingers start 40 px apart.
        screen.dispatchTouchEvent(pinch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 20, 2));
        for (int i = 1; i <= 10; i++) {
            // Ten moves widen spread by 8 each, from 28 to 100, so the finger gap grows from 40 to
            // 200 px, five times its start.
            screen.dispatchTouchEvent(pinch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, x, y, 20 + i * 8, 2));
        }
        // The second finger lifts first at the final 100 spread, then the left finger ends the
        // gesture alone.
        screen.dispatchTouchEvent(pinch(t, t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 100, 2));
        screen.dispatchTouchEvent(pinch(t, t + 250, MotionEvent.ACTION_UP, x, y, 100, 1));
        waitFor(() -> false);
        Object transformer = field(activity, "photoTransformer");
        // getMethod finds only public methods, so isTransformed must be public for this lookup to
        // succeed.
        assertTrue((Boolean) transformer.getClass().getMethod("isTransformed").invoke(transformer));
        assertTrue(activity.isDecoChanged());
        View reset = activity.findViewById(R.id.deco_edit_crop_reset_btn);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        waitFor(() -> false);
        assertFalse((Boolean) transformer.getClass().getMethod("isTransformed").invoke(transformer));

        // A second tap on the crop button toggles crop mode off.
        activity.findViewById(R.id.deco_edit_crop_btn).performClick();
        waitFor(() -> false);
        assertFalse(model.isCropMode());
    }
}
