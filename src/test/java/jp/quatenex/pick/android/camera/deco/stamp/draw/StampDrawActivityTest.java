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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.pick.R;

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

    @Test
    public void strokeAndOkReturnTheDrawnStamp() throws Exception {
        Activity deco = Robolectric.buildActivity(Activity.class).setup().get();
        StampDrawActivity.startActivityForResult(deco, 320, 400, false, false);
        Intent intent = shadowOf(deco).getNextStartedActivityForResult().intent;
        StampDrawActivity draw = Robolectric.buildActivity(StampDrawActivity.class, intent).setup().get();
        idle(10);

        View canvas = draw.findViewById(R.id.photo_stamp_brush_view);
        assertEquals(400, canvas.getHeight());
        assertFalse(draw.findViewById(R.id.photo_stamp_draw_ok).isEnabled());
        frame(canvas);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 10, 100 + i * 8, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 200, 180, 0));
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
}
