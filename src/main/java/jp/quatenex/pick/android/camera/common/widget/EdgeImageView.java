/*
 * Draws a rule-of-thirds grid over an image, mapped through the image's own matrix plus a
 * rotation, an optional horizontal flip and a fit scale. A yellow frame is added while
 * setForceStopZoomAndRotate(true) is in effect. Nothing extra is drawn until setImageSize gives
 * non-zero sizes and setTransform(true) is called. setFlipAndRotate sets the angle and mirroring
 * used on the next draw.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

public class EdgeImageView extends RecycledSafeImageView {
    private Paint yellowLinePaint;
    private Paint whiteLinePaint;

    private int imgWidth = 0;
    private int imgHeight = 0;
    private boolean forceStop = false;
    private boolean transform = false;
    private float statusBarHeight = 0;
    private Matrix initMatrix = null;

    /**
     * Copy of the last matrix passed to setImageMatrix, so draw can compose the grid matrix
     * without changing the view's own matrix.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * Reused on each draw and reset from imageMatrix every time.
     */
    private Matrix drawMatrix = new Matrix();
    private boolean fliped = false;
    private float degrees = 0f;

    public void setImageSize(int width, int height) {
        this.imgWidth = width;
        this.imgHeight = height;
    }

    public void setForceStopZoomAndRotate(boolean forceStop) {
        this.forceStop = forceStop;
    }

    public void setTransform(boolean transform) {
        this.transform = transform;
    }

    public void setFlipAndRotate(boolean fliped, float degrees) {
        this.fliped = fliped;
        this.degrees = degrees;
    }

    public EdgeImageView(Context context) {
        super(context);
        initPaint();
    }

    public EdgeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public EdgeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        if (yellowLinePaint == null || whiteLinePaint == null) {
            yellowLinePaint = new Paint();
            yellowLinePaint.setColor(0xFFFFD15B);
            yellowLinePaint.setStrokeWidth(3);
            yellowLinePaint.setStyle(Paint.Style.STROKE);
            yellowLinePaint.setAntiAlias(true);

            whiteLinePaint = new Paint();
            whiteLinePaint.setColor(Color.WHITE);
            whiteLinePaint.setStrokeWidth(1);
            whiteLinePaint.setStyle(Paint.Style.STROKE);
            whiteLinePaint.setAntiAlias(true);
        }
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        imageMatrix.set(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (imgWidth == 0 || imgHeight == 0 || transform == false) {
            return;
        }

        // Only the first draw captures the canvas's starting Y translation. It is re-added later
        // because canvas.setMatrix replaces that translation.
        if (initMatrix == null) {
            initMatrix = new Matrix();
            canvas.getMatrix(initMatrix);

            float[] matrixArray = new float[9];
            initMatrix.getValues(matrixArray);

            statusBarHeight = matrixArray[Matrix.MTRANS_Y];
        }

        // The save and restoreToCount pair keeps the replaced matrix from affecting any drawing
        // after this method.
        final int saveCount = canvas.save();

        drawMatrix.set(imageMatrix);
        if(statusBarHeight != 0) {
            drawMatrix.postTranslate(0f, statusBarHeight);
        }
        // Rotation and scale pivot on the view centre, shifted down by the captured offset to
        // match the translated image.
        drawMatrix.postRotate(degrees, getWidth()/2f, getHeight()/2f + statusBarHeight);
        
        float scale = getDrawingScale();
        // A negative x scale mirrors the grid horizontally about the same centre.
        drawMatrix.postScale(fliped? -scale : scale, scale, getWidth()/2f, getHeight()/2f + statusBarHeight);

        canvas.setMatrix(drawMatrix);

        // Grid coordinates are in image pixels because the canvas now uses the image matrix; a
        // 900-wide image gets vertical lines at 300 and 600.
        float dx = imgWidth / 3f;
        float dy = imgHeight / 3f;

        // 가로 세로 선그리기 (rule of three)
        canvas.drawRect(0, 0, imgWidth, imgHeight, whiteLinePaint);

        canvas.drawLine(dx, 0, dx, imgHeight, whiteLinePaint);
        canvas.drawLine(dx * 2, 0, dx * 2, imgHeight, whiteLinePaint);

        canvas.drawLine(0, dy, imgWidth, dy, whiteLinePaint);
        canvas.drawLine(0, dy * 2, imgWidth, dy * 2, whiteLinePaint);

        // 강제 정지 상태에서는 노란 테두리를 그린다
        if (forceStop) {
            canvas.drawRect(0, 0, imgWidth, imgHeight, yellowLinePaint);
        }

        canvas.restoreToCount(saveCount);
    }
    
    /**
     * A rotation that is not a multiple of 180, such as 90, swaps the image's sides, so the long
     * side is fitted to the view's opposite dimension. For example, a 1600 x 1200 image in a view
     * 1000 tall gives 1000 / 1600 = 0.625. Square images and multiples of 180 keep a scale of 1.
     */
    private float getDrawingScale() {
        float scale = 1;
        if(degrees % 180f != 0f) {
            if(imgWidth > imgHeight) { // 가로로 긴 사진인 경우
                scale = (float)this.getHeight() / (float)imgWidth;
            } else if(imgWidth < imgHeight) { // 세로로 긴 사진인 경우
                scale = (float)this.getWidth() / (float)imgHeight;
            }
        }
        return scale;
    }
}
