/*
 * Snaps a moving rectangle to the edges of a reference rectangle, with each axis handled on its
 * own. A side is pulled into line once it comes within SNAP_DISTANCE and is held there until the
 * movement since the snap began carries it out again. Each public trySnap runs the horizontal pass
 * and then the vertical pass and writes the result into a view Matrix; the RectF overload also
 * maps the given bounds through it in place. Each axis keeps its state between calls: the snapped
 * side, a matrix that adds up the raw moves since the snap began, and the bounds recorded when it
 * began. reset clears the sides and matrices so that a new gesture starts unsnapped.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.graphics.Matrix;
import android.graphics.RectF;

import jp.quatenex.pick.android.camera.deco.model.Size;

public class SnapHelper {
    private Size bitmapSize = new Size();
    
    // 動作中にセットされる変数
    private SnapSide currentSnapSideH = SnapSide.NONE;
    private SnapSide currentSnapSideV = SnapSide.NONE;
    /**
     * While an axis is snapped, this matrix adds up every move since the snap began, giving where
     * the rectangle would be without snapping.
     */
    private Matrix snapMatrixH = new Matrix();
    private Matrix snapMatrixV = new Matrix();
    /**
     * Bounds at the start of the current trySnap call, copied into the per-axis base when a snap
     * starts.
     */
    private RectF moveBaseBounds = new RectF();
    private RectF snapBaseBoundsH = new RectF();
    private RectF snapBaseBoundsV = new RectF();
    
    /**
     * In the rectangles' own units: a side snaps when strictly closer than this and releases at
     * this distance or more.
     */
    private static final float SNAP_DISTANCE = 13.0f;
    
    /**
     * スナップ機能のトリガー
     * @param mx
     * @param my
     * @param scaleFitCropInfoMatrix
     * @param viewBounds
     * @return
     */
    public boolean trySnap(float mx, float my, RectF scaleFitCropInfoMatrix, RectF viewBounds) {
        // The size is truncated to whole numbers; continueSnap later rebuilds the moving bounds
        // from the bounds recorded when the snap started.
        bitmapSize.set((int) scaleFitCropInfoMatrix.width(), (int) scaleFitCropInfoMatrix.height());
        moveBaseBounds.set(viewBounds);
        
        // viewMatrix starts as identity, so it holds only what the passes add; when neither axis
        // acts, viewBounds is left unchanged.
        Matrix viewMatrix = new Matrix();
        
        RectForSnap snapBitmapBounds = new RectForSnap(scaleFitCropInfoMatrix.left, scaleFitCropInfoMatrix.top, scaleFitCropInfoMatrix.right, scaleFitCropInfoMatrix.bottom, new Matrix());
        RectForSnap targetBitmapBounds = new RectForSnap(viewBounds.left, viewBounds.top, viewBounds.right, viewBounds.bottom, viewMatrix);
        boolean snappedH = trySnap(viewMatrix, mx, my, snapBitmapBounds, targetBitmapBounds, true);
        
        // Built after the horizontal pass so that the vertical check sees any translation that
        // pass already put into viewMatrix.
        RectForSnap targetBitmapBoundsV = new RectForSnap(viewBounds.left, viewBounds.top, viewBounds.right, viewBounds.bottom, viewMatrix);
        boolean snappedV = trySnap(viewMatrix, mx, my, snapBitmapBounds, targetBitmapBoundsV, false);
        
        // 対象の矩形にスナップ結果を反映する
        viewMatrix.mapRect(viewBounds);

        boolean snapped = snappedH || snappedV;
        
        return snapped;
    }
    
    /**
     * スナップ機能のトリガー
     * @param mx
     * @param my
     * @param currentMatrix
     * @param viewMatrix
     * @param viewSize
     * @return
     */
    public boolean trySnap(float mx, float my, Matrix currentMatrix, Matrix viewMatrix, Size viewSize) {
        // Here the reference rectangle is the view size mapped through currentMatrix, and the
        // moving one is the same size mapped through viewMatrix, which the passes translate in
        // place.
        this.bitmapSize.set(viewSize);
        moveBaseBounds.set(0, 0, viewSize.width, viewSize.height);
        
        RectForSnap snapBitmapBounds = new RectForSnap(0, 0, viewSize.width, viewSize.height, currentMatrix);
        
        RectForSnap targetBitmapBounds = new RectForSnap(0, 0, viewSize.width, viewSize.height, viewMatrix);
        boolean snappedH = trySnap(viewMatrix, mx, my, snapBitmapBounds, targetBitmapBounds, true);
        
        // As in the other overload, this is rebuilt after the horizontal pass so it sees that
        // pass's translation.
        RectForSnap targetBitmapBoundsV = new RectForSnap(0, 0, viewSize.width, viewSize.height, viewMatrix);
        boolean snappedV = trySnap(viewMatrix, mx, my, snapBitmapBounds, targetBitmapBoundsV, false);
        
        boolean snapped = snappedH || snappedV;
        
        return snapped;
    }
    
    private boolean trySnap(Matrix viewMatrix, float moveX, float moveY, RectForSnap snapBitmapBounds, RectForSnap viewBounds, boolean isHorizontal) {
        SnapSide currentSnapSide;
        Matrix snapMatrix;
        // スナップ機能初期化時点は、両方 SnapSide.None でOK
        if (isHorizontal) {
            currentSnapSide = this.currentSnapSideH;
            snapMatrix = this.snapMatrixH;
        } else {
            currentSnapSide = this.currentSnapSideV;
            snapMatrix = this.snapMatrixV;
        }
        
        /**
         * 元のビットマップに対して、距離が少ない辺を基準としていく.
         * 1. SNAPが始まるときは、なじませたい絶対位置と辺を決定する.
         * 2. SNAP中は、以下のパターンがある.
         *   2-1. スナップ有効距離を出て、moveで得られたmatrix値をそのまま連携する <br>
         *     そして、currentSnapSideを NONE にして、snapMatrix.reset()する.<br>
         *   2-2. スナップ有効距離を出ていないが、スナップ対象の辺が変わっていない<br>
         *     そのまま、スナップの対象となる位置を更新する<br>
         */
        // 常に距離が少ない一片を決定
        SnapSide nextSnapSide = determineSnapSide(snapBitmapBounds, viewBounds, isHorizontal);
        // 選定した辺からの距離
        float distanceSnapSide = snapBitmapBounds.get(nextSnapSide) - viewBounds.get(nextSnapSide);
        
        boolean snapped = false;
        // Example: reference left 100 and moving left 108 give a distance of -8, which is within
        // 13, so the snap starts and the view moves -8 on x. If the axis is snapped to a side
        // other than the nearest one now, neither branch runs, the axis reports no snap and its
        // recorded side stays.
        if (currentSnapSide == SnapSide.NONE && Math.abs(distanceSnapSide) < SNAP_DISTANCE) {
            // 動き始める場合
            startSnap(viewMatrix, snapMatrix, moveX, moveY, isHorizontal, nextSnapSide, distanceSnapSide);
            
            snapped = true;
        } else if (currentSnapSide == nextSnapSide) {
            continueSnap(viewMatrix, snapMatrix, moveX, moveY, isHorizontal, nextSnapSide, snapBitmapBounds);
            
            snapped = true;
        }
        
        return snapped;
    }

    /**
     * The base bounds and snapMatrix are set before viewMatrix moves, so snapMatrix holds the
     * unsnapped position: the matrix before the correction plus this move.
     */
    private void startSnap(Matrix viewMatrix, Matrix snapMatrix, float moveX, float moveY, boolean isHorizontal, SnapSide nextSnapSide, float distanceSnapSide) {
        setCurrentSnapSide(isHorizontal, nextSnapSide);
        (isHorizontal ? snapBaseBoundsH : snapBaseBoundsV).set(moveBaseBounds);
        // 動き始めてから、今後は移動のたびに snapped matrix を動かす
        snapMatrix.set(viewMatrix);
        snapMatrix.postTranslate(moveX, moveY);
        
        // This axis moves by the gap to the edge, and its own share of the move is dropped; the
        // other axis's move is applied only if that axis is not snapped.
        moveViewMatrix(viewMatrix, moveX, moveY, isHorizontal, distanceSnapSide);
    }

    private void continueSnap(Matrix viewMatrix, Matrix snapMatrix, float moveX, float moveY, boolean isHorizontal, SnapSide nextSnapSide, RectForSnap snapBitmapBounds) {
        // 動いている場合（常に動かしていく）
        // まず、現在値を動かす
        snapMatrix.postTranslate(moveX, moveY);
        
        // 計算用の矩形情報から、移動後のmatrixを反映し、選定したnextSnapSideがスナップ距離を出たかどうかをチェック
        RectF base = isHorizontal ? snapBaseBoundsH : snapBaseBoundsV;
        // The recorded base bounds mapped through the accumulated matrix give the unsnapped
        // position, which is measured against the reference edge.
        RectForSnap targetBitmapBounds = new RectForSnap(base.left, base.top, base.right, base.bottom, snapMatrix);
        float distance = targetBitmapBounds.get(nextSnapSide) - snapBitmapBounds.get(nextSnapSide);
        // Example: an unsnapped left of 114 against a reference left of 100 gives 14, so the axis
        // releases and the view moves 14 on x.
        if (Math.abs(distance) >= SNAP_DISTANCE) {
            // スナップの距離外なので、スナップを解除する
            moveViewMatrix(viewMatrix, moveX, moveY, isHorizontal, distance);
            
            // Clearing the matrix and the side lets a later call start a fresh snap on this axis.
            snapMatrix.reset();
            setCurrentSnapSide(isHorizontal, SnapSide.NONE);
        } else if (isHorizontal && currentSnapSideV == SnapSide.NONE) {
            // 縦がスナップしていなければ縦の移動だけ反映する
            viewMatrix.postTranslate(0, moveY);
        } else if (!isHorizontal && currentSnapSideH == SnapSide.NONE) {
            // The snapped vertical axis stays pinned, and only the horizontal move goes through,
            // provided horizontal is not snapped; with both axes snapped nothing moves.
            viewMatrix.postTranslate(moveX, 0);
        }
    }

    private void setCurrentSnapSide(boolean isHorizontal, SnapSide snapSide) {
        if (isHorizontal) {
            this.currentSnapSideH = snapSide;
        } else {
            this.currentSnapSideV = snapSide;
        }
    }

    /**
     * スナップ対象の軸を distanceSnapSide 分移動させる。
     * もう一方の軸がスナップ中のときは、その軸の移動は反映しない
     * @param viewMatrix
     * @param moveX
     * @param moveY
     * @param isHorizontal
     * @param distanceSnapSide
     */
    private void moveViewMatrix(Matrix viewMatrix, float moveX, float moveY, boolean isHorizontal, float distanceSnapSide) {
        if (isHorizontal) {
            if (currentSnapSideV == SnapSide.NONE) {
                // 縦はスナップしていない
                viewMatrix.postTranslate(distanceSnapSide, moveY);
            } else {
                viewMatrix.postTranslate(distanceSnapSide, 0);
            }
        } else {
            if (currentSnapSideH == SnapSide.NONE) {
                viewMatrix.postTranslate(moveX, distanceSnapSide);
            } else {
                // 横はスナップ中なので動かさない
                viewMatrix.postTranslate(0, distanceSnapSide);
            }
        }
    }

    /**
     * まず、上下左右から選ぶ基準となる絶対位置を決定する
     */
    private SnapSide determineSnapSide(RectForSnap snapBitmapBounds, RectForSnap viewBounds, boolean isHorizontal) {
        SnapSide side1;
        SnapSide side2;
        
        if (isHorizontal) {
            side1 = SnapSide.LEFT;
            side2 = SnapSide.RIGHT;
        } else {
            side1 = SnapSide.TOP;
            side2 = SnapSide.BOTTOM;
        }
        
        float distance1 = Math.abs(snapBitmapBounds.get(side1) - viewBounds.get(side1));
        float distance2 = Math.abs(snapBitmapBounds.get(side2) - viewBounds.get(side2));
        // Ties go to LEFT or TOP, and the result is never NONE.
        return distance1 <= distance2 ? side1 : side2;        
    }
    
    // Matrixを適用した矩形の各辺の座標を返す
    private class RectForSnap {
        private RectF rect;
        /**
         * The rectangle is mapped once when built, so later changes to the matrix do not reach it;
         * that is why each pass builds a new one.
         */
        public RectForSnap(float left, float top, float right, float bottom, Matrix matrix) {
            rect = new RectF(left, top, right, bottom);
            
            // ここでマトリクスが適用される
            matrix.mapRect(rect);
        }
        
        /**
         * NONE returns 0.
         */
        public float get(SnapSide snapSide) {
            return snapSide == SnapSide.LEFT ? rect.left : 
                snapSide == SnapSide.TOP ? rect.top :
                    snapSide == SnapSide.RIGHT ? rect.right :
                        snapSide == SnapSide.BOTTOM ? rect.bottom : 0.0f;       
        }
    }
    
    private static enum SnapSide {
        LEFT,TOP,RIGHT,BOTTOM,NONE;
    }

    /*
     * 縦横の両方でスナップがきいている場合
     */
    public boolean isFitToCorner() {
        return (currentSnapSideH != SnapSide.NONE && currentSnapSideV != SnapSide.NONE);
    }
    
    /**
     * データのリセット
     */
    public void reset() {
        // The base bounds are kept, since startSnap overwrites them when the next snap begins.
        snapMatrixH.reset();
        snapMatrixV.reset();
        
        currentSnapSideH = SnapSide.NONE;
        currentSnapSideV = SnapSide.NONE; 
    }
}
