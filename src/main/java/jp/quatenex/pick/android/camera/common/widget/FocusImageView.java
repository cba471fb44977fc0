/*
 * Draws a two-line rectangular border around the current stamp, rotated to the stamp's angle, on
 * top of the image this view shows. show and hide set the stamp and the visibility, while
 * drawFocusRect and drawDashRect set flags that only onDraw reads. onDraw builds its paints on
 * first use, picks the border color from the focus flag, and chooses between the stamp rect and
 * its limited rect, sometimes adding a dotted outline through the shared DottedRectDrawer.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.quatenex.pick.android.camera.common.helper.DottedRectDrawer;
import jp.quatenex.pick.android.camera.deco.stamp.StampObject;

public class FocusImageView extends jp.quatenex.pick.android.camera.common.widget.RecycledSafeImageView {

    private StampObject stampObj;

    private Paint outsideLineFocusPaint;
    private Paint insideLineFocusPaint;

    private boolean focusMode = false; //false 일반 모드, true 집중 모드
    private boolean drawDashRect = true;

    private DottedRectDrawer dottedRectDrawer;

    public FocusImageView(Context context) {
        super(context);
    }

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 사각 틀의 Focus mode를 설정하고 보여준다.
     *
     * @param enableFocusMode - false 일 경우, 일반 모드, true일 경우 집중 모드
     */
    public void drawFocusRect(boolean enableFocusMode) {
        // The flag only changes the outer line color, which onDraw works out on each pass, so
        // invalidate is needed for the change to appear.
        this.focusMode = enableFocusMode;
        invalidate();
    }

    public void show(StampObject stampObj) {
        // onDraw reads this stamp's scaled rects and center on every pass, so later changes to the
        // stamp show on the next redraw.
        this.stampObj = stampObj;
        this.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // With the stamp cleared, onDraw returns right after the base image is drawn, so no border
        // is left behind.
        stampObj = null;
        this.setVisibility(View.GONE);
    }

    private void initPaint() {
        // Paints and the drawer are created together on the first draw that has a stamp, so a null
        // check on one field covers all three.
        if (outsideLineFocusPaint == null) {
            outsideLineFocusPaint = new Paint();
            outsideLineFocusPaint.setColor(0xffdedede);
            outsideLineFocusPaint.setStrokeWidth(3);
            outsideLineFocusPaint.setStyle(Paint.Style.STROKE);
            outsideLineFocusPaint.setAntiAlias(true);

            insideLineFocusPaint = new Paint();
            insideLineFocusPaint.setColor(0x1e000000);
            insideLineFocusPaint.setStrokeWidth(2);
            insideLineFocusPaint.setStyle(Paint.Style.STROKE);
            insideLineFocusPaint.setAntiAlias(true);

            dottedRectDrawer = new DottedRectDrawer();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(0);
        if (stampObj == null) {
            return;
        }

        initPaint();

        // The color set in initPaint is overwritten here on every draw: yellow when focus mode is
        // on, gray otherwise.
        outsideLineFocusPaint.setColor(focusMode ? 0xffffd15b : 0xffdedede);

        RectF rect = stampObj.getScaledRect();
        RectF limitedRect = stampObj.getScaledLimitedRect();
        Point center = stampObj.getScaledCenter();

        // The rotation applies to every rect drawn after it, so the borders turn about the stamp's
        // center by absRotateAngle degrees.
        canvas.rotate(stampObj.absRotateAngle, center.x, center.y);

        // The limited rect takes over when the stamp is narrower or shorter than it. For example,
        // a 80x200 rect with a 100x100 limit matches because 80 < 100: it gets a solid border plus
        // a dotted limit outline, or only a solid border on the limit when dashes are off. A
        // 120x150 rect falls to the else branch.
        if (rect.width() < limitedRect.width() || rect.height() < limitedRect.height()) {
            if (drawDashRect) {
                onDrawForLine(canvas, rect);
                onDrawForDashedLine(canvas, limitedRect);
            }
            else {
                onDrawForLine(canvas, limitedRect);
            }
        }
        else {
            onDrawForLine(canvas, rect);
        }
    }

    // 바깥/안쪽 두 겹의 실선 보더라인
    private void onDrawForLine(Canvas canvas, RectF rect) {
        // Outer border
        canvas.drawRect(rect.left + 1.5f, rect.top + 1.5f, rect.right - 1.5f, rect.bottom - 1.5f, outsideLineFocusPaint);

        // Inner border
        canvas.drawRect(rect.left + 4.0f, rect.top + 4.0f, rect.right - 4.0f, rect.bottom - 4.0f, insideLineFocusPaint);
    }

    /**
     * • limted stamp(쓱넣기) 보더라인
     */
    private void onDrawForDashedLine(Canvas canvas, RectF limitRect) {
        dottedRectDrawer.draw(canvas, limitRect);
    }

    /**
     * 점선 보더라인 표시 여부를 설정한다.
     */
    public void drawDashRect(boolean drawDashRect) {
        // No invalidate here, so the setting shows at the next redraw.
        this.drawDashRect = drawDashRect;
    }
}
