package jp.quatenex.pick.android.camera.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.crop.CropPhotoStampActivity;
import jp.quatenex.pick.android.camera.crop.model.FreeDrawPointInfo;
import jp.quatenex.pick.android.camera.crop.resource.PathItem;
import jp.quatenex.pick.android.camera.crop.resource.PointItem;
import jp.quatenex.pick.android.common.graphics.PointF;

/**
 * Freehand crop that joins the user's dots with cubic Bezier segments. divideVal sets how far the
 * control points lie along each segment: 0 gives straight lines, and larger values pull the
 * control points closer to their own end points.
 */
public class FreeDrawCurveStrategy extends FreeDrawDotStrategy {
    public static final float MIN_DVIDE_VALUE = 0f;
    public static final float MAX_DIVDE_VALUE = 2f;

    private static final LogObject LOG = new LogObject("FreeDrawCurveStrategy");

    private static final String PRAM_CURVE_POINT_INFO_SAVE_LIST = "paramCurvePointInfoSaveList";
    private static final String PRAM_CURVE_MID_POINT_INFO_SAVE_LIST = "paramCurveMidPointInfoSaveList";

    private static final String PRAM_CURVE_DEVIDE_VALUE = "paramCurveDevideValue";

    private float divideVal = MIN_DVIDE_VALUE;
    private Matrix matrix = new Matrix();
    private List<PointItem> pointList = new ArrayList<PointItem>();
    private CropPhotoStampActivity.OnCurveEditorOpenListener curveEidtorOpenListener;

    public FreeDrawCurveStrategy(Context context) {
        super(context);
        // Curves need no midpoint handles, so only main dots are shown.
        useMiddleDot = false;
    }

    public void setDivideValue(float val) {
        this.divideVal = val;
    }

    public void setOnCurveEditorOpenListener(CropPhotoStampActivity.OnCurveEditorOpenListener lsnr) {
        this.curveEidtorOpenListener = lsnr;
    }

    @Override
    protected void makeDrawingPath() {
        drawingPath.reset();
        int size = pointContainer.size();
        for (int i = 0; i < size; ++i) {
            // 현재 포인트 정보
            FreeDrawPointInfo currentPointInfo = pointContainer.get(i);
            PointF currentPoint = getComputedPoint(currentPointInfo);

            // 현재 포인트 기반으로 curve path 생성
            PathItem pathItem = makeCurvePath(drawingPath, size, i, currentPoint);
            // path 구성
            PathItem.PathType pathType = pathItem.pathType;
            pathType.buildPath(drawingPath, pathItem.pointList);

            // After the opening move, a line to the same point is also added so that the
            // single-point subpath is not empty.
            if (pathType == PathItem.PathType.M) {
                PathItem.PathType.L.buildPath(drawingPath, pathItem.pointList);
            }
        }
    }

    private PathItem makeCurvePath(Path targetPath, int size, int index, PointF currentPoint) {
        matrix.reset();
        return makeCurvePath(targetPath, size, index, currentPoint, matrix);
    }

    private PathItem makeCurvePath(Path targetPath, int size, int index, PointF currentPoint,
            Matrix imageMatrix) {
        PathItem pathItem;

        // Any empty target path starts with a move, whatever the index. A null target, as used by
        // getCropPathItem, never takes this branch.
        if (targetPath != null && targetPath.isEmpty()) {
            pointList.clear();
            pointList.add(new PointItem(currentPoint.xPos, currentPoint.yPos));
            pathItem = new PathItem(PathItem.PathType.M, pointList);
        } else {
            // On a closed shape, index 0 is treated as the last point so that its segment curves
            // from the point before it.
            if ((index == 0) && isFirstAndLastDotConnected) {
                index = pointContainer.size() - 1;
            }

            // At least three points are needed, plus a previous point, for angles on both sides;
            // otherwise a straight line is used.
            if ((size >= 3) && (index >= 1)) {
                pathItem = computeCurve(size, index, currentPoint, imageMatrix);
            } else {
                pointList.clear();
                pointList.add(new PointItem(currentPoint.xPos, currentPoint.yPos));
                pathItem = new PathItem(PathItem.PathType.L, pointList);
            }
        }

        return pathItem;
    }

    /**
     * 현재 포인트 기반으로 curve path를 계산하여 PathItem을 생성한다.
     * 
     * @param size 전체 포인트 개수
     * @param index 현재 포인트 index
     * @param currentPoint 현재 포인트 정보
     * @param imageMatrix 이미지 Matrix 정보
     */
    private PathItem computeCurve(int size, int index, PointF currentPoint, Matrix imageMatrix) {
        PathItem pathItem;

        float prevAngle2 = 0;
        boolean hasPrevAngle2 = false;
        // index is always at least 1 here, so index - 1 exists.
        FreeDrawPointInfo prevPointInfo1 = pointContainer.get(index - 1);
        PointF prevPoint1 = getComputedPoint(prevPointInfo1, imageMatrix);
        float prevAngle1 = getAngle(currentPoint, prevPoint1);
        if (index >= 2) {
            // 이전, 이전 포인트
            hasPrevAngle2 = true;
            FreeDrawPointInfo prevPointInfo2 = pointContainer.get(index - 2);
            PointF prevPoint2 = getComputedPoint(prevPointInfo2, imageMatrix);
            // 이전 포인트, 이전 이전 포인트간 각도 계산
            prevAngle2 = getAngle(prevPoint1, prevPoint2);
        } else if (index == 1 && isFirstAndLastDotConnected) {
            hasPrevAngle2 = true;
            // On a closed shape, point 0 and the last point coincide, so the point before point 0
            // is size - 2.
            FreeDrawPointInfo prevPointInfo2 = pointContainer.get(size - 2);
            PointF prevPoint2 = getComputedPoint(prevPointInfo2, imageMatrix);
            prevAngle2 = getAngle(prevPoint1, prevPoint2);
        }

        float nextAngle = 0;
        boolean hasNextAngle = false;
        if (index < (size - 1)) {
            // 다음 포인트
            hasNextAngle = true;
            FreeDrawPointInfo nextPointInfo = pointContainer.get(index + 1);
            PointF nextPoint = getComputedPoint(nextPointInfo, imageMatrix);
            // 다음 포인트, 현재 포인트간 각도 계산
            nextAngle = getAngle(nextPoint, currentPoint);
        } else if (index == size - 1 && isFirstAndLastDotConnected) {
            // 다음 포인트
            hasNextAngle = true;
            // Wraps to index 1 rather than 0, because on a closed loop point 0 duplicates the last
            // point.
            FreeDrawPointInfo nextPointInfo = pointContainer.get(1);
            PointF nextPoint = getComputedPoint(nextPointInfo, imageMatrix);
            // 다음 포인트, 현재 포인트간 각도 계산
            nextAngle = getAngle(nextPoint, currentPoint);
        }

        pathItem = computeCurvePath(currentPoint, prevPoint1, prevAngle1, prevAngle2, nextAngle,
                hasPrevAngle2, hasNextAngle);

        return pathItem;
    }

    /**
     * Bezier 곡선 생성을 위한 제어점 포함 PathItem 생성.  
     * (Angle 값 계산은 0~90도 사이 각도가 6시 방향을 기준으로 0으로 흘러서, -180~0도 사이의 쿼드러선트에서는 계산상의 오류가 있음. 
     * 그렇기 때문에 Angle값에 대한 보정 처리 필요)
     * 
     * @param currentPoint 현재 포인트
     * @param prevAngle1 이전 포인트, 현재 포인트간 각도
     * @param prevAngle2 이전 이전 포인트, 이전 포인트간 각도
     * @param nextAngle 다음 포인트, 현재 포인트간 각도
     */
    private PathItem computeCurvePath(PointF currentPoint, PointF prevPoint1, float prevAngle1,
            float prevAngle2, float nextAngle, boolean hasPrevAngle2, boolean hasNextAngle) {
        PathItem pathItem;

        // 전체 구간 중 실제 커브값을 적용할 구간에 대한 비율값
        float firstDivideVal = getDivideValue(prevAngle1, prevAngle2);
        // 각도값 보정처리
        float computedPrevAngle1 = getComputedPrevAngle(prevAngle1, prevAngle1);
        float computedPrevAngle2 = getComputedRelationAngle(prevAngle1, prevAngle2);
        LOG.debug("prevAngle1 = " + prevAngle1 + ", prevAngle2 = " + prevAngle2 + ", nextAngle = "
                + nextAngle + ", computedPrevAngle1 = " + computedPrevAngle1
                + ", computedPrevAngle2 = " + computedPrevAngle2 + ", firstChordVal = "
                + firstDivideVal);

        // 전, 이후 각도 계산에 따른 두 각도값의의 중간각을 계산 -> 현재 포인트 각도로 조절
        float firstComputedAngle = (computedPrevAngle1 + computedPrevAngle2) / 2.0f;
        // Turns the average of the two absolute directions into a rotation relative to the current
        // segment's direction.
        firstComputedAngle -= prevAngle1;
        float secondDivideVal = getDivideValue(nextAngle, prevAngle1);
        computedPrevAngle1 = getComputedPrevAngle(prevAngle1, nextAngle);
        float computedNextAngle = getComputedRelationAngle(prevAngle1, nextAngle);
        float secondComputedAngle = (computedPrevAngle1 + computedNextAngle) / 2.0f;
        secondComputedAngle -= prevAngle1;

        // 두 지점(현재포인트 -> 이전 포인트 / 이전 포인트 -> 다음 포인트)에 따른  각도값 비교후 translate에서 사용할 비율값 결정
        float divideVal = Math.max(firstDivideVal, secondDivideVal);
        // Without a neighbour on one side, that control point is not rotated and only the other
        // side's ratio is used; if both neighbours are missing, the later assignment wins.
        if (hasPrevAngle2 == false) {
            firstComputedAngle = 0;
            divideVal = secondDivideVal;
        }
        if (hasNextAngle == false) {
            secondComputedAngle = 0;
            divideVal = firstDivideVal;
        }

        LOG.debug("firstComputedAngle = " + firstComputedAngle + ", secondComputedAngle = "
                + secondComputedAngle);
        // 현재 포인트 -> 이전 포인트간 차이값 
        float dx = currentPoint.xPos - prevPoint1.xPos;
        float dy = currentPoint.yPos - prevPoint1.yPos;

        // 이전 포인트와 현재 포인트 번들에 대한 contorl 포인트
        float[] firstPoints = new float[] { prevPoint1.xPos, prevPoint1.yPos };
        float[] secondPoints = new float[] { currentPoint.xPos, currentPoint.yPos };

        // A ratio of 0 leaves the control points on the end points, which draws a straight segment
        // and avoids dividing by zero.
        if (divideVal != 0f && !Float.isNaN(divideVal)) {
            // control point1. 이전 포인트 중심으로 컴퓨티드 각도 만큼 회전 시키고 원하는 비율만큼 이동.
            matrix.reset();
            matrix.postRotate(firstComputedAngle, prevPoint1.xPos, prevPoint1.yPos);
            // Places the point 1/divideVal of the way along the segment, then rotates it about the
            // previous point; e.g. with divideVal 2 it is the midpoint before rotation.
            firstPoints[0] = prevPoint1.xPos + (dx / divideVal);
            firstPoints[1] = prevPoint1.yPos + (dy / divideVal);
            matrix.mapPoints(firstPoints);
            // control point2. 현재 포인트 중심으로 컴퓨티드 각도 만큼 회전 시키고 원하는 비율만큼 이동.
            matrix.reset();
            matrix.postRotate(secondComputedAngle, currentPoint.xPos, currentPoint.yPos);
            secondPoints[0] = currentPoint.xPos - (dx / divideVal);
            secondPoints[1] = currentPoint.yPos - (dy / divideVal);
            matrix.mapPoints(secondPoints);
        }

        // The shared pointList is reused on every call, so each PathItem's list is overwritten by
        // the next call; it must be consumed before the next makeCurvePath.
        pointList.clear();
        pointList.add(new PointItem(currentPoint.xPos, currentPoint.yPos));
        pointList.add(new PointItem(firstPoints[0], firstPoints[1]));
        pointList.add(new PointItem(secondPoints[0], secondPoints[1]));
        pathItem = new PathItem(PathItem.PathType.CC, pointList);

        return pathItem;
    }

    private float getAngle(PointF point1, PointF point2) {
        float dx = point1.xPos - point2.xPos;
        float dy = point1.yPos - point2.yPos;
        // Direction from point2 to point1 in degrees, in the range -180 to 180. Screen y grows
        // downward, so positive angles point down.
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private float getComputedPrevAngle(float angle1, float angle2) {
        float angle = angle1;
        // 왼쪽 쿼드러선트를 포함하면서 비정상적인 각도가 발생할 경우
        if (angle1 > 90f && angle2 < -90f) {
            if (angle1 < -90f && angle2 > 90f) {
                // 조건이 연속으로 연결됨.
                angle = angle1 - 360f;
            }
        }

        return angle;
    }

    /**
     * Moves angle2 by 360 when the two directions lie on opposite sides of the ±180 seam, so that
     * averaging them gives the short-way middle instead of the opposite direction.
     */
    private float getComputedRelationAngle(float angle1, float angle2) {
        float angle = angle2;

        // 왼쪽 쿼드러선트를 포함하는 경우
        if (isLeftQuadrant(angle1, angle2)) {
            angle = angle2 - 360f;
        } else {
            // 상단/하단 쿼드러선트를 교차하는 경우
            if (isAcrossQuadrant(angle1, angle2)) {
                float val = angle2 - angle1;
                if (val > 180f) {
                    angle = angle2 - 360f;
                }
            } else {
                if (isReversedAcrossQuadrant(angle1, angle2)) {
                    float val = angle1 - angle2;
                    if (val > 180f) {
                        angle = angle2 + 360f;
                    }
                }
            }
        }

        return angle;
    }

    // 좌 쿼리런트가 포함되는지 여부
    private boolean isLeftQuadrant(float angle1, float angle2) {
        return (angle1 < -90f && angle2 > 90f) || (angle1 > 90f && angle2 < -90f);
    }

    // 하단 -> 위로 넘어가거나 위 -> 아래 넘어가는 경우인지 여부
    private boolean isAcrossQuadrant(float angle1, float angle2) {
        return (angle1 < -90f && angle2 <= 90f) || (angle1 >= -90f && angle2 >= 90f);
    }

    // 상단 -> 하단 / 하단 -> 상단의 경우 (Acrosss 케이스 반전)
    private boolean isReversedAcrossQuadrant(float angle1, float angle2) {
        return (angle1 > 90f && angle2 >= -90f) || (angle1 <= 90f && angle2 < -90f);
    }

    /**
     * 쿼드러선트를 고려해서 실제 커브를 생성할 구간에 대한 비율값을 구한다.
     * 만약 해당 지점이 다른 쿼드러선트에서 일치하는 값으로 계산될 경우에는 원래 비율값을 그대로 사용해서 계산한다.
     * 
     * @param angle1 계산 대상이 되는 각도값
     * @param angle2 기준이 되는 각도값
     */
    private float getDivideValue(float angle1, float angle2) {
        // For a sharp turn, where the gap is under 90 degrees, the ratio is scaled up by 90/gap,
        // which makes the control points shorter; e.g. divideVal 2 with a 45-degree gap gives 4. A
        // gap of exactly 0 gives Infinity, which puts the control points on the end points.
        float val = divideVal;
        // 12시 방향을 기준으로 angle1 < 0 은 좌측 상단, 좌측 하단 쿼드러선트를 포함한다.
        // angle2 > 0 은 우측 상단,, 우측 하단 쿼드러선트를 포함한다.
        // angle1과 angle2 조햡으로 두개의 지점(방향성 있음)의 각도값은 쿼드러선트에 따라서 cw/ccw를 가질 수 있음.
        // 만약 cw/ccw 각도가 0~90 사이에 위치할 경우는 기존에 설정된 값을 사용해서 계산하고,
        // 0~90 사이를 넘어서는 경우에는 계산된 각도에서 90도 만큼의 비율을 계산해서값을 적용한다.(해당 지점에서 곡선의 크기가 너무 크지 않도록 하기 위함)
        // +,- 가 교차하는 경우에 대해서는 별도 계산
        if (angle1 < 0 && angle2 > 0) {
            // 쿼드러선트 반환. 상단, 하단이 교차하는 경우에 대한 기준각도 계산
            val = getAcrossDivideValue(angle1, angle2);
        } else if (angle1 >= 0 && angle2 >= 0) {
            // 하단 3,4 쿼드러선트
            val = getBottomQuadrantDivideValue(angle1, angle2);
        } else if (angle1 > 0 && angle2 < 0) {
            // 반대방향 교차 8,1 
            val = getReversedAcrossDivideValue(angle1, angle2);
        } else if (angle1 <= 0 && angle2 <= 0) {
            // 상단 1,2
            val = getTopQuadrantDivideValue(angle1, angle2);
        }

        return val;
    }

    // 상단, 하단이 교차하는 경우에 대한 기준각도 계산
    private float getAcrossDivideValue(float angle1, float angle2) {
        float val = divideVal;
        // 여기서는 angle2쪽을 기준으로 차이를 구해서 90 미만인 경우에 대한 처리
        float radian = Math.abs(angle1 - (angle2 - 180f));
        if (radian < 90f) {
            val = divideVal * 90f / radian;
        }
        // 그외는 기존 비율값 그대로 사용

        return val;
    }

    // 상-하, 하-상 교차 계산
    private float getReversedAcrossDivideValue(float angle1, float angle2) {
        float val = divideVal;
        // 여기서는 angle1쪽을 기준으로 차이를 구해서 90 미만인 경우에 대한 처리
        float radian = Math.abs(angle1 - (180f + angle2));
        if (radian < 90f) {
            val = divideVal * 90f / radian;
        }
        // 그외는 기존 비율값 그대로 사용

        return val;
    }

    // 하단 3,4 쿼드러선트
    private float getBottomQuadrantDivideValue(float angle1, float angle2) {
        float val = divideVal;
        if (angle1 > angle2) {
            // cw
            float radian = Math.abs((angle1 - 180f) - angle2);
            if (radian < 90f) {
                val = divideVal * 90f / radian;
            }
            // 그외는 기존 비율값 그대로 사용
        } else {
            // ccw
            float radian = Math.abs((angle1 - (angle2 - 180f)));
            if (radian < 90f) {
                val = divideVal * 90f / radian;
            }
            // 그외는 기존 비율값 그대로 사용
        }

        return val;
    }

    // 상단 1,2 쿼드러선트
    private float getTopQuadrantDivideValue(float angle1, float angle2) {
        float val = divideVal;
        if (angle1 > angle2) {
            // ccw
            float radian = Math.abs((angle1) - (angle2 + 180f));
            if (radian < 90f) {
                val = divideVal * 90f / radian;
            }
            // 그외는 기존 비율값 그대로 사용
        } else {
            // cw
            float radian = Math.abs((angle1 + 180f - angle2));
            if (radian < 90f) {
                val = divideVal * 90f / radian;
            }
            // 그외는 기존 비율값 그대로 사용
        }

        return val;
    }

    @Override
    protected void drawPressedPath(Canvas parentCanvas) {
        // Only a pressed main dot with a valid index gets a highlighted neighbourhood.
        if (hitInfo.type != HitType.MAIN_DOT || hitInfo.index == -1) {
            return;
        }

        // The pressed path is rebuilt from scratch, so its first segment starts with a move
        // through makeCurvePath's empty-path case.
        pressedDrawingPath.reset();

        // 현재 눌려진 포인트의 -1, -2 위치의 포인트들 기준 곡선 path 생성
        makePrevPressedPath();

        // 현재 눌려진 포인트의 path 생성
        FreeDrawPointInfo currentPointInfo = pointContainer.get(hitInfo.index);
        PointF currentPoint = getComputedPoint(currentPointInfo);
        PathItem pathItem = makeCurvePath(pressedDrawingPath, pointContainer.size(), hitInfo.index,
                currentPoint);
        pathItem.pathType.buildPath(pressedDrawingPath, pathItem.pointList);

        // 현재 눌려진 포인트의 +1, +2 위치의 포인트들 기준 곡선 path 생성
        makeNextPressedPath();

        parentCanvas.drawPath(pressedDrawingPath, relatedLinePaint);
    }

    //현재 눌려진 포인트의 -1, -2 위치의 포인트들 기준 곡선 path 생성
    private void makePrevPressedPath() {
        int size = pointContainer.size();

        // -2
        if (hitInfo.index - 2 >= 0) {
            FreeDrawPointInfo prev2PointInfo = pointContainer.get(hitInfo.index - 2);
            PointF prev2Point = getComputedPoint(prev2PointInfo);
            PathItem pathItem = makeCurvePath(pressedDrawingPath, size, hitInfo.index - 2,
                    prev2Point);
            pathItem.pathType.buildPath(pressedDrawingPath, pathItem.pointList);
        } else if (isFirstAndLastDotConnected) {
            // 현재 포인트가 처음일 경우엔 마지막에서 1개 이전, 현재포인트가 두번째 포인트일 경우에는 마지막 포인트
            if (hitInfo.index == 0) {
                // On a closed shape, wraps backwards past the duplicated endpoint, so size - 3 is
                // two real points before point 0.
                FreeDrawPointInfo prev2PointInfo = pointContainer.get((size - 3));
                PointF prev2Point = getComputedPoint(prev2PointInfo);
                PathItem pathItem = makeCurvePath(pressedDrawingPath, size, (size - 3), prev2Point);
                pathItem.pathType.buildPath(pressedDrawingPath, pathItem.pointList);
            } else if (hitInfo.index == 1) {
                FreeDrawPointInfo prev2PointInfo = pointContainer.get((size - 2));
                PointF prev2Point = getComputedPoint(prev2PointInfo);
                PathItem pathItem = makeCurvePath(pressedDrawingPath, size, (size - 2), prev2Point);
                pathItem.pathType.buildPath(pressedDrawingPath, pathItem.pointList);
            }
        }

        // -1
        if (hitInfo.index - 1 >= 0) {
            FreeDrawPointInfo prev1PointInfo = pointContainer.get(hitInfo.index - 1);
            PointF prev1Point = getComputedPoint(prev1PointInfo);
            PathItem pathItem = makeCurvePath(pressedDrawingPath, size, hitInfo.index - 1,
                    prev1Point);
            pathItem.pathType.buildPath(pressedDrawingPath, pathItem.pointList);
        } else if (isFirstAndLastDotConnected) {
            if (hitInfo.index == 0) {
                FreeDrawPointInfo prev1PointInfo = pointContainer.get((size - 2));
                PointF prev1Point = getComputedPoint(prev1PointInfo);
                PathItem pathItem = makeCurvePath(pressedDrawingPath, size, (size - 2), prev1Point);
                pathItem.pathType.buildPath(pressedDrawingPath, pathItem.pointList);
            }
        }
    }

    private void makeNextPressedPath() {
        int size = pointContainer.size();

        // +1
        if (hitInfo.index + 1 < size) {
            FreeDrawPointInfo next1PointInfo = pointContainer.get(hitInfo.index + 1);
            PointF next1Point = getComputedPoint(next1PointInfo);
            PathItem pathItem = makeCurvePath(pressedDrawingPath, size, hitInfo.index + 1,
                    next1Point);
            pathItem.pathType.buildPath(pressedDrawingPath, pathItem.pointList);
        }

        // +2
        if ((hitInfo.index + 2) < size) {
            FreeDrawPointInfo next2PointInfo = pointContainer.get(hitInfo.index + 2);
            PointF next2Point = getComputedPoint(next2PointInfo);
            PathItem pathItem = makeCurvePath(pressedDrawingPath, size, hitInfo.index + 2,
                    next2Point);
            pathItem.pathType.buildPath(pressedDrawingPath, pathItem.pointList);
        } else if (isFirstAndLastDotConnected && hitInfo.index == (size - 2)) {
            // 현재 포인트가 마지막에서 1개 이전 포인트일 경우엔 두번째 포인트 기준
            FreeDrawPointInfo next2PointInfo = pointContainer.get(1);
            PointF next2Point = getComputedPoint(next2PointInfo);
            PathItem pathItem = makeCurvePath(pressedDrawingPath, size, 1, next2Point);
            pathItem.pathType.buildPath(pressedDrawingPath, pathItem.pointList);
        }
    }

    @Override
    public Path getCropPath() {
        return super.getCropPath();
    }

    @Override
    public List<PathItem> getCropPathItem(Matrix imageMatrix) {
        List<PathItem> curvePathItemList = new ArrayList<PathItem>();
        int size = pointContainer.size();
        for (int i = 0; i < size; ++i) {
            // 현재 포인트 정보
            FreeDrawPointInfo currentPointInfo = pointContainer.get(i);
            PointF currentPoint = getComputedPoint(currentPointInfo, imageMatrix);

            // The first point always becomes a move, so index 0 never reaches the wraparound in
            // makeCurvePath.
            if (curvePathItemList.isEmpty()) {
                // 첫번째 시작은 MOVE
                List<PointItem> pointItem = new ArrayList<PointItem>();
                pointItem.add(new PointItem(currentPoint.xPos, currentPoint.yPos));
                PathItem pathItem = new PathItem(PathItem.PathType.M, pointItem);
                curvePathItemList.add(pathItem);
            } else {
                // Pramaterized Curve path 구성정보 생성
                PathItem curveItem = makeCurvePath(null, size, i, currentPoint, imageMatrix);
                PathItem pathItem = new PathItem(curveItem.pathType,
                        new ArrayList<PointItem>(curveItem.pointList));
                curvePathItemList.add(pathItem);

                // 마지막 포인트일때 path를 닫는다
                if (i == (size - 1)) {
                    List<PointItem> lastPointItem = new ArrayList<PointItem>();
                    lastPointItem.add(new PointItem(currentPoint.xPos, currentPoint.yPos));
                    PathItem lastPathItem = new PathItem(PathItem.PathType.Z, lastPointItem);
                    curvePathItemList.add(lastPathItem);
                }
            }
        }

        return curvePathItemList;
    }

    @Override
    protected boolean connectMainDot(float rangeX, float rangeY) {
        boolean fitRange = super.connectMainDot(rangeX, rangeY);
        // The curve editor opens only when the connect action reports that the point was within
        // range.
        if (fitRange && curveEidtorOpenListener != null) {
            curveEidtorOpenListener.open();
        }
        return fitRange;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState, PRAM_CURVE_POINT_INFO_SAVE_LIST,
                PRAM_CURVE_MID_POINT_INFO_SAVE_LIST);
        outState.putFloat(PRAM_CURVE_DEVIDE_VALUE, divideVal);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState, PRAM_CURVE_POINT_INFO_SAVE_LIST,
                PRAM_CURVE_MID_POINT_INFO_SAVE_LIST);
        // Defaults to 0, which means straight segments, if no saved value exists.
        divideVal = savedInstanceState.getFloat(PRAM_CURVE_DEVIDE_VALUE, MIN_DVIDE_VALUE);
    }
}
