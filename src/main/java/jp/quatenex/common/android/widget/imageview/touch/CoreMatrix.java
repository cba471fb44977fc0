package jp.quatenex.common.android.widget.imageview.touch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Matrix processing for ImageView touch
 */
public class CoreMatrix {
    private static final float RATIO_MAX_SCALE_BOUNCE = 1.3f;
    private static final float RATIO_MIN_SCALE_BOUNCE = 0.7f;
    private static final float RATIO_MAX_DOUBLE_TAB_SCALE = 2.0f;
    private static final float RATIO_MAX_SCALE = 3.0f;

    /** View size */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /** Image size */
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Matrix that fits the original image into the view bounds.
     */
    private Matrix baseMatrix = new Matrix();

    /** Matrix using by in the user's operation. */
    private Matrix setupMatrix = new Matrix();

    /** It is a Matrix after the compositing "baseMatrix" and "setupMatrix". */
    private Matrix imageMatrix = new Matrix();

    /** Size at present. */
    private RectF imageRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);

    /** The previous rate. */
    private float previousScale = 1.0f;

    /** Minimum rate. */
    private float minScale = 1.0F;

    /** The max rate. */
    private float maxScale = minScale * RATIO_MAX_SCALE;

    /** Max rate in the double tab. */
    private float maxDoubleTabScale = minScale * RATIO_MAX_DOUBLE_TAB_SCALE;

    /** Minimum bounce rate. */
    private float minScaleBounce = minScale * RATIO_MIN_SCALE_BOUNCE;

    /** The max bounce rate. */
    private float maxScaleBound = maxScale * RATIO_MAX_SCALE_BOUNCE;

    /** Constructor. */
    public CoreMatrix() {
        initialize();
    }

    /** Constructor. */
    public CoreMatrix(final int viewWidth, final int viewHeight, final int imageWidth, final int imageHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        initialize();
    }

    public void initialize() {
        baseMatrix.reset();
        setupMatrix.reset();
        imageMatrix.reset();
        setupMatrix();

        imageRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);

        previousScale = 1.0f;

        minScale = 1.0f;

        // These fixed values match the ratios at minScale 1; maxScaleBound is derived from
        // maxScale as in setMinScale.
        maxScale = 3.0f;

        maxDoubleTabScale = 2.0f;

        minScaleBounce = 0.7f;

        maxScaleBound = maxScale * RATIO_MAX_SCALE_BOUNCE;
    }

    public void setMinScale(final float minScale) {
        // Resets all matrices before the limits are scaled; with minScale 2 the limits become max
        // 6, double tap 4, min bounce 1.4, max bounce 7.8.
        initialize();

        this.minScale = minScale;

        maxScale = RATIO_MAX_SCALE * minScale;
        maxDoubleTabScale = RATIO_MAX_DOUBLE_TAB_SCALE * minScale;
        minScaleBounce = RATIO_MIN_SCALE_BOUNCE * minScale;
        maxScaleBound = RATIO_MAX_SCALE_BOUNCE * maxScale;
    }

    /** Publishing position and view size. */
    public void callOnLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        if (true == changed) {
            viewWidth = right - left;
            viewHeight = bottom - top;

            setupMatrix();
        }
    }

    /** Publishing View image when it is updated. */
    public void callSetImageBitmap(final Bitmap bm) {
        // A null bitmap sets the sizes to zero without rebuilding, so the old matrices stay until
        // a later call with a real bitmap.
        if (null == bm) {
            imageWidth = 0;
            imageHeight = 0;

        } else {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();

            setupMatrix();
        }
    }

    /**
     * Rebuilds baseMatrix for the current sizes and reapplies the current scale around the view center.
     */
    private void setupMatrix() {
        // Returns early while any size is zero, which avoids dividing by zero in centerInside.
        if (viewWidth == 0 || viewHeight == 0 || imageWidth == 0 || imageHeight == 0) {
            return;
        }

        baseMatrix.reset();
        centerInside(baseMatrix, viewWidth, viewHeight, imageWidth, imageHeight);

        // The user scale is read before setupMatrix is reset, then applied again around the view
        // center, so zoom survives a layout change but panning does not.
        final float scale = getExistScale();
        setupMatrix.reset();
        scale(scale, viewWidth / 2, viewHeight / 2);

        mixMatrix();
    }

    /* Getter method */
    public Matrix getMatrix() {
        return imageMatrix;
    }

    public RectF getRect() {
        return imageRect;
    }

    /** It is a Matrix after the compositing "baseMatrix" and "setupMatrix". */
    private void mixMatrix() {
        imageMatrix.set(baseMatrix);
        imageMatrix.postConcat(setupMatrix);

        imageRect.set(0.0F, 0.0F, imageWidth, imageHeight);
        imageMatrix.mapRect(imageRect);
    }

    /**
     * Parallel shift. After compositing matrix that has been moved, is used for changing the Matrix in the current
     * View.
     */
    private void translate(final float dx, final float dy) {
        setupMatrix.postTranslate(dx, dy);
        mixMatrix();
    }

    /**
     * Rate changes. After compositing matrix that has been scaled, it's used for changing the Matrix in the current
     * View.
     */
    private void scale(final float scale, final float centerX, final float centerY) {
        // Set the rate for setupMatrix,
        setupMatrix.postScale(scale, scale, centerX, centerY);

        mixMatrix();
    }

    /** The original image is made to fit in the View Bounds. */
    private void centerInside(final Matrix matrix, final int viewWidth, final int viewHeight, final int imageWidth,
            final int imageHeight) {
        final float scale;
        // Images are only shrunk, never enlarged; a 2000x1000 image in a 1000x1000 view gets scale
        // 0.5 and dy 250.
        if (viewWidth < imageWidth || viewHeight < imageHeight) {
            final float scaleWidth = (float) viewWidth / (float) imageWidth;
            final float scaleHeight = (float) viewHeight / (float) imageHeight;
            scale = Math.min(scaleHeight, scaleWidth);

        } else {
            scale = 1.0F;
        }

        final float scaledImageWidth = imageWidth * scale;
        final float scaledImageHeight = imageHeight * scale;
        final float dx = (viewWidth - scaledImageWidth) / 2;
        final float dy = (viewHeight - scaledImageHeight) / 2;

        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    /** It will get the rate of min/max which is far. */
    public float getFarMinMaxScale(final float deltaScale) {
        return getFarScale(deltaScale, minScale, maxScale);
    }

    /** It will get the rate of min/max which is far. */
    public float getFarMinMaxDoubleTabScale(final float deltaScale) {
        return getFarScale(deltaScale, minScale, maxDoubleTabScale);
    }

    /** It will get the rate of far. */
    private float getFarScale(final float deltaScale, final float baseScale, final float targetScale) {
        final float scale;
        // Returns whichever limit lies farther from deltaScale; on a tie, baseScale wins.
        if (Math.abs(baseScale - deltaScale) < Math.abs(targetScale - deltaScale)) {
            scale = targetScale;

        } else {
            scale = baseScale;
        }
        return scale;
    }

    /** It will get the rate of min/max which is close. */
    public float getNearMinMaxScale(final float deltaScale) {
        final float scale;
        if (Math.abs(minScale - deltaScale) < Math.abs(maxScale - deltaScale)) {
            scale = minScale;

        } else {
            scale = maxScale;
        }
        return scale;
    }

    /** To bounce rate, whether or not to be displayed. */
    public boolean needBounce(final float scale) {
        final boolean bounce;
        // Bounce applies only to the overshoot bands, [minScaleBounce, minScale) and (maxScale,
        // maxScaleBound]; values outside them get false.
        if ((minScaleBounce <= scale && scale < minScale) || (maxScale < scale && scale <= maxScaleBound)) {
            bounce = true;

        } else {
            bounce = false;
        }
        return bounce;
    }

    /** Clamps the rate to the bounce range. */
    private float getMinMaxScaleBounce(final float deltaScale) {
        return Math.min(maxScaleBound, Math.max(deltaScale, minScaleBounce));
    }

    /** (not processing in the baseMatrix) Get the current amount of movement. */
    public PointF getExistTranslate() {
        final float[] v = new float[9];
        setupMatrix.getValues(v);
        return new PointF(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
    }

    /** (not processing in the baseMatrix) Get the current magnification. */
    public float getExistScale() {
        final float[] v = new float[9];
        setupMatrix.getValues(v);
        // Reads only the X scale; this holds while setupMatrix is changed only by uniform scales
        // and translations.
        return v[Matrix.MSCALE_X];
    }

    /** Does Be magnified? (that don't have worked by baseMatrix) */
    public boolean isScaled() {
        // Compares whole matrices, so panning alone also counts as scaled.
        return !baseMatrix.equals(imageMatrix);
    }

    /** Get a shift to the limit of the right side.. */
    public float getCanDragToRight(final float deltaX) {
        final int ret;
        if (imageRect.left < 0.0F) {
            final float fTest = Math.abs(deltaX);
            // The drag is limited to how far the left edge is off screen and cut to whole pixels;
            // with left at -30.7 and a drag of 50, the result is 30.
            final float fMax = Math.abs(0.0F - imageRect.left);
            if (fMax < fTest) {
                ret = (int) fMax;

            } else {
                ret = (int) fTest;
            }
            return ret * (deltaX < 0.0F ? -1 : 1);

        } else {
            ret = 0;
        }
        return ret;
    }

    /** Get a shift to the limit of the top (bottom to top movement amount in the view). */
    public float getCanDragToBottom(final float deltaY) {
        final int ret;
        if (imageRect.top < 0.0F) {
            final float fTest = Math.abs(deltaY);
            final float fMax = Math.abs(0.0F - imageRect.top);
            if (fMax < fTest) {
                ret = (int) fMax;

            } else {
                ret = (int) fTest;
            }
            return ret * (deltaY < 0.0F ? -1 : 1);

        } else {
            ret = 0;
        }
        return ret;
    }

    public float getCanDragToLeft(final float deltaX) {
        final int ret;
        if (viewWidth < imageRect.right) {
            final float fTest = Math.abs(deltaX);
            final float fMax = Math.abs(imageRect.right - viewWidth);
            if (fMax < fTest) {
                ret = (int) fMax;

            } else {
                ret = (int) fTest;
            }
            return ret * (deltaX < 0.0F ? -1 : 1);

        } else {
            ret = 0;
        }
        return ret;
    }

    public float getCanDragToTop(final float deltaY) {
        final int ret;
        if (viewHeight < imageRect.bottom) {
            final float fTest = Math.abs(deltaY);
            final float fMax = Math.abs(imageRect.bottom - viewHeight);
            if (fMax < fTest) {
                ret = (int) fMax;

            } else {
                ret = (int) fTest;
            }
            return ret * (deltaY < 0.0F ? -1 : 1);

        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Moves the image by the given amount, limited so it does not leave the view edges.
     **/
    public Matrix getTranslateMatrix(final PointF tmpVecPt) {
        final float deltaX;
        // A negative x drag shows more of the right side, so it is limited by the right edge
        // overflow; the same applies to y.
        if (0.0F > tmpVecPt.x) {
            deltaX = getCanDragToLeft(tmpVecPt.x);

        } else if (0.0F < tmpVecPt.x) {
            deltaX = getCanDragToRight(tmpVecPt.x);

        } else {
            deltaX = 0.0F;
        }

        final float deltaY;
        if (0.0F > tmpVecPt.y) {
            deltaY = getCanDragToTop(tmpVecPt.y);

        } else if (0.0F < tmpVecPt.y) {
            deltaY = getCanDragToBottom(tmpVecPt.y);

        } else {
            deltaY = 0.0F;
        }

        translate(deltaX, deltaY);
        return getMatrix();
    }

    /** Saves the current rate. */
    public void prepareToScale() {
        previousScale = getExistScale();
    }

    /** Change the scale of the image. */
    public Matrix getScaleMatrix(final float deltaScale, final PointF pivot, final boolean bounce) {
        // Previous rate
        float fTmpScale = deltaScale * previousScale;

        // Check bounce rate
        if (true == bounce) {
            fTmpScale = getMinMaxScaleBounce(fTmpScale);
        }

        // Scale by the ratio to the current rate around the pivot.
        final float fExistScale = getExistScale();
        // The change is turned into a factor relative to the current scale, because scale()
        // multiplies onto setupMatrix.
        final float deltaEx = fTmpScale / fExistScale;
        scale(deltaEx, pivot.x, pivot.y);

        // Keep the image within the view.
        adjustTranslateAfterScale();

        return getMatrix();
    }

    /** Used in the scaling, because it may be off a little, view */
    public void adjustTranslateAfterScale() {
        float deltaX = 0.0F;
        float deltaY = 0.0F;

        final float currentHeight = imageRect.height();
        final float deltaWidth = imageRect.width();
        // Along an axis where the image is smaller than the view it is centered; otherwise any gap
        // at an edge is closed.
        if (currentHeight < viewHeight) {
            deltaY = (viewHeight - currentHeight) / 2.0F - imageRect.top;

        } else if (imageRect.top > 0.0F) {
            deltaY = -imageRect.top;

        } else if (imageRect.bottom < viewHeight) {
            deltaY = viewHeight - imageRect.bottom;
        }

        if (deltaWidth < viewWidth) {
            deltaX = (viewWidth - deltaWidth) / 2.0F - imageRect.left;

        } else if (imageRect.left > 0.0F) {
            deltaX = -imageRect.left;

        } else if (imageRect.right < viewWidth) {
            deltaX = viewWidth - imageRect.right;
        }

        if (deltaX != 0.0F || deltaY != 0.0F) {
            translate(deltaX, deltaY);
        }
    }
}
