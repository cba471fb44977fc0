/*
 * Overlays a three-by-three guide grid on the image. After the base drawing, draw splits the width
 * into three columns and the height below the top padding into three rows. It then strokes the two
 * inner vertical and two inner horizontal lines with one paint that is built on first use.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

public class GridImageView extends jp.quatenex.pick.android.camera.common.widget.RecycledSafeImageView {

    private Paint whiteLinePaint;

    public GridImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridImageView(Context context) {
        super(context);
    }

    private void initPaint() {
        if (whiteLinePaint == null) {
            whiteLinePaint = new Paint();
            whiteLinePaint.setColor(0xaae0e0e0);
            whiteLinePaint.setStrokeWidth(2);
            whiteLinePaint.setStyle(Paint.Style.STROKE);
            whiteLinePaint.setAntiAlias(true);
            whiteLinePaint.setFilterBitmap(true);
            // SRC mode writes the semi-transparent line color as is, not blended over the pixels
            // under it.
            whiteLinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Lines are drawn after the base draw so they sit on top of the image.
        super.draw(canvas);

        // A view that is not yet laid out has zero size, and nothing is drawn until both sizes are
        // nonzero.
        if (this.getWidth() != 0 && this.getHeight() != 0) {
            initPaint();

            float dx = this.getWidth() / (float) 3;
            // Rows split only the area below the top padding. With height 330 and top padding 30,
            // dy is 100 and the horizontal lines fall at y 130 and 230.
            float dy = (this.getHeight() - this.getPaddingTop()) / (float) 3;

            int offset = this.getPaddingTop();
            canvas.drawLine(dx, offset, dx, this.getBottom(), whiteLinePaint);
            canvas.drawLine(dx * 2, this.getPaddingTop(), dx * 2, this.getBottom(), whiteLinePaint);

            canvas.drawLine(0, dy + offset, this.getWidth(), dy + offset, whiteLinePaint);
            canvas.drawLine(0, dy * 2 + offset, this.getWidth(), dy * 2 + offset, whiteLinePaint);
        }
    }

}
