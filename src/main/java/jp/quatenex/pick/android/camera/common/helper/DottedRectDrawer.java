/*
 * Draws a focus frame inside a given rectangle. The frame has a light dashed outline, a faint
 * dashed line just inside it, and four solid L-shaped corner marks on the outline. The three
 * Paints are created once in the constructor and reused by every draw call.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

public class DottedRectDrawer {
    private Paint dashedOutsideLineFocusPaint;
    private Paint dashedInsideLineFocusPaint;

    private Paint cornerFocusPaint;

    public DottedRectDrawer() {
        // Dashes are 5 px drawn with a 5 px gap, and the pattern starts 2 px in; both dashed
        // paints share this effect.
        DashPathEffect dashPath = new DashPathEffect(new float[] { 5, 5 }, 2);

        dashedOutsideLineFocusPaint = new Paint();
        dashedOutsideLineFocusPaint.setColor(0xFFDEDEDE);
        dashedOutsideLineFocusPaint.setStrokeWidth(3);
        dashedOutsideLineFocusPaint.setStyle(Paint.Style.STROKE);
        dashedOutsideLineFocusPaint.setAntiAlias(true);
        dashedOutsideLineFocusPaint.setPathEffect(dashPath);

        dashedInsideLineFocusPaint = new Paint();
        dashedInsideLineFocusPaint.setColor(0x1e000000);
        dashedInsideLineFocusPaint.setStrokeWidth(2);
        dashedInsideLineFocusPaint.setStyle(Paint.Style.STROKE);
        dashedInsideLineFocusPaint.setAntiAlias(true);
        dashedInsideLineFocusPaint.setPathEffect(dashPath);

        cornerFocusPaint = new Paint();
        cornerFocusPaint.setColor(0xFFDEDEDE);
        cornerFocusPaint.setStrokeWidth(3);
        cornerFocusPaint.setStyle(Paint.Style.STROKE);
        cornerFocusPaint.setAntiAlias(true);
    }

    public void draw(Canvas canvas, RectF dottedRect) {
        // An empty or inverted rectangle draws nothing.
        if (dottedRect.width() <= 0f || dottedRect.height() <= 0f) {
            return;
        }
        // Inset by 1.5 px, half the 3 px stroke, so the outer line stays inside dottedRect; the
        // inner line sits 4 px in.
        RectF outsideFocusRect = new RectF(dottedRect.left + 1.5f, dottedRect.top + 1.5f, dottedRect.right - 1.5f,
                dottedRect.bottom - 1.5f);
        RectF insideFocusRect = new RectF(dottedRect.left + 4f, dottedRect.top + 4f, dottedRect.right - 4f,
                dottedRect.bottom - 4f);
        canvas.drawRect(outsideFocusRect, dashedOutsideLineFocusPaint);
        canvas.drawRect(insideFocusRect, dashedInsideLineFocusPaint);

        float[] outsidePts = this.getCornerPts(outsideFocusRect);
        // pts holds 8 segments of 4 floats each. Each pass draws 8 floats, which is two segments,
        // for one corner.
        for (int i = 0; i < 4; i++) {
            canvas.drawLines(outsidePts, i * 8, 8, cornerFocusPaint);
        }
    }

    private float[] getCornerPts(RectF rect) {
        // Each corner is a 7 px vertical segment and a 7 px horizontal segment, each extended 1.5
        // px past the corner to cover the stroke's half-width. Example: left 10 and top 20 give
        // (10,27)-(10,18.5) and (8.5,20)-(17,20).
        float[] pts = new float[] { rect.left, rect.top + 7, rect.left, rect.top - 1.5f, rect.left - 1.5f, rect.top,
                rect.left + 7, rect.top, rect.right - 7, rect.top, rect.right + 1.5f, rect.top, rect.right,
                rect.top - 1.5f, rect.right, rect.top + 7, rect.right, rect.bottom - 7, rect.right, rect.bottom + 1.5f,
                rect.right + 1.5f, rect.bottom, rect.right - 7, rect.bottom, rect.left + 7, rect.bottom,
                rect.left - 1.5f, rect.bottom, rect.left, rect.bottom + 1.5f, rect.left, rect.bottom - 7 };

        return pts;
    }
}
