/*
 * Draws a two-axis level gauge over the image this view already shows. Listener callbacks store
 * raw X and Z orientation readings in fields. A Handler message, repeated every 33 ms while
 * running, turns those readings into smoothed drawing values and invalidates the view. onDraw then
 * rotates and places the bitmaps from those values: X is shown as a rotation and Z as a vertical
 * offset of a bar inside a circle of `radius` pixels. Each axis switches to its "consensus" bitmap
 * when close enough to level. Bitmaps are decoded at construction and again on attach if they were
 * released, and they are released on detach.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.pick.android.camera.common.helper.BitmapHelper;
import jp.quatenex.pick.android.camera.common.helper.InclinometerListener;
import jp.quatenex.pick.android.camera.common.util.LowPassFilter;
import jp.quatenex.pick.android.camera.common.util.OrientationUtil;
import jp.quatenex.pick.android.common.widget.RotatableImageView;
import jp.quatenex.pick.camera.R;

public class InclinometerImageView extends RotatableImageView {

    protected static final LogObject LOG = new LogObject("njapp");

    /**
     * Maps Z tilt to pixels: 90 degrees becomes 3 × radius pixels, so the bar reaches the circle's
     * edge at 30 degrees of tilt.
     */
    private static float AXZ_SHOW_DEGREE_RATIO = 3f;

    private Bitmap consensusAxX;
    private Bitmap indicatorAxX;
    
    private Bitmap indicatorAxZ;
    private Bitmap baselineAxZ;
    private Bitmap consensusAxZ;
    
    private InclinometerListener inclinometerListener = null;
    
    /**
     * Stays -1 until the listener first reports; it is written by the listener callback and read
     * by the draw handler.
     */
    private int inputOrientationX = -1;
    /**
     * Current smoothed X angle, moved a few degrees per tick toward the input. Every Z bitmap is
     * also rotated by it.
     */
    private int drawOrientationX = -1;
    /**
     * Normalized angle from setOrientation; X counts as level within 2 degrees of it.
     */
    private int orientationOffset = 0;
    private int displayOrientation = 0;

    private LowPassFilter lowpassFilterAxX;
    private LowPassFilter lowpassFilterAxZ;
    
    private boolean isRunning;
    private Handler drawHandler;
    
    /**
     * Same convention as inputOrientationX: -1 until the first Z reading arrives.
     */
    private int inputOrientationZ = -1;
    /**
     * Signed pixel offset of the Z bar from the centre.
     */
    private int drawOrientationZ = -1;
    /**
     * Half-size in pixels of the Z range; bars beyond it are not drawn.
     */
    private int radius = 0;
    
    /**
     * Centre of the view, recomputed on every onDraw before any draw helper uses it.
     */
    private float cx = 0f;
    private float cy = 0f;
    
    public InclinometerImageView(Context context) {
        super(context);
        init(context);
    }
    
    public InclinometerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only indicatorAxX is checked, as a marker for all five bitmaps that onDetachedFromWindow
        // released.
        if (indicatorAxX == null || indicatorAxX.isRecycled()) {
            decodeBitmaps();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        // After this, the bitmaps must be decoded again before drawing; onAttachedToWindow does
        // that.
        BitmapHelper.releaseBitmapSafely(indicatorAxX);
        BitmapHelper.releaseBitmapSafely(consensusAxX);
        BitmapHelper.releaseBitmapSafely(indicatorAxZ);
        BitmapHelper.releaseBitmapSafely(baselineAxZ);
        BitmapHelper.releaseBitmapSafely(consensusAxZ);
        ImageLogger.info("InclinometerImageView.onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    private void decodeBitmaps() {
        indicatorAxX = BitmapFactory.decodeResource(getResources(), R.drawable.take_option_inclinometer_01);
        consensusAxX = BitmapFactory.decodeResource(getResources(), R.drawable.take_option_inclinometer_02);
        indicatorAxZ = BitmapFactory.decodeResource(getResources(), R.drawable.take_option_inclinometer_z_01);
        baselineAxZ = BitmapFactory.decodeResource(getResources(), R.drawable.take_option_inclinometer_z_01_bg);
        consensusAxZ = BitmapFactory.decodeResource(getResources(), R.drawable.take_option_inclinometer_z_02);
    }

    private void init(Context context) {
        //init bitmap resource
        decodeBitmaps();
        
        radius = getResources().getDimensionPixelSize(R.dimen.inclinometer_axis_z_range);
        
        //init listener
        displayOrientation = OrientationUtil.getDisplayRotation(context);
        // The display rotation is read once here, so a later rotation change is not picked up by
        // this view.
        lowpassFilterAxX = new LowPassFilter(10, displayOrientation);
        lowpassFilterAxZ = new LowPassFilter(10, 0);
        inclinometerListener = new InclinometerListener(context, 2) {
            
            @Override
            public void onAxXOrientationChanged(int orientation) {
                // The raw X reading is shifted by the display rotation. The sum may exceed 359;
                // translateToDrawValueAxX normalizes it.
                inputOrientationX = displayOrientation + orientation;
            }
            
            @Override
            public void onAxZOrientationChanged(int orientation) {
                inputOrientationZ = orientation;
            }
        };
        
        //init runnable
        isRunning = false;
        // Each message recomputes both draw values, redraws, and reschedules itself while
        // isRunning is true. This gives roughly 30 updates per second.
        drawHandler = new Handler() {
            public void handleMessage(Message msg) {
                
                drawOrientationX = translateToDrawValueAxX(inputOrientationX);
                drawOrientationZ = translateToDrawValueAxZ(inputOrientationZ);
                
                invalidate();
                if (isRunning) {
                    sendEmptyMessageDelayed(0, 33);
                }
           }
        };
    }
    
    public void enableOrientationEventListener(boolean enable) {
        if (enable) {
            // Clearing isRunning on disable stops the rescheduling, but a message already queued
            // still runs once more.
            inclinometerListener.enable();
            isRunning = true;
            drawHandler.sendEmptyMessageDelayed(0, 33);
        } else {
            inclinometerListener.disable();
            isRunning = false;
        }
    }
    
    @Override
    public void setOrientation(int orientation, boolean animation) {
        // The normalized value is kept for the level test, while super receives the raw value.
        orientationOffset = OrientationUtil.getNormalizedOrientation(orientation);
        super.setOrientation(orientation, animation);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        
        // The base image is drawn with the superclass's own canvas transform; restoring the canvas
        // keeps that transform from affecting the gauge.
        int state = canvas.save();
        super.onDraw(canvas);
        canvas.restoreToCount(state);
        
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        
        cx = getWidth() / 2f;
        cy = getHeight() / 2f;
        
        
        if (isConsensusAxXHorizontal(drawOrientationX)) {
            drawConsensusAxX(canvas, paint);
        } else {
            drawIndicatorAxX(canvas, paint);
        }
        
        // The baseline is always drawn. The Z bar is skipped entirely once its offset leaves the
        // ±radius range.
        drawBaseLineAxZ(canvas, paint);
        if (Math.abs(drawOrientationZ) <= radius) {
            if (isConsensusAxZHorizontal(drawOrientationZ)) {
                drawConsensusAxZ(canvas, paint);
            } else {
                drawIndicatorAxZ(canvas, paint);
            }
        }
    }
    
    private boolean isConsensusAxXHorizontal(float input) {
        // Example: offset 90 and input 91 give a distance of 1, so the consensus bitmap is drawn.
        float distance = input - orientationOffset;
        return Math.abs(distance) <= 2f;
    }
    
    private boolean isConsensusAxZHorizontal(int input) {
        int distance = Math.abs(input);
        return distance <= 1;
    }
    
    private void drawBaseLineAxZ(Canvas canvas, Paint paint) {
        canvas.save();
        canvas.rotate(-drawOrientationX,  cx, cy);
        drawBitmapInCenter(canvas, baselineAxZ, paint);
        canvas.restore();
    }
    
    private void drawConsensusAxX(Canvas canvas, Paint paint) {
        canvas.save();
        // Consensus X is drawn at exactly the offset angle, not at the smoothed drawOrientationX.
        canvas.rotate(-orientationOffset,  cx, cy);
        drawBitmapInCenter(canvas, consensusAxX, paint);
        canvas.restore();
    }
    
    private void drawConsensusAxZ(Canvas canvas, Paint paint) {
        canvas.save();
        canvas.rotate(-drawOrientationX,  cx, cy);
        drawBitmapInCenter(canvas, consensusAxZ, paint);
        canvas.restore();
    }
    
    private void drawIndicatorAxX(Canvas canvas, Paint paint) {
        canvas.save();
        canvas.rotate(-drawOrientationX,  cx, cy);
        drawBitmapInCenter(canvas, indicatorAxX, paint);
        canvas.restore();
    }
    
    private void drawIndicatorAxZ(Canvas canvas, Paint paint) {
        
        canvas.save();
        canvas.rotate(-drawOrientationX,  cx, cy);
        // The shift is applied in the rotated frame, so it moves along the tilted vertical axis;
        // positive values move down.
        canvas.translate(0, drawOrientationZ);
        
        // Half-width of the circle's chord at this height. Example: radius 100 and Z 60 give
        // sqrt(10000 − 3600) = 80. With a bitmap half-width of 90, 10 is trimmed from each side,
        // so the full bitmap is squeezed into a width of 160 instead of being cropped.
        float limitHalfWidth = (float)Math.sqrt((radius*radius-drawOrientationZ*drawOrientationZ));
        float bitmapHalfWidth = indicatorAxZ.getWidth() / 2f;
        float bitmapHalfHeight = indicatorAxZ.getHeight() / 2f;
        
        float scaleDownHalfWidth = 0f;
        if (limitHalfWidth < bitmapHalfWidth) {
            scaleDownHalfWidth = bitmapHalfWidth - limitHalfWidth;
        }
        
        Rect src = new Rect(0, 0, indicatorAxZ.getWidth(), indicatorAxZ.getHeight());
        RectF dst = new RectF(cx - bitmapHalfWidth + scaleDownHalfWidth, cy - bitmapHalfHeight,
                cx + bitmapHalfWidth - scaleDownHalfWidth, cy + bitmapHalfHeight);
        
        canvas.drawBitmap(indicatorAxZ, src, dst, paint);
        canvas.restore();
    }
    
    private void drawBitmapInCenter(Canvas canvas, Bitmap bitmap, Paint paint) {
        canvas.drawBitmap(bitmap, cx - bitmap.getWidth() / 2f, cy - bitmap.getHeight() / 2f, paint);
    }
    
    /**
     * The result is computed by finding the wrapped difference from the current draw angle,
     * filtering it, turning it into a bounded step, adding that step, and renormalizing. A
     * negative normalized input is returned as is, with no step taken.
     */
    private int translateToDrawValueAxX(int input) {
        int result = OrientationUtil.getNormalizedOrientation(input);
        if (result <= -1) {
            return result;
        }
        
        int distance = calculateAxXDistance(drawOrientationX, result);
        
        distance = lowpassFilterAxX.normalize(distance);
        
        int deltaOrientationX = calculateDeltaOrientation(distance);
        
        // drawOrientationX is changed here as well as being assigned by the caller.
        drawOrientationX += deltaOrientationX;
        
        return OrientationUtil.getNormalizedOrientation(drawOrientationX);
    }
    
    /**
     * Java integer division truncates toward zero. So 30 gives 3, 10 gives 1, −20 gives −2, and
     * anything beyond ±45 is capped at ±4. A distance of ±1 or 0 gives no movement.
     */
    private int calculateDeltaOrientation(int distance) {
        int deltaValue = 0;
        
        if (Math.abs(distance) == 1) { //tolerance
            deltaValue = 0;
        } else if (distance > 45) {
            deltaValue = 4;
        } else if (distance < -45) {
            deltaValue = -4;
        } else if (distance > 0) {
            deltaValue = distance / 15 + 1;
        } else if (distance < 0) {
            deltaValue = distance / 15 - 1;
        }
        return deltaValue;
    }
    
    /**
     * Wraps across 0/360 only when the two angles lie in the quadrants next to it. Example: 10 and
     * 350 give 350 − 360 − 10 = −20; 350 and 5 give 365 − 350 = 15.
     */
    private int calculateAxXDistance(int degree1, int degree2) {
        if (degree1 < 90) {
            if (degree2 > 270) {
                degree2 = degree2 - 360;
            }
        }
        
        if (degree1 > 270) {
            if (degree2 < 90) {
                degree2 = 360 + degree2;
            }
        }
        
        return degree2 - degree1;
    }
    
    
    private int translateToDrawValueAxZ(int input) {
        // The angle is folded into a signed tilt. A degree in (0, 90) is kept as is. A degree
        // above 270 becomes degree − 360. A degree in (90, 180) becomes 180 − degree. A degree
        // above 180 becomes 180 − degree, which is negative. Exactly 0, 90 and 180 give 0.
        int degree = OrientationUtil.getNormalizedOrientation(input);
        int result = 0;
        if (degree > 0 && degree < 90) {
            result = degree;
        } else if (degree > 270) {
            degree = degree - 360;
            result = degree;
        } else if (degree > 90 && degree < 180) {
            result = 180 - degree;
        } else if (degree > 180) {
            result = 180 - degree;
        }
        
        // Example: radius 100 and a tilt of 15 give 15 / 90 × 100 × 3 = 50 pixels, before
        // filtering.
        result = (int)((result / 90f) * radius * AXZ_SHOW_DEGREE_RATIO);
        return lowpassFilterAxZ.normalize(result);
    }

}
