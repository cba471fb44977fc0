/*
 * Displays the drawable through drawMatrix, which is fitMatrix (fit and centre in the view)
 * followed by zoomMatrix (the user's pinch and pan). fitMatrix is rebuilt on every applyMatrix
 * from the current view and drawable sizes, while zoomMatrix and zoom build up across gestures.
 * Every touch goes to both the scale and the gesture detector, and a new drawable or a size change
 * returns the view to the fitted image.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that shows its image fitted and centred, and lets the user zoom it with two
 * fingers and move the zoomed image with one; a tap is a click.
 */
public class TouchImageViewEx extends ImageView {

    /**
     * Upper bound of zoom; onScale clamps the accumulated scale to 1..MAX_SCALE.
     */
    static final float MAX_SCALE = 4.0f;

    private final Matrix fitMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Product of the pinch factors put into zoomMatrix, so it always equals that matrix's scale;
     * also gates panning.
     */
    private float zoom = 1.0f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageViewEx(Context context) {
        this(context, null);
    }

    public TouchImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: zoom 3.5 and a pinch factor of 1.5 give 5.25, clamped to 4, so only 4 /
                // 3.5 ≈ 1.14 is posted to the matrix.
                float newZoom = Math.max(1.0f, Math.min(MAX_SCALE, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Shrinking around a focus point leaves a translation behind; resetting at 1 puts
                // the image back exactly in its fitted place.
                if (zoom == 1.0f) {
                    zoomMatrix.reset();
                }
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Pans only while zoomed. The distances are the previous point minus the current
                // one, hence the negation.
                if (zoom > 1.0f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // onTouchEvent consumes every event, so a tap has to trigger the click listener
                // here.
                return performClick();
            }
        });
    }

    /** Back to the fitted, unzoomed image. */
    public void resetZoom() {
        zoom = 1.0f;
        zoomMatrix.reset();
        applyMatrix();
    }

    /** Where the image is drawn now, in view coordinates; empty without an image. */
    public RectF getZoomedRect() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF();
        if (drawable != null) {
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
        }
        return rect;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets a drawable given in the layout before these fields exist.
        if (zoomMatrix != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so any earlier zoom and pan are dropped.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the whole gesture stream coming to this view, including the moves
        // after the down event.
        return true;
    }

    private void applyMatrix() {
        Drawable drawable = getDrawable();
        fitMatrix.reset();
        // Before layout, or for a drawable with no intrinsic size, fitMatrix stays identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            fitMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        // Fit first, then zoom, so the zoom acts in view coordinates, the same space as the
        // detectors' focus points and scroll distances.
        drawMatrix.set(fitMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }
}
