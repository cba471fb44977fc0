/*
 * Checks how FrameMaker builds a pattern-and-masking frame from a tile it finds in the frame image
 * file cache. The frame's rect mask margins are set, a 640x480 frame is made, and alpha is sampled
 * just inside and just outside the clear window. The margins are then removed from the same frame,
 * and making it again must give no bitmap.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.pick.android.camera.resource.model.Frame;
import jp.quatenex.pick.android.camera.resource.model.FrameRectMaskMargin;
import jp.quatenex.pick.android.camera.resource.model.FrameRenderingType;

/** A pattern-and-masking frame is its tile repeated, with a clear window inside its rect mask margins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameMaskMarginTest {

    @Test
    public void maskMarginsLeaveAClearWindowAndAFrameWithoutThemIsNotMade() {
        Frame frame = new Frame();
        frame.name = "mask";
        frame.renderingType = FrameRenderingType.PATTERN_AND_MASKING;
        FramePropertyModel model = new FramePropertyModel(frame);
        Bitmap tile = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.BLUE);
        FrameMaker maker = new FrameMaker();
        // The tile is cached under the model's own image url, so makeFrame finds it locally. The
        // cacher is the container bean named "frameImageFileCacher".
        BeanContainerImpl.instance().getBean("frameImageFileCacher", ImageFileCacherImpl.class).addBitmapToCache(model.getImageUrl(), tile);

        frame.rectMaskMargin = new FrameRectMaskMargin();
        frame.rectMaskMargin.left = 64;
        frame.rectMaskMargin.top = 32;
        frame.rectMaskMargin.right = 16;
        frame.rectMaskMargin.bottom = 8;
        Bitmap made = maker.makeFrame(model, 640, 480, false).getBitmap();
        assertEquals(640, made.getWidth());
        assertEquals(480, made.getHeight());
        // window: x 64..624, y 32..472
        for (int[] p : new int[][] {{66, 34}, {621, 469}, {320, 240}}) {
            assertEquals(0, Color.alpha(made.getPixel(p[0], p[1])));
        }
        // Each point lies two pixels outside one edge: 62 < 64, 626 > 624, 30 < 32, 474 > 472.
        for (int[] p : new int[][] {{62, 240}, {626, 240}, {320, 30}, {320, 474}}) {
            assertNotEquals(0, Color.alpha(made.getPixel(p[0], p[1])));
        }
        // The model was built from this same Frame object, so clearing its margins here changes
        // what the next makeFrame sees.
        frame.rectMaskMargin = null;
        assertNull(maker.makeFrame(model, 640, 480, false).getBitmap());
    }
}
