package jp.quatenex.pick.android.camera.deco.stamp.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.Finger;
import jp.quatenex.pick.android.camera.common.widget.BrushView;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectInfo;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectType;
import jp.quatenex.android.common.container.BeanContainerImpl;

/**
 * Job 4: the hand-draw screen, opened the way the deco screen opens it; a stroke and OK save the
 * drawing as a personal stamp and return its uri and centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampDrawActivityTest {

    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The window's frame: the brush view makes its bitmap, and replays strokes, when drawn. */
    private static void frame(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Opens the draw screen the way the deco screen does, with the given canvas height and photo background choice. */
    private static ActivityController<StampDrawActivity> open(int height, boolean photoBackground) throws InterruptedException {
        Activity deco = Robolectric.buildActivity(Activity.class).setup().get();
        StampDrawActivity.startActivityForResult(deco, 320, height, photoBackground, false);
        ActivityController<StampDrawActivity> screen = Robolectric.buildActivity(StampDrawActivity.class, shadowOf(deco).getNextStartedActivityForResult().intent).setup();
        idle(10);
        return screen;
    }

    /** The brush list's result for the given brush reaches the draw screen. */
    private static void pickBrush(StampDrawActivity draw, BrushEffectInfo brush) throws InterruptedException {
        draw.findViewById(R.id.brush_style_btn).performClick();
        Intent list = shadowOf(draw).getNextStartedActivityForResult().intent;
        shadowOf(draw).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("brushEffect", brush));
        idle(2);
    }

    @Test
    public void strokeAndOkReturnTheDrawnStamp() throws Exception {
        StampDrawActivity draw = open(300, false).get();

        View canvas = draw.findViewById(R.id.photo_stamp_brush_view);
        assertEquals(300, canvas.getHeight());
        assertFalse(draw.findViewById(R.id.photo_stamp_draw_ok).isEnabled());
        frame(canvas);
        Finger.stroke(draw, 100, 100, 200, 180);
        idle(2);
        frame(canvas);
        assertTrue(draw.findViewById(R.id.photo_stamp_draw_ok).isEnabled());

        draw.findViewById(R.id.photo_stamp_draw_ok).performClick();
        for (int i = 0; i < 200 && !draw.isFinishing(); i++) {
            idle(1);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        Intent result = shadowOf(draw).getResultIntent();
        String uri = result.getStringExtra("resultPhotoUri");
        assertNotNull(uri);
        assertNotNull(result.getParcelableExtra("resultStampCenter"));
    }

    /** With the deco screen's photo as a background choice, a finger's stroke across the canvas's middle draws. */
    @Test
    public void strokeAcrossTheMiddleDraws() throws Exception {
        // the deco screen leaves its photo here for the Photo background
        ((ImageMemoryCacherImpl) BeanContainerImpl.instance().getBean("bigImageMemoryCacher", MemoryCacheHandler.class))
                .addSafeBitmapToCache("combinedPhotoURIForStampDraw", new SafeBitmap(Bitmap.createBitmap(320, 317, Bitmap.Config.ARGB_8888), "photo"));
        StampDrawActivity draw = open(317, true).get();
        View canvas = draw.findViewById(R.id.photo_stamp_brush_view);
        frame(canvas);
        Finger.stroke(draw, canvas.getWidth() / 2f, canvas.getHeight() / 3f, canvas.getWidth() / 2f, canvas.getHeight() * 2 / 3f);
        idle(2);
        assertTrue(draw.findViewById(R.id.brush_undo_btn).isEnabled());
    }

    /** A see-through brush picked from the brush list keeps its own transparency on the detail slider. */
    @Test
    public void seeThroughBrushShowsItsTransparency() throws Exception {
        StampDrawActivity draw = open(300, false).get();
        BrushEffectInfo seeThrough = new BrushEffectInfo(BrushEffectType.SEE_THROUGH, 0x99ffffff, 0, 0, 0);
        seeThrough.bhstProperties.defaultTransparency = 255 - 0x99;
        seeThrough.bhstProperties.transparency = 255 - 0x99;
        pickBrush(draw, seeThrough);
        assertEquals(255 - 0x99, ((SeekBar) draw.findViewById(R.id.detail_transparency_seekbar)).getProgress());
    }

    /** On the white background a stroke's undo stays available when the screen is recreated. */
    @Test
    public void undoSurvivesRecreationOnWhite() throws Exception {
        ActivityController<StampDrawActivity> screen = open(300, false);
        frame(screen.get().findViewById(R.id.photo_stamp_brush_view));
        Finger.stroke(screen.get(), 100, 100, 200, 180);
        idle(2);
        assertTrue(screen.get().findViewById(R.id.brush_undo_btn).isEnabled());
        screen.recreate();
        idle(2);
        assertTrue(screen.get().findViewById(R.id.brush_undo_btn).isEnabled());
    }

    /** A brush picked from the brush list is still the one that draws after the screen is recreated. */
    @Test
    public void pickedBrushSurvivesRecreation() throws Exception {
        ActivityController<StampDrawActivity> screen = open(300, false);
        pickBrush(screen.get(), new BrushEffectInfo(BrushEffectType.DEFAULT, Color.RED, 0, 0, 0));
        screen.recreate();
        idle(2);
        BrushView brush = (BrushView) screen.get().findViewById(R.id.photo_stamp_brush_view);
        assertEquals(Color.RED, brush.getOriginPaintBrushEffectInfo().innerColor);
    }
}
