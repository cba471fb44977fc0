/*
 * Robolectric tests that start the deco screen with a flat-coloured 640x640 photo from the beauty
 * camera, then drive its sliders, tabs and buttons with synthetic touches and clicks. They check
 * slider progress, enabled and shown state, the model's flip flag and the pixels the window draws.
 * Every test goes through openBeautyScreen, which reads back the intent the launcher starts and
 * builds the deco activity from it. Between steps, waitFor pumps the main looper so that posted
 * work has run before anything is asserted. Tests run in native graphics mode read real colours
 * from a drawing of the whole window.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.Finger;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.activity.param.EditParam;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;

/**
 * Job 10: a photo taken in the beauty camera opens the deco screen in beauty mode; dragging the
 * skin-smoothing slider retouches the photo and undo takes the step back.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyDecoTest {

    /**
     * Polls the condition at most 200 times. Each round advances the main looper's clock by 50 ms
     * and sleeps 10 ms of real time, so work finished on other threads can post back. That allows
     * up to 10 s of looper time. A supplier that always returns false runs all 200 rounds as a
     * fixed settle delay. On timeout it returns without failing, and the caller's next assertion
     * reports the problem.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static ImageDecoActivity openBeautyScreen() throws Exception {
        // A plain Activity acts as the caller, so the intent that startActivityForResult builds
        // can be read back from its shadow instead of being launched.
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        // This skin tone, rgb(230, 190, 170), is the colour shotShowsAndSaturationChangesIt
        // expects at the centre of the deco area, within 3 per channel.
        photo.eraseColor(Color.rgb(230, 190, 170));
        CameraParam param = new CameraParam();
        param.setCameraLaunchType(CameraLaunchType.BEAUTY);
        ImageDecoActivity.startActivityForResult(camera, new SafeBitmap(photo, "beauty"), ImageDecoActivity.PhotoInputType.CAMERA,
                null, new EditParam(param, false), null, false);
        Intent[] deco = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, and polling stops as
        // soon as one has been started.
        waitFor(() -> (deco[0] = shadowOf(camera).getNextStartedActivity()) != null);
        assertNotNull(deco[0]);
        ImageDecoActivity activity = Robolectric.buildActivity(ImageDecoActivity.class, deco[0]).setup().get();
        // A fixed settle of all 200 rounds, so that the screen's asynchronous setup is done before
        // any view is inspected.
        waitFor(() -> false);
        // This fails if the screen closed itself while setting up, instead of showing the photo.
        assertFalse(activity.isFinishing());

        return activity;
    }

    @Test
    public void beautyPhotoOpensTheBeautyScreen() throws Exception {
        ImageDecoActivity activity = openBeautyScreen();
        // the skin tab is first: drag the smoothing slider
        View slider = activity.findViewById(R.id.beauty_skin_smoothing_seekbar);
        assertTrue(slider.isShown());
        // The starting progress is kept so that undo can be checked to restore exactly this value,
        // not merely a lower one.
        int before = ((SeekBar) slider).getProgress();
        long t = SystemClock.uptimeMillis();
        // The drag runs along the slider's vertical middle. Its coordinates are relative to the
        // slider, because the events go straight to its dispatchTouchEvent.
        int y = slider.getHeight() / 2;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 5; i++) {
            // There are five moves, 40 px and 20 ms apart, at x = 45, 85, 125, 165 and 205. With
            // the down at x = 5, this drags 200 px to the right.
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 5 + i * 40, y, 0));
        }
        // The up lands where the last move ended, so the touch sequence ends in place.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 205, y, 0));
        waitFor(() -> false);
        assertTrue(((SeekBar) slider).getProgress() > before);
        assertTrue(activity.isDecoChanged());
        // Undo becomes enabled only once there is a step to take back.
        assertTrue(activity.findViewById(R.id.beauty_undo).isEnabled());

        Finger.tap(activity, activity.findViewById(R.id.beauty_undo));
        waitFor(() -> false);
        assertEquals(before, ((SeekBar) slider).getProgress());
    }

    /**
     * By finger, with the words' real widths: Original shows the unretouched photo while pressed, the
     * face-area button opens the face-area setting, and on the filter tab Flip mirrors the photo.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void originalFaceAreaAndFlipByFinger() throws Exception {
        ImageDecoActivity activity = openBeautyScreen();
        View original = activity.findViewById(R.id.beauty_original_image_view);
        // The press is held down: the original image is meant to be visible only while the toggle
        // stays pressed, and to hide again on release.
        Finger.press(activity, activity.findViewById(R.id.beauty_original_toggle_btn));
        waitFor(original::isShown);
        assertTrue(original.isShown());
        Finger.release(activity, activity.findViewById(R.id.beauty_original_toggle_btn));
        waitFor(() -> !original.isShown());
        assertFalse(original.isShown());

        Finger.tap(activity, activity.findViewById(R.id.beauty_set_face_area_button));
        waitFor(() -> false);
        // The face-area button switches the bottom bar to an OK button. Clicking it closes the
        // setting before the test changes tab.
        View ok = activity.findViewById(R.id.beauty_bottom_menubar_ok_btn);
        assertTrue(ok.isShown());
        ok.performClick();
        waitFor(() -> false);

        activity.findViewById(R.id.filter_btn).performClick();
        waitFor(() -> false);
        Finger.tap(activity, activity.findViewById(R.id.deco_edit_flip_btn));
        waitFor(() -> false);
        // decoModel is private, so it is read by reflection. Renaming that field breaks this test
        // when it runs, not when it compiles.
        java.lang.reflect.Field model = ImageDecoActivity.class.getDeclaredField("decoModel");
        model.setAccessible(true);
        assertTrue(((DecoModel) model.get(activity)).isFlipped());
    }

    /**
     * The shot shows in the deco area (unretouched, as this host has no filter library), and a finger's
     * saturation drag on the colour tab changes it there.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shotShowsAndSaturationChangesIt() throws Exception {
        ImageDecoActivity activity = openBeautyScreen();
        View area = activity.findViewById(R.id.deco_main_layout);
        // The colour is sampled before any edit, to serve both as the expected photo colour and as
        // the baseline for the change check.
        int shown = centreOnScreen(activity, area);
        assertEquals(230, Color.red(shown), 3);
        assertEquals(190, Color.green(shown), 3);
        assertEquals(170, Color.blue(shown), 3);

        dragColourSliderToItsEnd(activity, R.id.beauty_color_saturation_seekbar);
        assertTrue(activity.isDecoChanged());
        // Only a difference is checked, because the exact retouched colour depends on the image
        // processing.
        assertNotEquals(shown, centreOnScreen(activity, area));
    }

    /** A finger's drag of the brightness slider alone changes the shot too, and counts as a change. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brightnessAloneChangesTheShot() throws Exception {
        ImageDecoActivity activity = openBeautyScreen();
        View area = activity.findViewById(R.id.deco_main_layout);
        int shown = centreOnScreen(activity, area);
        dragColourSliderToItsEnd(activity, R.id.beauty_color_brightness_seekbar);
        assertTrue(activity.isDecoChanged());
        assertNotEquals(shown, centreOnScreen(activity, area));
    }

    /** On the colour tab, a finger drags the given slider from its middle to its right end. */
    private static void dragColourSliderToItsEnd(Activity activity, int sliderId) throws Exception {
        // Switching to the colour tab first lays out and shows the sliders, so their size and
        // position on screen are real.
        activity.findViewById(R.id.beauty_color_btn).performClick();
        waitFor(() -> false);
        SeekBar slider = (SeekBar) activity.findViewById(sliderId);
        int[] at = new int[2];
        slider.getLocationOnScreen(at);
        // Positions are in screen coordinates. For example, a slider at (40, 900) that is 400 wide
        // and 60 high is dragged at y = 930, from x = 240 to x = 438. The end stops 2 px short of
        // the right edge so that the touch stays inside the slider.
        float y = at[1] + slider.getHeight() / 2f;
        Finger.stroke(activity, at[0] + slider.getWidth() / 2f, y, at[0] + slider.getWidth() - 2, y);
        waitFor(() -> false);
    }

    /**
     * Draws the whole decor view into a bitmap the size of the window and returns the pixel under
     * the view's centre. What is checked is therefore the composited result, including anything
     * drawn over the view. The colours are only meaningful in native graphics mode, and a window
     * with zero width or height makes createBitmap throw.
     */
    private static int centreOnScreen(Activity activity, View view) {
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return screen.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    /**
     * Face and eyes need a face area: with no face detector on this host the face tab starts the
     * manual face-area setting, whose OK opens the face panel; the eyes panel then opens at once.
     */
    @Test
    public void faceAreaThenFaceAndEyesTabs() throws Exception {
        ImageDecoActivity activity = openBeautyScreen();
        // Without a confirmed face area, the face tab opens the face-area setting. The eyes tab
        // stays disabled until OK confirms an area.
        activity.findViewById(R.id.beauty_face_btn).performClick();
        waitFor(() -> false);
        View ok = activity.findViewById(R.id.beauty_bottom_menubar_ok_btn);
        assertTrue(ok.isShown());
        assertTrue(ok.isEnabled());
        assertFalse(activity.findViewById(R.id.beauty_eyes_btn).isEnabled());
        ok.performClick();
        waitFor(() -> false);
        assertTrue(activity.findViewById(R.id.beauty_face_layout).isShown());
        assertTrue(activity.findViewById(R.id.beauty_eyes_btn).isEnabled());

        activity.findViewById(R.id.beauty_eyes_btn).performClick();
        waitFor(() -> false);
        assertTrue(activity.findViewById(R.id.beauty_eyes_layout).isShown());
    }
}
