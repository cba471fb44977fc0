/*
 * Turns single-pointer touch input on a view into a brush stroke, draws it live, and on lift wraps
 * it in a PaintAddCommand for a listener. processTouchEvent sends down, move and up to touchStart,
 * touchMove and touchUp. Move and up go through onPaintTouchPoint, which maps each point through
 * the status bar offset and the matrix into both path and pathList. touchUp calls
 * makeAndSendCommand, which can close and smooth the stroke, merge it into the overlap path and
 * push the command. No point is recorded and no command is built until setCanvas has given a
 * non-null canvas.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.widget.BrushView;
import jp.quatenex.pick.android.common.graphics.PointF;
import jp.quatenex.pick.android.common.helper.TouchHelper;

public class PaintBrush {

    /**
     * Stroke width given to paint at construction, and the starting value of originalThickness.
     */
    private static final int DEFAULT_THICKNESS = 18;

    /**
     * Offset passed by touchUp to forceTouchDown, so a tap with no movement still leaves a segment
     * of nonzero length.
     */
    private static final int FORCE_MOVE_DISTANCE = 1;

    /**
     * While checkActionMove is true, a move must get farther than this from the down point before
     * it draws; forceTouchUp uses the same limit.
     */
    public static final int TOUCH_MOVE_TOLERANCE = 3;

    private Canvas canvas;

    /**
     * Passed to BrushHelper to map view coordinates into stroke coordinates; path and pathList
     * hold the mapped values.
     */
    private Matrix matrix;

    private BrushView.BrushCommandListener commandListener;

    /**
     * The last command sent, or one set from outside; a new stroke joins the overlap path only
     * while it matches this command's properties.
     */
    private PaintAddCommand prevCommand;

    protected Path path = new Path();

    /**
     * Holds the same mapped points as path, kept as a list so makeAndSendCommand can rebuild a
     * smoothed path and pass the points as restore info.
     */
    protected ArrayList<PointF> pathList = new ArrayList<PointF>();

    private Path overlapPath = new Path();

    /**
     * Points of every stroke merged into overlapPath, with a null before each stroke after the
     * first; applyCorrection starts a new subpath after each null.
     */
    private ArrayList<PointF> overlapPathList = new ArrayList<PointF>();

    private float originalThickness = DEFAULT_THICKNESS;

    /**
     * Size of the rolling-stamp images relative to their bitmaps, set with the thickness.
     */
    private float rollingImageRatio = 1f;

    /**
     * Last recorded view coordinate, used as the start of the next segment and of its invalidate
     * rectangle.
     */
    private float oldPointX = 0;

    private float oldPointY = 0;

    /**
     * When true, makeAndSendCommand draws a line from the last point back to the down point before
     * smoothing.
     */
    private boolean enabledFillEffect = false;

    /**
     * Added to each view y before matrix mapping.
     */
    private float statusBarHeight = 0;

    /**
     * Down position in view coordinates, after clamping; used for the move tolerance, the seed
     * point and the fill closure.
     */
    private PointF firstTouchPoint = new PointF();

    /**
     * Only this field's type drives drawing and paint setup; currentEffect is the detailed info
     * passed to the type and stored with commands.
     */
    BrushEffectInfo originEffect = BrushEffectInfo.SIMPLE_WHITE;

    BrushEffectInfo currentEffect = BrushEffectInfo.SIMPLE_WHITE;

    protected Paint paint;

    private Paint decoPaint;

    private Paint subPaint;

    /**
     * Stays true until a move passes the tolerance, then false until the next up.
     */
    public boolean checkActionMove = true;

    /**
     * When true, the path is cleared at down and after up, and pathList is smoothed before
     * sending; when false, points pile up across strokes and the raw path is sent.
     */
    private boolean resetPath = true;

    private boolean ignoreForceTouchDown = false;

    /**
     * When true, moves invalidate only the segment's rectangle; up always invalidates the whole
     * view.
     */
    private boolean isAreaInvalidate = true;

    public PaintBrush() {
        paint = new Paint();
        paint.setStrokeWidth(DEFAULT_THICKNESS);
        paint.setColor(Color.WHITE);
        setPaintDefaultProperties(paint);
        decoPaint = new Paint();
        setPaintDefaultProperties(decoPaint);
        subPaint = new Paint();
        setPaintDefaultProperties(subPaint);

    }

    public void setPaintDefaultProperties(Paint defaultPaint) {
        defaultPaint.setAntiAlias(true);
        defaultPaint.setFilterBitmap(true);
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setStrokeJoin(Paint.Join.ROUND);
        defaultPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Paint.reset also clears the color, so both effect setters follow this call with
     * applyBrushEffect; the stroke width comes back from originalThickness and the in-progress
     * path is dropped.
     */
    private void resetPaint() {
        paint.setShader(null);
        decoPaint.setShader(null);
        paint.setPathEffect(null);
        decoPaint.setPathEffect(null);
        decoPaint.setMaskFilter(null);
        subPaint.setMaskFilter(null);

        paint.reset();
        decoPaint.reset();
        subPaint.reset();
        path.reset();
        pathList.clear();

        paint.setStrokeWidth(originalThickness);

        setPaintDefaultProperties(paint);
        setPaintDefaultProperties(decoPaint);
        setPaintDefaultProperties(subPaint);
    }

    public void resetPath(boolean reset) {
        resetPath = reset;
    }

    public void setIgnoreForceTouchDown(boolean ignore) {
        ignoreForceTouchDown = ignore;
    }

    public void setAreaInvalidate(boolean enabled) {
        isAreaInvalidate = enabled;
    }

    public void clearPath() {
        path.reset();
        pathList.clear();
    }

    public void clearOverlapAndRollingPath() {
        overlapPath.reset();
        overlapPathList.clear();
    }

    /**
     * Replaces the overlap contents with a copy of the given path and its points.
     */
    public void setOverlapAndRollingPath(Path path, ArrayList<PointF> pathList) {
        clearOverlapAndRollingPath();

        overlapPath.set(path);
        overlapPathList.addAll(pathList);
    }

    public void setPrevCommand(PaintAddCommand prevCommand) {
        this.prevCommand = prevCommand;
    }

    public boolean processTouchEvent(View v, MotionEvent event) {
        return processTouchEvent(v, event, null, false);
    }

    /**
     * A non-empty availableArea clamps the event point before use. Returns true for down, up,
     * ignored moves and moves that draw. It returns false for a move still within tolerance of the
     * down point, and for any other action value, pointer actions among them.
     */
    public boolean processTouchEvent(View v, MotionEvent event, RectF availableArea, boolean ignoreTouch) {
        boolean handled = false;

        float eventX = event.getX();
        float eventY = event.getY();

        if (availableArea != null && !availableArea.isEmpty()) {
            PointF pos = TouchHelper.getLimitedCoord(eventX, eventY, availableArea);
            eventX = pos.xPos;
            eventY = pos.yPos;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstTouchPoint.xPos = eventX;
                firstTouchPoint.yPos = eventY;

                touchStart(eventX, eventY);
                break;

            case MotionEvent.ACTION_MOVE:
                if (ignoreTouch) {
                    return true;
                }

                if (!checkActionMove || BrushHelper.getDistance(firstTouchPoint.xPos, firstTouchPoint.yPos, eventX, eventY) > TOUCH_MOVE_TOLERANCE) {
                    checkActionMove = false;
                    touchMove(v, event, eventX, eventY, availableArea);
                    break;
                }
                return handled;

            case MotionEvent.ACTION_UP:
                touchUp(v, eventX, eventY, ignoreTouch);
                checkActionMove = true;
                break;

            default:
                return handled;
        }
        return true;
    }

    /**
     * Without resetPath, the old path is kept and the next point is joined to it.
     */
    private void touchStart(float eventX, float eventY) {
        if (resetPath) {
            clearPath();
        }

        oldPointX = eventX;
        oldPointY = eventY;
    }

    /**
     * Seeds an empty path with the mapped down point. Move passes 0, giving a zero-length start;
     * up passes 1, giving a visible dot. Only the first call per stroke adds anything. The
     * invalidate rectangle is built from view coordinates and widened by half for BEAM strokes.
     */
    private void forceTouchDown(View v, int delta) {
        if (path.isEmpty()) {
            float withoutTopBarY = firstTouchPoint.yPos + statusBarHeight;
            float newPointX = BrushHelper.getNewX(firstTouchPoint.xPos, matrix);
            float newPointY = BrushHelper.getNewY(withoutTopBarY, matrix);

            path.moveTo(newPointX, newPointY);
            path.lineTo(newPointX + delta, newPointY + delta);

            pathList.add(new PointF(newPointX, newPointY));
            pathList.add(new PointF(newPointX + delta, newPointY));

            float strokeWidth = paint.getStrokeWidth();
            BrushEffectType currentEffect = originEffect.type;
            if (currentEffect == BrushEffectType.BEAM) {
                strokeWidth *= 1.5f;
            }

            Rect invalidateRect = BrushHelper.getInvalidateRect(v, strokeWidth,
                    firstTouchPoint.xPos, firstTouchPoint.yPos, firstTouchPoint.xPos + delta, firstTouchPoint.yPos + delta,
                    matrix);

            v.invalidate(invalidateRect);
        }
    }

    /**
     * Batched historical samples are replayed, each clamped like the current point, so fast moves
     * keep their detail; oldPoint moves forward each time so segments chain.
     */
    private void touchMove(View v, MotionEvent event, float eventX, float eventY, RectF restrictArea) {
        if (!ignoreForceTouchDown) {
            forceTouchDown(v, 0);
        }

        if (event.getHistorySize() > 0) {
            for (int i = 0; i < event.getHistorySize(); ++i) {
                float newPointX = event.getHistoricalX(i);
                float newPointY = event.getHistoricalY(i);

                if (restrictArea != null && !restrictArea.isEmpty()) {
                    PointF limitedPos = TouchHelper.getLimitedCoord(newPointX, newPointY, restrictArea);
                    newPointX = limitedPos.xPos;
                    newPointY = limitedPos.yPos;
                }

                onPaintTouchPoint(v, oldPointX, oldPointY, newPointX, newPointY, isAreaInvalidate);
                oldPointX = newPointX;
                oldPointY = newPointY;
            }
        }

        onPaintTouchPoint(v, oldPointX, oldPointY, eventX, eventY, isAreaInvalidate);

        oldPointX = eventX;
        oldPointY = eventY;
    }

    /**
     * The seed runs unless both the ignore argument and ignoreForceTouchDown are true. The final
     * point invalidates the whole view, then the command is built, and the path is cleared only
     * when resetPath is set.
     */
    private void touchUp(View v, float eventX, float eventY, boolean ignoreUpDrawing) {
        if (!ignoreUpDrawing || !ignoreForceTouchDown) {
            forceTouchDown(v, FORCE_MOVE_DISTANCE);
        }

        onPaintTouchPoint(v, oldPointX, oldPointY, eventX, eventY, false);

        makeAndSendCommand(v.getContext());

        if (resetPath) {
            clearPath();
        }
    }

    /**
     * Ends a stroke outside the normal event flow; it does nothing if nothing was drawn or the end
     * point is within tolerance of the down point. Unlike ACTION_UP, it does not reset
     * checkActionMove.
     */
    public void forceTouchUp(View v, float eventX, float eventY) {
        if (path.isEmpty() || BrushHelper.getDistance(firstTouchPoint.xPos, firstTouchPoint.yPos, eventX, eventY) <= TOUCH_MOVE_TOLERANCE) {
            return;
        }

        touchUp(v, eventX, eventY, false);
    }

    /**
     * A null canvas shows an out-of-memory toast and sends nothing. The fill closure is added
     * before smoothing, so the smoothed path includes it.
     */
    private void makeAndSendCommand(Context context) {
        if (canvas == null) {
            CustomToastHelper.show(R.string.exception_out_of_memory);
            return;
        }

        if (enabledFillEffect) {
            float newPointX = BrushHelper.getNewX(firstTouchPoint.xPos, matrix);
            float newPointY = BrushHelper.getNewY(firstTouchPoint.yPos + statusBarHeight, matrix);
            path.lineTo(newPointX, newPointY);
            pathList.add(new PointF(newPointX, newPointY));
        }

        if (resetPath) {
            path.set(applyCorrection(pathList));
        }

        float strokeWidth = paint.getStrokeWidth();
        BrushEffectType currentEffect = originEffect.type;

        // Clearing must come before merging, so an unmatched stroke starts a fresh overlap. With
        // [A,B,C] already merged, a matching stroke [D,E] gives [A,B,C,null,D,E].
        clearOverlapPathForCommand(strokeWidth);

        overlapPath.addPath(path);
        if (!overlapPathList.isEmpty()) {
            overlapPathList.add(null);
        }
        overlapPathList.addAll(pathList);

        PaintAddCommand newCommand = new PaintAddCommand.Builder(
                currentEffect, paint, overlapPath, strokeWidth)
                .decoPaint(decoPaint)
                .subPaint(subPaint.getMaskFilter() != null ? subPaint : null)
                .setFillEffect(enabledFillEffect)
                .setRestoreInfo(overlapPathList, this.currentEffect)
                .build();

        if (commandListener != null) {
            commandListener.pushCommand(newCommand);
        }
        // Kept even without a listener, so the next stroke is still compared with it.
        prevCommand = newCommand;
    }

    private void clearOverlapPathForCommand(float strokeWidth) {
        BrushEffectType currentEffect = originEffect.type;
        if (prevCommand == null || !prevCommand.equalsProperties(currentEffect, strokeWidth, enabledFillEffect, this.currentEffect)) {
            clearOverlapAndRollingPath();
        }
    }

    /**
     * Smooths points with quadratic curves through the midpoints. For P0..P3: i=1 moves to P0 and
     * curves to mid(P0,P1) with P0 as control; i=2 curves to mid(P1,P2); the last index draws a
     * line to P3. A null point is skipped and the point after it starts a subpath. Lists with
     * fewer than two points give an empty path.
     */
    public Path applyCorrection(ArrayList<PointF> pointList) {
        Path resultPath = new Path();
        int pathListSize = pointList.size();

        for (int i = 1; i < pathListSize; ++i) {
            PointF currentPos = pointList.get(i);
            PointF previousPos = pointList.get(i - 1);

            if (currentPos != null) {
                if (previousPos == null) {
                    resultPath.moveTo(currentPos.xPos, currentPos.yPos);
                } else if (i < pathListSize - 1) {
                    if (i == 1) {
                        resultPath.moveTo(previousPos.xPos, previousPos.yPos);
                    }

                    resultPath.quadTo(previousPos.xPos,
                            previousPos.yPos,
                            (currentPos.xPos + previousPos.xPos) / 2,
                            (currentPos.yPos + previousPos.yPos) / 2);
                } else {
                    if (i == 1) {
                        resultPath.moveTo(previousPos.xPos, previousPos.yPos);
                    }

                    resultPath.lineTo(currentPos.xPos, currentPos.yPos);
                }
            }
        }

        return resultPath;
    }

    /**
     * The first point uses moveTo and lineTo on the same spot so a single point still has path
     * content to draw. The invalidate rectangle uses the raw view coordinates.
     */
    private void onPaintTouchPoint(View v, float oldX, float oldY, float newX, float newY, boolean invalidateArea) {
        if (canvas == null) {
            return;
        }

        float newPointX = BrushHelper.getNewX(newX, matrix);
        float newPointY = BrushHelper.getNewY(statusBarHeight + newY, matrix);

        BrushEffectType currentEffect = originEffect.type;

        if (path.isEmpty()) {
            path.moveTo(newPointX, newPointY);
            path.lineTo(newPointX, newPointY);
        } else {
            path.lineTo(newPointX, newPointY);
        }

        pathList.add(new PointF(newPointX, newPointY));

        if (invalidateArea) {
            float strokeWidth = paint.getStrokeWidth();
            if (currentEffect == BrushEffectType.BEAM) {
                strokeWidth *= 1.5f;
            }

            Rect invalidateRect = BrushHelper.getInvalidateRect(v, strokeWidth, oldX, oldY, newX, newY, matrix);
            v.invalidate(invalidateRect);
        } else {
            v.invalidate();
        }

    }

    /**
     * Draws only the in-progress path, first with the main paint, then with the deco and sub
     * paints when the effect type uses them.
     */
    public void processDraw(Canvas canvas) {
        BrushEffectType currentEffect = originEffect.type;

        canvas.drawPath(path, paint);

        if (currentEffect.useDecoPaint) {
            canvas.drawPath(path, decoPaint);
        }

        if (currentEffect.useSubPaint) {
            canvas.drawPath(path, subPaint);
        }
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setStatusBarHeight(float statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int newColor) {
        paint.setColor(newColor);
    }

    public void setRollingImageRatio(float rollingImageRatio) {
        this.rollingImageRatio = rollingImageRatio;
    }

    /**
     * A null currentEffect leaves only the stroke width set. NEON and BEAM rebuild their whole
     * effect with a null context; other types rescale their paints only.
     */
    public void setThickness(float originThickness) {
        this.originalThickness = originThickness;
        paint.setStrokeWidth(originalThickness);

        if (currentEffect == null) {
            return;
        }

        BrushEffectType currentEffect = originEffect.type;

        // only neon, beam effect should change applyBrushEffect()
        if (currentEffect == BrushEffectType.NEON || currentEffect == BrushEffectType.BEAM) {
            currentEffect.applyBrushEffect(paint, decoPaint, subPaint, null, this.currentEffect);
        } else {
            currentEffect.applyBrushThickness(paint, decoPaint, subPaint);
        }
    }

    public float getThickness() {
        return originalThickness;
    }

    /**
     * Compares with currentEffect, not originEffect. Stores the given info as originEffect and a
     * copy as currentEffect.
     */
    public void setOriginBrushEffect(Context context, BrushEffectInfo effectInfo) {
        if (effectInfo != null) {
            if (!effectInfo.equals(currentEffect)) { // if change brush type
                resetPaint();
                clearOverlapAndRollingPath();
            }

            originEffect = effectInfo;
            currentEffect = new BrushEffectInfo(effectInfo);

            applyBrushEffect(context);
        }
    }

    /**
     * Changes only currentEffect; the type, and with it the drawing style, still comes from
     * originEffect.
     */
    public void setBrushEffect(Context context, BrushEffectInfo effectInfo) {
        if (effectInfo != null) {
            if (!effectInfo.equals(currentEffect)) { // if change brush type
                resetPaint();
                clearOverlapAndRollingPath();
            }

            currentEffect = effectInfo;

            applyBrushEffect(context);
        }
    }

    /**
     * The effect is set before the thickness, so the thickness scaling works on the paints just
     * set up.
     */
    private void applyBrushEffect(Context context) {
        BrushEffectType currentEffect = originEffect.type;
        currentEffect.applyBrushEffect(paint, decoPaint, subPaint, context, this.currentEffect);
        currentEffect.applyBrushThickness(paint, decoPaint, subPaint);
    }

    public BrushEffectType getBrushEffectType() {
        return originEffect.type;
    }

    /**
     * Returns a copy, so callers cannot change the brush's state through it.
     */
    public BrushEffectInfo getOriginBrushEffectInfo() {
        return new BrushEffectInfo(originEffect);
    }

    public BrushEffectInfo getBrushEffectInfo() {
        return new BrushEffectInfo(currentEffect);
    }

    public void setFillEffect(boolean enabled) {
        enabledFillEffect = enabled;
    }

    public boolean getFillEffect() {
        return enabledFillEffect;
    }

    public void setCommandListener(BrushView.BrushCommandListener listener) {
        commandListener = listener;
    }

    /**
     * Setting false lets the next moves draw with no tolerance check.
     */
    public void setCheckActionMove(boolean checkActionMove) {
        this.checkActionMove = checkActionMove;
    }
}
