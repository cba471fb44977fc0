/*
 * Shows a photo scaled by displayScale and centred in the view, then draws the populator's alpha
 * bitmap and border bitmap over it, each centred on its own size. setBitmap must come first,
 * because setShapeItem does nothing while no bitmap is held. Border style and width are only
 * stored until refreshBorder or setShapeItem asks the populator to rebuild the border. The view
 * also gives the populator a canvas sized with maxBorderWidth of margin and shifts paths by half
 * that margin.
 */
package jp.quatenex.pick.android.camera.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.pick.android.camera.common.attribute.BitmapReplacable;
import jp.quatenex.pick.android.camera.common.model.PatternStyle;
import jp.quatenex.pick.android.camera.crop.helper.BitmapPopulatable;
import jp.quatenex.pick.android.camera.crop.helper.BorderPopulator;
import jp.quatenex.pick.android.camera.crop.resource.ShapeItem;
import jp.quatenex.pick.android.common.helper.BitmapHelper;
import jp.quatenex.pick.android.common.util.GraphicUtils;

public class BorderView extends View implements BitmapReplacable, BitmapPopulatable {
    public static final float BASE_PIXEL_DENSITY = 1.5f;

    static final LogObject LOG = new LogObject("njapp");

    BorderPopulator populator;
    float displayScale;
    private Bitmap bitmap;

    Paint paintForBG;
    private Bitmap patternBitmap;
    private ShapeItem shapeItem;

    private int borderWidth;

    int maxBorderWidth;

    PointF offset;

    public ShapeItem getShapeItem() {
        return shapeItem;
    }

    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        displayScale = 1.0f;
        // Default margin, used until setBitmap replaces it with the room left beside the scaled
        // bitmap.
        maxBorderWidth = (int) (GraphicUtils.dipsToPixels(150) / BASE_PIXEL_DENSITY);
        populator = new BorderPopulator(this, context);
    }

    public void release() {
        populator.release();
        BitmapHelper.releaseBitmapSafely(bitmap);
        BitmapHelper.releaseBitmapSafely(patternBitmap);
    }

    public void setShapeItem(ShapeItem shapeItem) {
        // A null shape or a missing bitmap leaves the current shape and border unchanged.
        if (shapeItem == null || bitmap == null) {
            return;
        }

        LOG.info("BorderView.setShapeItem " + shapeItem.name);
        this.shapeItem = shapeItem;
        populator.populate(shapeItem);
        populator.populateBorderBitmap(paintForBG, borderWidth);

        invalidate();
    }

    public void setBitmap(Bitmap bitmap, float displayScale, int displayWidth) {
        if (AppConfig.isDebug()) {
            LOG.info("BorderView.setBitmap " + ImageUtils.getBitmapToString(bitmap));
        }
        if (bitmap == null) {
            return;
        }

        // The previous scaled bitmap is released before the field is overwritten, so each
        // setBitmap call leaves only one held.
        if (this.bitmap != null) {
            BitmapHelper.releaseBitmapSafely(this.bitmap);
        }

        this.displayScale = displayScale;
        this.bitmap = ImageUtils.scaleGracefully(bitmap, displayScale, false);

        /* 최대 테두리 크기 설정 */
        maxBorderWidth = Math.max(displayWidth - this.bitmap.getWidth(), 0);
        LOG.debug("maxBorderWidth : " + maxBorderWidth);

        // maxBorderWidth is set before this call because getNewBitmap and translatePath read it.
        // Example: displayWidth 720 and a scaled width of 600 give 120, and it is clamped at 0
        // when the bitmap is wider.
        populator.setBitmap(this.bitmap);
    }

    public float getDisplayScale() {
        return displayScale;
    }

    /**
     * 외곽라인 스타일 적용 (선 색상, 선 모양, 코너 모양)
     */
    public void setBorderStyle(PatternStyle borderStyle) {
        // The paint is built from the current displayScale, so calling this before setBitmap uses
        // the old scale.
        paintForBG = borderStyle.getPaint(displayScale, this);
    }

    /**
     * 외곽라인 크기 설정
     */
    public void setBorderWidth(int borderWidth) {
        // Only stores the width; nothing is rebuilt or redrawn until refreshBorder or
        // setShapeItem.
        this.borderWidth = borderWidth;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * 외곽라인 상태값을 적용하고 다시 그린다. (Border width, Border stlye)
     */
    public void refreshBorder() {
        populator.populateBorderBitmap(paintForBG, borderWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBitmap(canvas);
        super.onDraw(canvas);
    }

    PointF getOffset(Bitmap bitmap) {
        // The division is done on ints before widening, so an odd gap of 101 gives 50. The offset
        // is negative when the bitmap is larger than the view.
        float offsetX = (getWidth() - bitmap.getWidth()) / 2;
        float offsetY = (getHeight() - bitmap.getHeight()) / 2;

        return new PointF(offsetX, offsetY);
    }

    void drawBitmap(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        offset = getOffset(bitmap);
        canvas.drawBitmap(bitmap, offset.x, offset.y, null);

        Bitmap alphaBitmap = populator.getAlphaBitmap();
        if (alphaBitmap != null) {
            PointF alphaOffset = getOffset(alphaBitmap);
            canvas.drawBitmap(alphaBitmap, alphaOffset.x, alphaOffset.y, null);
        }

        Bitmap borderBitmap = populator.getBorderBitmap();
        // A width of zero hides any border bitmap left over from an earlier populate.
        if (borderBitmap != null && borderWidth != 0) {
            PointF borderOffset = getOffset(borderBitmap);
            canvas.drawBitmap(borderBitmap, borderOffset.x, borderOffset.y, null);
        }
    }

    @Override
    public Bitmap getNewBitmap() {
        // Adds the margin to both sides; for example, 600x400 with a margin of 120 gives 720x520.
        // The bitmap must already be set.
        return Bitmap.createBitmap(bitmap.getWidth() + maxBorderWidth, bitmap.getHeight()
                + maxBorderWidth, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void replace(Bitmap bitmap) {
        // The view takes ownership of the new pattern bitmap: the old one is freed here, and the
        // new one is freed in release().
        BitmapHelper.releaseBitmapSafely(patternBitmap);
        patternBitmap = bitmap;
    }

    @Override
    public void translatePath(Path path) {
        Matrix matrix = new Matrix();
        // Integer halving centres the path inside the enlarged bitmap from getNewBitmap; a margin
        // of 120 shifts it by 60 on each axis.
        matrix.postTranslate(maxBorderWidth / 2, maxBorderWidth / 2);
        path.transform(matrix);
    }

}
