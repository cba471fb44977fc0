/*
 * Drives DrawModeActivity through a Robolectric activity controller: the blank canvas starts
 * square, choosing a background moves the selection indicator, the aspect ratio button makes the
 * canvas wider than tall, and "Next" hands the canvas on to ImageDecoActivity. Views are found by
 * their visible label or content description through button, and waitFor runs the main looper
 * until work from background threads has reached it. The test ends by waiting for the app's shared
 * worker so that no background work spills into the next case.
 */
package jp.quatenex.pick.android.camera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.camera.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Draw on a blank canvas: pick a background and a ratio, then go on to decorate it. */
@RunWith(RobolectricTestRunner.class)
public class DrawModeActivityTest {

    /**
     * Up to 250 rounds of idling the main looper, checking, then sleeping 20 ms, about 5 seconds
     * in all. Idling before each check lets callbacks posted from background threads run first.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Matches on visible text or content description; asserting exactly one match makes an
     * ambiguous or missing label fail with the label in the message.
     */
    static View button(android.app.Activity activity, String label) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(label, 1, found.size());
        return found.get(0);
    }

    @Test
    public void backgroundAndRatioGoOnToDecoration() throws Exception {
        // setup() runs the activity through create, start and resume; the camera parameter carries
        // default values.
        ActivityController<DrawModeActivity> controller = Robolectric.buildActivity(DrawModeActivity.class,
                new Intent().putExtra(CameraParam.PARAM_CAMERA, new CameraParam())).setup();
        DrawModeActivity draw = controller.get();
        ImageView preview = (ImageView) draw.findViewById(R.id.preview_image_view);
        Bitmap canvas = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The canvas starts square.
        assertEquals(canvas.getWidth(), canvas.getHeight());

        // The black background, then 4:3.
        HorizontalListView list = (HorizontalListView) draw.findViewById(R.id.background_list);
        assertTrue(list.getChildCount() > 2);
        // Selects the item at position 2; only the selected item shows its indicator, so the first
        // item's indicator turns hidden.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.indicator).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.indicator).getVisibility());
        button(draw, "Aspect ratio").performClick();
        // The drawable is read again because changing the ratio puts a new bitmap in the preview.
        canvas = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertTrue(canvas.getWidth() > canvas.getHeight());

        button(draw, "Next").performClick();
        // The next screen is started only after background work posts back to the main thread,
        // hence the polling.
        waitFor(() -> shadowOf(draw).peekNextStartedActivityForResult() != null);
        Intent deco = shadowOf(draw).getNextStartedActivityForResult().intent;
        assertEquals(ImageDecoActivity.class.getName(), deco.getComponent().getClassName());
        assertEquals("SKETCH", deco.getStringExtra(ImageDecoActivity.PARAM_PHOTO_INPUT_TYPE));
        // The decoration screen is told the width of the 4:3 canvas.
        assertEquals(canvas.getWidth(), deco.getIntExtra(ImageDecoActivity.PARAM_PHOTO_WIDTH, 0));
        // The draw screen finishes itself once it has handed the canvas on.
        assertTrue(draw.isFinishing());
        controller.pause().stop().destroy();
        // The screens' background work on the app's shared worker finishes before the next case.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        jp.quatenex.pick.android.common.helper.HandyExecutor.execute(drained::countDown);
        // The wait result is not checked: if the worker is still busy after 10 seconds the test
        // goes on instead of failing.
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }
}
