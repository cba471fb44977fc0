/*
 * Checks the crop arithmetic without the activity. A CropImageView fixed at 1000x1000 receives a
 * bitmap and the aspect ratio from CropRatioUtil, and the highlight's crop rect is read in bitmap
 * pixels. The ratio util is stepped through its toggle order on one reused view, with crop()
 * reapplying the ratio and the bitmap each time. Util.transform and rotateImage are checked for
 * output sizes and for returning the same instance.
 */
package jp.quatenex.pick.android.camera.crop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.quatenex.pick.android.camera.crop.helper.CropRatioUtil;
import jp.quatenex.pick.android.camera.crop.helper.Util;
import jp.quatenex.pick.android.camera.crop.model.CropRatio;
import jp.quatenex.pick.android.camera.crop.view.CropImageView;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;

/**
 * The crop of CropImageActivity: ratio chosen by CropRatioUtil, crop rectangle laid by
 * CropImageView/HighlightView on the bitmap, output scaled by Util.transform.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

    /**
     * Gives the view a fixed 1000x1000 size before any bitmap is set.
     */
    private CropImageView layoutCropView(Activity activity) {
        CropImageView view = new CropImageView(activity, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        return view;
    }

    /**
     * Order matters: the ratio is set first, then the bitmap with a reset base, then
     * computeDefaultRatio, and only then is the rect read; the ratio is locked unless it is free.
     */
    private Rect crop(CropImageView view, CropRatioUtil ratioUtil, Bitmap bitmap) {
        Size ratio = ratioUtil.getEffectiveAspectRatio();
        view.setAspectRatio(ratio.width, ratio.height, !ratioUtil.isFreeRatio());
        view.setImageBitmapResetBase(bitmap, true);
        view.computeDefaultRatio();
        return view.getHighlightView().getCropRect();
    }

    @Test
    public void cropAtFixedRatioGivesRatioRectAndOutputSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageView view = layoutCropView(activity);
        Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);

        CropRatioUtil ratioUtil = new CropRatioUtil();
        ratioUtil.init(null, bitmap.getWidth(), bitmap.getHeight());
        // 1200x800 is 2:3, neither square nor 4:3: free ratio over the whole bitmap
        assertEquals(CropRatio.FREE, ratioUtil.getCropRatio());
        Rect free = crop(view, ratioUtil, bitmap);
        // A free ratio covers the whole bitmap: 0,0 to 1200,800.
        assertEquals(new Rect(0, 0, 1200, 800), free);

        // the ratio button: free -> 1:1 -> 4:3
        assertEquals(CropRatio.ONE_TO_ONE, ratioUtil.toggleCropRatio(1200, 800));
        Rect square = crop(view, ratioUtil, bitmap);
        assertEquals(800, square.width());
        assertEquals(800, square.height());
        // A square at full height is 800 wide, centred: (1200 - 800) / 2 = 200.
        assertEquals(200, square.left);

        assertEquals(CropRatio.FOUR_TO_THREE, ratioUtil.toggleCropRatio(1200, 800));
        Rect fourToThree = crop(view, ratioUtil, bitmap);
        assertEquals(800, fourToThree.height());
        // 4:3 at full height: 800 * 4 / 3 = 1066.67, truncated to 1066.
        assertEquals(1066, fourToThree.width());

        Size output = ratioUtil.getOutputSize(ResolutionType.MEDIUM);
        // Compared through toString, so the check does not rely on Size's equality.
        assertEquals(new Size(640, 480).toString(), output.toString());
        Bitmap cropped = Bitmap.createBitmap(bitmap, fourToThree.left, fourToThree.top, fourToThree.width(), fourToThree.height());
        // Scales the 1066x800 cut down to 640x480; the true flag permits scaling up.
        Bitmap result = Util.transform(cropped, output.width, output.height, true);
        assertEquals(640, result.getWidth());
        assertEquals(480, result.getHeight());
    }

    @Test
    public void transformKeepsSmallSourceWithoutScaleUpAndRotateSwapsSides() {
        Bitmap small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // Without scale-up, a 100x50 source asked for 200x100 comes back as the same instance;
        // with scale-up it becomes 200 wide; at an equal size the source is returned unchanged
        // even with scale-up.
        assertEquals(small, Util.transform(small, 200, 100, false));
        assertEquals(200, Util.transform(small, 200, 100, true).getWidth());
        assertEquals(small, Util.transform(small, 100, 50, true));

        Bitmap rotated = Util.rotateImage(small, 90f);
        // 90 degrees swaps 100x50 into 50x100, while 0 degrees returns the input instance.
        assertEquals(50, rotated.getWidth());
        assertEquals(100, rotated.getHeight());
        assertEquals(small, Util.rotateImage(small, 0f));
    }
}
