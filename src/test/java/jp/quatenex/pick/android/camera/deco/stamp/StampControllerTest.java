/*
 * Builds a real StampController over a FrameLayout that holds every view id it looks up, with the
 * deco screen's listener interfaces answered by dynamic proxies. Tests then drive it with the
 * calls a gesture produces: onDown or onFirstMoveEvent, onScroll, onUp and onTransformEnd. They
 * read the controller's stampList and undoCommandStack, plus the focus stamp's centre, zoom and
 * angle, directly. setUp turns stamp mode on and selects one file stamp, which each test's
 * addStamp calls then place.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipControllerImpl;
import jp.quatenex.pick.android.camera.common.widget.EdgeImageView;
import jp.quatenex.pick.android.camera.common.widget.FocusImageView;
import jp.quatenex.pick.android.camera.deco.controller.MarginControllerEmptyImpl;
import jp.quatenex.pick.android.camera.deco.listener.DecoListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.model.DecoLayoutHolder;
import jp.quatenex.pick.android.camera.deco.model.DecoModelImpl;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.deco.util.DecoMotionDispatcher;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;

/**
 * Stamps on a photo through StampController: add, move, one-finger scale/rotate on the handle,
 * undo, clear all.
 */
@RunWith(RobolectricTestRunner.class)
public class StampControllerTest {

    private Activity activity;
    private FrameLayout parent;
    /**
     * Rebuilt by setUp before every test, so no stamps or undo steps carry over between tests.
     */
    private StampController controller;

    /** The deco screen's callbacks: answers with defaults, the parent layout, and "not the trash area". */
    @SuppressWarnings("unchecked")
    private <T> T screen(Class<T> type) {
        // Any method other than getParentLayout falls through to a default by return type: false
        // for boolean, null for object returns, and null for void callbacks, which then do
        // nothing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getName().equals("getParentLayout")) {
                return parent;
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r == int.class || r == float.class) {
                return 0;
            }
            return null;
        });
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        FocusImageView focus = new FocusImageView(activity);
        focus.setId(R.id.stamp_focus_image_view);
        parent.addView(focus);
        // The deco screen's layer-order buttons (camera_image_deco_layout holds them).
        for (int id : new int[] { R.id.zindex_btn_parent_layout, R.id.zindex_control_btn_layout }) {
            android.widget.LinearLayout v = new android.widget.LinearLayout(activity);
            v.setId(id);
            parent.addView(v);
        }
        for (int id : new int[] { R.id.zindex_upper_btn, R.id.zindex_lower_btn, R.id.zindex_folding_btn }) {
            android.widget.ImageButton v = new android.widget.ImageButton(activity);
            v.setId(id);
            parent.addView(v);
        }
        // The children must be in the activity's content view, because the controller finds them
        // through activity::findViewById.
        activity.setContentView(parent, new ViewGroup.LayoutParams(1080, 1080));

        DecoModelImpl decoModel = new DecoModelImpl();
        DecoListener decoListener = screen(DecoListener.class);
        // The view lookup is the activity's findViewById, so the controller can only reach the
        // views added to parent above.
        controller = new StampController(activity, activity::findViewById, decoListener,
                screen(OnStateChangedListener.class), new MarginControllerEmptyImpl(), decoModel,
                screen(DecoLayoutHolder.class), new TooltipControllerImpl(activity, parent),
                new EdgeImageView(activity), new DecoMotionDispatcher());
        // The scale util is set after construction, and it shares the same DecoModelImpl and
        // DecoListener as the controller.
        controller.setScaleUtil(new ScreenScaleUtil(activity, decoModel, null, decoListener));
        controller.setStampMode(true);
        controller.selectStamp(Stamp.valueOf("file:///sdcard/mystamp.png", 1f, 100, 100), DecoType.STAMP, false);
    }

    /** The smallest turn between two angles, 0..180 degrees. */
    private static float turn(float degrees) {
        // Normalises to 0..360, then takes the shorter way round. For example, -350 gives 10 and
        // min(10, 350) is 10; 190 gives min(190, 170), which is 170.
        float d = ((degrees % 360f) + 360f) % 360f;
        return Math.min(d, 360f - d);
    }

    @Test
    public void addMoveUndoAndClearAll() {
        controller.addStamp(new Point(300, 400), false);
        StampObject stamp = controller.getFocusStamp();
        assertEquals(1, controller.stampList.size());
        assertSame(stamp, controller.stampList.get(0));
        // The stamp just added becomes the focus stamp, and its centre is exactly the point given.
        assertEquals(new PointF(300, 400), stamp.center);

        // drag by (+50, +30): scroll deltas are previous minus current
        assertTrue(controller.onFirstMoveEvent(new Point(300, 400)));
        controller.onScroll(new Point(350, 430), -50, -30);
        // The whole drag becomes one undo step: the next undo restores (300, 400), not some point
        // in between.
        controller.onTransformEnd();
        assertEquals(new PointF(350, 430), stamp.center);

        controller.undo();
        assertEquals(new PointF(300, 400), stamp.center);
        // The second undo reverses the add. The test accepts either removal from the list or the
        // stamp being hidden.
        controller.undo();
        assertTrue(controller.stampList.isEmpty() || !controller.stampList.get(0).isVisible);

        controller.addStamp(new Point(100, 100), false);
        controller.addStamp(new Point(500, 500), false);
        // With true, clearing empties the undo stack as well as the list.
        controller.clearAllStamp(true);
        assertTrue(controller.stampList.isEmpty());
        assertTrue(controller.undoCommandStack.isEmpty());
    }

    @Test
    public void handleDragScalesAndRotatesAndUndoRestores() {
        controller.addStamp(new Point(500, 500), false);
        StampObject stamp = controller.getFocusStamp();
        float zoom = stamp.getZoomLevel().x;
        float angle = stamp.absRotateAngle;
        RectF rect = stamp.getFocusRect(false);
        // The top-right corner of the focus rect, truncated to int, is where the one-finger
        // transform handle is touched.
        Point handle = new Point((int) rect.right, (int) rect.top);

        StampTransformHandler handler = controller.getOneFingerStampTransfomer();
        // Touching down on the handle activates the one-finger transformer before any scroll
        // arrives.
        controller.onDown(handle);
        assertTrue(handler.isActivate());
        // pull the right-top handle outwards, away from the centre, and round to the right
        controller.onScroll(new Point(handle.x + 60, handle.y), -60, 0);
        controller.onUp();
        controller.onTransformEnd();
        assertFalse(handler.isActivate());
        assertTrue(stamp.getZoomLevel().x > zoom);
        // turn() keeps a change across 0/360 from looking large; the stamp must have turned by
        // more than one degree.
        assertTrue(turn(stamp.absRotateAngle - angle) > 1f);

        controller.undo();
        assertEquals(zoom, stamp.getZoomLevel().x, 0.001f);
        // A single undo restores both zoom and angle, so the handle drag is recorded as one step.
        assertEquals(0f, turn(stamp.absRotateAngle - angle), 0.01f);
    }

    @Test
    public void touchAwayFromHandlesDoesNotActivateTransform() {
        controller.addStamp(new Point(500, 500), false);
        // The stamp's centre is not on a handle, so the transformer stays inactive. The point (10,
        // 10) is far from a stamp at (500, 500) and gives NONE.
        controller.onDown(new Point(500, 500));
        assertFalse(controller.getOneFingerStampTransfomer().isActivate());
        assertEquals(StampTransformHandler.OneFingerTransformType.NONE,
                controller.getFocusStamp().isInOneFingerTransformArea(new Point(10, 10)));
    }

    /** Undo goes back one step at a time, newest first: the move, then the second stamp, then the first. */
    @Test
    public void undoRunsNewestFirst() {
        controller.addStamp(new Point(200, 200), false);
        StampObject first = controller.getFocusStamp();
        controller.addStamp(new Point(600, 600), false);
        StampObject second = controller.getFocusStamp();
        // Refocusing the first stamp makes the following drag move it rather than the stamp just
        // added.
        controller.setFocusStamp(first);
        assertTrue(controller.onFirstMoveEvent(new Point(200, 200)));
        controller.onScroll(new Point(260, 200), -60, 0);
        controller.onTransformEnd();
        assertEquals(new PointF(260, 200), first.center);

        controller.undo();
        assertEquals(new PointF(200, 200), first.center);
        // Undoing the move leaves the second stamp in place; only the newest step is reversed.
        assertTrue(second.isVisible && controller.stampList.contains(second));
        controller.undo();
        assertTrue(!controller.stampList.contains(second) || !second.isVisible);
        assertTrue(first.isVisible && controller.stampList.contains(first));
        controller.undo();
        assertTrue(!controller.stampList.contains(first) || !first.isVisible);
    }

    /** However far a stamp is shrunk, its touch/focus area stays at least the scale-down limit. */
    @Test
    public void shrunkStampKeepsTheMinimumFocusArea() {
        controller.addStamp(new Point(500, 500), false);
        StampObject stamp = controller.getFocusStamp();
        float zoom = stamp.getZoomLevel().x;
        RectF rect = stamp.getFocusRect(false);
        Point handle = new Point((int) rect.right, (int) rect.top);
        controller.onDown(handle);
        // drag the right-top handle almost onto the centre
        int steps = 10;
        // These are per-step offsets over ten steps from the handle toward (500, 500). Scroll
        // deltas are passed negated, as previous minus current, matching the drag test.
        float dx = (500 - handle.x) / (float) steps, dy = (500 - handle.y) / (float) steps;
        for (int i = 1; i <= steps; i++) {
            controller.onScroll(new Point((int) (handle.x + dx * i), (int) (handle.y + dy * i)), -dx, -dy);
        }
        controller.onUp();
        controller.onTransformEnd();
        assertTrue(stamp.getZoomLevel().x < zoom);
        // The limit is read in pixels from the dimension resource. The 0.5 tolerance allows for
        // rounding of the rect's edges.
        float limit = activity.getResources().getDimensionPixelSize(R.dimen.stamp_scale_down_limit);
        // The rect checked is the scaled, limited one, not the stamp's drawn focus rect.
        RectF focus = stamp.getScaledLimitedRect();
        assertTrue(focus.width() >= limit - 0.5f && focus.height() >= limit - 0.5f);
    }
}
