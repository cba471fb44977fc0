/*
 * Keeps the pan and zoom matrix of an image view, applies pinch and drag gestures to it, clamps
 * its scale and translation, and reports each change to the listener. Gesture calls and
 * zoomImmediately go through calcScaleMatrix, which post-scales and translates currentMatrix,
 * clamps the values with calcMinMaxScale and then calcMatrixLimit, writes them back and copies the
 * result into prevMatrix. The holder supplies margins, preview size and aspect ratio for the
 * limits. accumulateScaleForSnap and isPreservedMinScaleApplied carry across gesture steps until
 * onUp resets them.
 */
package jp.quatenex.pick.android.camera.deco.screenscale;

import android.graphics.Matrix;
import android.graphics.Point;
import android.widget.ImageView;

import jp.quatenex.pick.android.camera.deco.helper.TickHelper;
import jp.quatenex.pick.android.camera.deco.listener.ScreenScaleChangedListener;
import jp.quatenex.pick.android.camera.deco.model.Size;

public class ScreenScaleCalculator implements ScreenZoomable {

    public static final int MIN_ZOOM_SCALE = 1;

    public static final int MAX_ZOOM_SCALE = 4;

    /**
     * Pinch scaling only applies when the current finger distance is over 20 px; below that a step
     * only translates.
     */
    private static final int MULTI_TOUCH_AVALIABLE_DISTANCE = 20;

    private Matrix currentMatrix = new Matrix();

    /**
     * Last accepted matrix; a step that exceeds MAX_ZOOM_SCALE is reverted to its values.
     */
    private Matrix prevMatrix = new Matrix();

    /**
     * Buffers for Matrix.getValues: index 0 and 4 are x and y scale, 2 and 5 are x and y
     * translation.
     */
    private float[] defaultMatrixValues = new float[9];

    private float[] currentMatrixValues = new float[9];

    private float[] prevMatrixValues = new float[9];

    /**
     * True after a step tried to go past MAX_ZOOM_SCALE, or as given to setZoomMatrix; while set,
     * listeners receive MAX_ZOOM_SCALE as the scale.
     */
    private boolean isMaxScale = false;

    /**
     * Running product of the scale over successive steps while TickHelper.checkZoomTick accepts it
     * against 1.0; used to snap the scale to exactly 1.
     */
    private float accumulateScaleForSnap = 1.0f;

    private float prevScale = 1.0f;

    /**
     * Zoom-out limit for zoomImmediately, for calcMinMaxScale when no midpoint is given, and the
     * threshold for isPreservedMinScaleApplied.
     */
    private float preservedMinScale = 1;

    private boolean isPreservedMinScaleApplied = false;

    private final ScreenScaleChangedListener scaleChangedListener;

    private final ImageView photoView;

    private boolean runningScale;

    /**
     * Passed as moveMatrix for scroll gestures; when false, calcMatrixLimit skips the edge clamps
     * and uses preservedMinScale as its minimum.
     */
    private boolean preventMoveOutside = true;

    private final CalculatorHolder calcHolder;

    /**
     * Lower scale bound used by calcMinMaxScale when a midpoint is given, that is for gestures and
     * zoomImmediately.
     */
    private float minScaleForMultiScroll = 1;

    public ScreenScaleCalculator(CalculatorHolder _calcHolder, ScreenScaleChangedListener _scaleChangedListener,
            ImageView _photoView) {
        this.calcHolder = _calcHolder;
        this.scaleChangedListener = _scaleChangedListener;
        this.photoView = _photoView;
    }

    /**
     * Only currentMatrix is cleared; prevMatrix, the flags and the snap product keep their values.
     */
    public void reset() {
        currentMatrix.reset();
        scaleChangedListener.onResetScale();
    }

    /**
     * Nothing in this class clears runningScale; callers reset it through setRunningScale.
     */
    public void onMultiScroll(Point prevMidCoord, Point currMidCoord, float prevDistance, float currDistance) {
        runningScale = true;
        transform(prevMidCoord, currMidCoord, prevDistance, currDistance, true, preventMoveOutside);
    }

    /**
     * Zero distances give a scale factor of 1, so this only translates, and isScaleChanged is
     * reported as false.
     */
    public void onScroll(Point prevCoord, Point currCoord) {
        transform(prevCoord, currCoord, 0, 0, false, preventMoveOutside);
    }

    /**
     * Null coordinates skip the scale and translate, so the current matrix is only re-clamped.
     * moveMatrix is true here, so edge limits apply even when preventMoveOutside is false.
     */
    public void onUp() {
        transform(null, null, 0, 0, false, true);
        isPreservedMinScaleApplied = false;
        accumulateScaleForSnap = 1;
    }

    @Override
    public void zoomImmediately(float targetScale) {
        zoomImmediately(targetScale, false);
    }

    /**
     * Clamps the target to [preservedMinScale, MAX_ZOOM_SCALE], then turns it into a factor on the
     * current scale, applied about the view centre: current 2, target 3 gives 1.5; target 5 is
     * capped to 4 and gives 2.
     */
    public void zoomImmediately(float targetScale, boolean silent) {
        if (checkTransformableStatus()) {
            float currentScale = getScale();

            if (targetScale < preservedMinScale) {
                targetScale = preservedMinScale;
            } else if (targetScale > MAX_ZOOM_SCALE) {
                targetScale = MAX_ZOOM_SCALE;
            }

            float distance = targetScale / currentScale;

            Point currMidCoord = new Point(photoView.getWidth() / 2, photoView.getHeight() / 2);
            calcScaleMatrix(currMidCoord, currMidCoord, distance, true);
            onCurrentMatrixChanged(true, silent);
        }
    }

    /**
     * isScaleChanged is true only on the multi-touch paths and only when the scale differs from
     * the last reported one.
     */
    private void onCurrentMatrixChanged(boolean isMultiScroll, boolean silent) {
        float scale = isMaxScale ? MAX_ZOOM_SCALE : getScale();

        boolean isScaleChanged = isMultiScroll ? (prevScale != scale) : false;
        scaleChangedListener.onCurrentScaleMatrixChanged(currentMatrix, scale, isScaleChanged, silent);

        isPreservedMinScaleApplied = scale < preservedMinScale;

        prevScale = scale;
    }

    private void transform(Point prevCoord, Point currCoord, float prevTouchDistance, float currTouchDistance,
            boolean isMultiScroll, boolean moveMatrix) {
        if (checkTransformableStatus()) {
            // For a pinch from 100 px to 150 px the factor is 1.5, applied about the previous
            // midpoint.
            if (currTouchDistance > MULTI_TOUCH_AVALIABLE_DISTANCE) {
                float distance = currTouchDistance / prevTouchDistance;
                calcScaleMatrix(prevCoord, currCoord, distance, moveMatrix);
            } else {
                calcScaleMatrix(prevCoord, currCoord, 1, moveMatrix);
            }
            onCurrentMatrixChanged(isMultiScroll, false);
        }
    }

    private boolean checkTransformableStatus() {
        return (photoView != null) ? true : false;
    }

    /**
     * Scaling about the previous midpoint and then translating by the midpoint's motion keeps the
     * content under the fingers.
     */
    private void calcScaleMatrix(Point prevMidCoord, Point currMidCoord, float distance, boolean moveMatrix) {
        if (prevMidCoord != null) {
            currentMatrix.postScale(distance, distance, prevMidCoord.x, prevMidCoord.y);
            currentMatrix.postTranslate(currMidCoord.x - prevMidCoord.x, currMidCoord.y - prevMidCoord.y);
        }

        Matrix defaultMatrix = getDefaultMatrix();

        defaultMatrix.getValues(defaultMatrixValues);
        currentMatrix.getValues(currentMatrixValues);
        prevMatrix.getValues(prevMatrixValues);

        calcMinMaxScale(defaultMatrixValues, currentMatrixValues, prevMatrixValues, (prevMidCoord != null) ? minScaleForMultiScroll
                : preservedMinScale);

        float minScale;
        if (moveMatrix) {
            minScale = 1;
        } else {
            minScale = preservedMinScale;
        }

        calcMatrixLimit(defaultMatrixValues, currentMatrixValues, moveMatrix, minScale);
        currentMatrix.setValues(currentMatrixValues);

        // Copied after clamping, so prevMatrix always holds an accepted state.
        prevMatrix.set(currentMatrix);
    }

    private void calcMatrixLimit(float[] defaultMatrixValues, float[] currentMatrixValues, boolean moveMatrix, float minScale) {

        // Example for the centring below: view 1000x800 at scale 0.8 gives x translation
        // 1000*0.2/2 = 100 and y translation 800*0.2/8 = 20.
        if (currentMatrixValues[0] < minScale) {
            // scale이 minScale 미만이면 가로는 정가운데, 세로는 고정 위치로 맞춘다.
            currentMatrixValues[2] = (photoView.getWidth() * (1 - currentMatrixValues[0])) / 2;
            currentMatrixValues[5] = (photoView.getHeight() * (1 - currentMatrixValues[4])) / 8;
        } else {
            if (moveMatrix) {
                int viewW = photoView.getWidth();
                int viewH = photoView.getHeight();

                // The default matrix only translates, so its scale is 1 and these equal the view
                // size.
                float defaultScaleW = viewW / defaultMatrixValues[0];
                float defaultScaleH = viewH / defaultMatrixValues[4];

                float scaledWidth = defaultScaleW * currentMatrixValues[0];
                float scaledHeight = defaultScaleH * currentMatrixValues[4];

                float scaledMarginSizeW = (calcHolder.getLeftMargin() * currentMatrixValues[0]);
                float scaledMarginSizeH = (calcHolder.getTopMargin() * currentMatrixValues[4]);

                // Keeps the scaled left and top margins from moving right of or below the default
                // position: with margin 50 at scale 2, a translation above -50 is set to -50.
                if (currentMatrixValues[2] + scaledMarginSizeW > defaultMatrixValues[2]) {
                    currentMatrixValues[2] = defaultMatrixValues[2] - scaledMarginSizeW;
                }

                if (currentMatrixValues[5] + scaledMarginSizeH > defaultMatrixValues[5]) {
                    currentMatrixValues[5] = defaultMatrixValues[5] - scaledMarginSizeH;
                }

                float lowerHorizontalBorderPoint;
                float rightVerticalBorderPoint;

                Size previewSize = calcHolder.getPreviewSize();
                float myCurrentRatio = calcHolder.getCurrentAspectRatio();

                // For portrait and landscape ratios the border across the margins comes from the
                // preview width or height and its margin; a square ratio uses the view size on both
                // axes.
                if (myCurrentRatio < 1) {
                    // With preview width 900, scale 2 and margin 50: 900 - 1800 = -900, minus 100
                    // is -1000, plus 50 is -950, the lowest x translation allowed.
                    rightVerticalBorderPoint = previewSize.width - previewSize.width * currentMatrixValues[0];
                    rightVerticalBorderPoint -= scaledMarginSizeW;
                    rightVerticalBorderPoint += calcHolder.getLeftMargin();

                    lowerHorizontalBorderPoint = viewH - scaledHeight;
                } else if (myCurrentRatio > 1) {
                    lowerHorizontalBorderPoint = previewSize.height - previewSize.height * currentMatrixValues[0];
                    lowerHorizontalBorderPoint -= scaledMarginSizeH;
                    lowerHorizontalBorderPoint += calcHolder.getTopMargin();

                    rightVerticalBorderPoint = viewW - scaledWidth;
                } else {
                    rightVerticalBorderPoint = viewW - scaledWidth;
                    lowerHorizontalBorderPoint = viewH - scaledHeight;
                }

                // The right and bottom limits are applied after the left and top ones, so if both
                // are broken the right or bottom limit wins.
                if (currentMatrixValues[2] < rightVerticalBorderPoint) {
                    currentMatrixValues[2] = rightVerticalBorderPoint;
                }

                if (currentMatrixValues[5] < lowerHorizontalBorderPoint) {
                    currentMatrixValues[5] = lowerHorizontalBorderPoint;
                }
            }
        }
    }

    /**
     * Replaces both matrices, so the next step starts from this one and nothing exceeding it is
     * reverted to an older state.
     */
    public void setZoomMatrix(Matrix matrix, boolean isZoomMaxScale) {
        if (checkTransformableStatus()) {
            isMaxScale = isZoomMaxScale;

            currentMatrix.set(matrix);
            prevMatrix.set(currentMatrix);
            onCurrentMatrixChanged(true, false);
        }
    }

    /**
     * Order matters: snap to 1, then raise to minScale, then check against the maximum. The y
     * scale always follows the x scale.
     */
    private void calcMinMaxScale(float[] defaultMatrixValues, float[] currentMatrixValues, float[] prevMatrixValues,
            float minScale) {
        if (preservedMinScale < 1 && TickHelper.checkZoomTick(1.0f, currentMatrixValues[0], 0.07f)) {
            accumulateScaleForSnap *= currentMatrixValues[0];
            if (TickHelper.checkZoomTick(1.0f, accumulateScaleForSnap, 0.07f)) {
                currentMatrixValues[0] = 1;
                currentMatrixValues[4] = 1;
            }
        } else {
            // Resetting here restarts the snap product whenever the scale leaves the snap range or
            // no zoom-out limit below 1 is set.
            accumulateScaleForSnap = 1;
        }

        if (currentMatrixValues[0] < minScale) {
            currentMatrixValues[0] = minScale;
            currentMatrixValues[4] = minScale;
        }

        // A step over the maximum restores scale and translation from prevMatrix, so the view
        // stays where it was instead of stopping at exactly 4.
        isMaxScale = currentMatrixValues[0] > MAX_ZOOM_SCALE;

        if (isMaxScale) {
            currentMatrixValues[0] = prevMatrixValues[0];
            currentMatrixValues[4] = prevMatrixValues[4];
            currentMatrixValues[2] = prevMatrixValues[2];
            currentMatrixValues[5] = prevMatrixValues[5];
        }
    }

    /**
     * The content's rest position: identity shifted by the holder's left and top margins, with
     * scale 1.
     */
    private Matrix getDefaultMatrix() {
        Matrix matrix = new Matrix();
        matrix.postTranslate(calcHolder.getLeftMargin(), calcHolder.getTopMargin());
        return matrix;
    }

    /**
     * Returns the live matrix, so changes made by the caller change this calculator's state.
     */
    public Matrix getCurrentScaleMatrix() {
        return currentMatrix;
    }

    /**
     * Unlike setZoomMatrix, this leaves prevMatrix unchanged and notifies no listener.
     */
    public void setCurrentScaleMatrix(Matrix matrix) {
        currentMatrix.set(matrix);
    }

    /**
     * Also refreshes currentMatrixValues as a side effect.
     */
    @Override
    public float getScale() {
        currentMatrix.getValues(currentMatrixValues);
        return Math.max(currentMatrixValues[0], currentMatrixValues[4]);
    }

    public boolean isRunningScale() {
        return runningScale;
    }

    public void setRunningScale(boolean _runningSingleScroll) {
        this.runningScale = _runningSingleScroll;
    }

    /**
     * Resetting prevScale means the next multi-touch report counts as a change if its scale
     * differs from the new limit.
     */
    public void setPreservedMinScale(float _preservedMinScale) {
        this.preservedMinScale = _preservedMinScale;
        this.prevScale = preservedMinScale;
    }

    @Override
    public float getPreservedMinScale() {
        return preservedMinScale;
    }

    /*
     * 줌아웃 제한에 걸렸는지 여부
     */
    @Override
    public boolean getPreservedMinScaleAppliedFlag() {
        return isPreservedMinScaleApplied;
    }

    public void setPreventMoveOutside(boolean _preventMoveOutside) {
        this.preventMoveOutside = _preventMoveOutside;
    }

    public void setMinScaleForMultiScroll(float minScaleForMultiScroll) {
        this.minScaleForMultiScroll = minScaleForMultiScroll;
    }

    /**
     * Supplies the preview size, aspect ratio and margins; a ratio below, above or equal to 1
     * decides which axis calcMatrixLimit bounds by the preview size.
     */
    public interface CalculatorHolder {

        Size getPreviewSize();

        float getCurrentAspectRatio();

        int getLeftMargin();

        int getTopMargin();
    }

}
