/*
 * Static geometry helpers for touch handling. They compute distances, midpoints and angles between
 * two pointers of a MotionEvent or between two points, clamp a point into a rectangle, and give
 * the angle from a center to an image's top-right corner after any flips.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.graphics.Point;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;

import jp.quatenex.pick.android.camera.deco.helper.TickHelper;
import jp.quatenex.pick.android.common.graphics.PointF;

public class TouchHelper {
	/** 터치 좌표값 가져오기 (두 손가락) */
	public static float[] getMultiPoint(MotionEvent event) {
		// Returns [x0, y0, x1, y1] and, like spacing, reads pointer indices 0 and 1, so the event
		// needs at least two pointers.
		return new float[] { event.getX(0), event.getY(0), event.getX(1), event.getY(1) };
	}
	
	public static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	public static float spacingSafely(MotionEvent event){
		// Gives 0 for a null event or for fewer than two pointers instead of reading pointer 1.
		return (event != null && event.getPointerCount() >= 2 ? TouchHelper.spacing(event) : 0f);
	}

	public static float spacing(PointF pointstart, PointF pointEnd) {
		float x = pointstart.xPos - pointEnd.xPos;
		float y = pointstart.yPos - pointEnd.yPos;

		return FloatMath.sqrt(x * x + y * y);
	}

	public static float spacing(float startX, float startY, float endX, float endY) {
		float x = startX - endX;
		float y = startY - endY;

		return FloatMath.sqrt(x * x + y * y);
	}
	
	public static Point midPoint(MotionEvent event) {
		// The sums are truncated to int before halving, so the midpoint moves in whole pixels. For
		// example, x values 10.6 and 11.7 sum to 22.3, which becomes 22 and then 11.
		int x = ((int) (event.getX(0) + event.getX(1)));
		int y = ((int) (event.getY(0) + event.getY(1)));
		return new Point(x / 2, y / 2);
	}

	public static PointF midPointF(MotionEvent event) {
		// Only the sum is truncated, and the division by 2f keeps a half. For example, 10.6 + 11.9
		// = 22.5 becomes 22 and then 11.0, while 23 gives 11.5.
		int x = ((int) (event.getX(0) + event.getX(1)));
		int y = ((int) (event.getY(0) + event.getY(1)));
		return new PointF(x / 2f, y / 2f);
	}

	public static PointF midPointF(PointF startPoint, PointF endPoint) {
		float x = startPoint.xPos + endPoint.xPos;
		float y = startPoint.yPos + endPoint.yPos;
		return new PointF(x / 2, y / 2);
	}

	public static PointF midPointF(float startX, float startY, float endX, float endY) {
		float x = startX + endX;
		float y = startY + endY;
		return new PointF(x / 2, y / 2);
	}

	public static float angle(MotionEvent event) {
		float rx = event.getX(1) - event.getX(0);
		float ry = event.getY(1) - event.getY(0);

		// Gives degrees in (-180, 180] from pointer 0 toward pointer 1. Screen y grows downward,
		// so pointer 1 straight below pointer 0 gives 90.
		return (float) Math.toDegrees(Math.atan2(ry, rx));
	}

	public static float angle(PointF point1, PointF point2) {
		float rx = point2.xPos - point1.xPos;
		float ry = point2.yPos - point1.yPos;

		return (float) Math.toDegrees(Math.atan2(ry, rx));
	}

	/**
	 * 터치 좌표를 주어진 영역 안으로 제한한다.
	 */
	public static PointF getLimitedCoord(float touchX, float touchY, RectF imageViewRectF) {
		PointF modifiedCoord = new PointF(touchX, touchY);
		// Each axis is clamped on its own. For example, (-5, 50) in a rect spanning 0..100 becomes
		// (0, 50).
		if (touchX < imageViewRectF.left) {
			modifiedCoord.xPos = imageViewRectF.left;
		} else if (touchX > imageViewRectF.right) {
			modifiedCoord.xPos = imageViewRectF.right;
		}

		if (touchY < imageViewRectF.top) {
			modifiedCoord.yPos = imageViewRectF.top;
		} else if (touchY > imageViewRectF.bottom) {
			modifiedCoord.yPos = imageViewRectF.bottom;
		}

		return modifiedCoord;
	}

	/**
	 * center로 부터 우측상단의 기본 각도 계산
	 * @param centerX - 이미지 뷰의 중점 x 좌표
	 * @param centerY - 이미지 뷰의 중점 y 좌표
	 * @param imageViewRect - 이미지의 각 위치 좌표
	 * @param isHFlip - 좌우 반전 여부
	 * @param isVFlip - 상하 반전 여부
	 */
	public static float calcDefaultRightTopAngle(int centerX, int centerY, RectF imageViewRect, boolean isHFlip, boolean isVFlip) {
		PointF rightTop = new PointF(imageViewRect.right, imageViewRect.top);

		if (isHFlip) {
			// A horizontal flip moves the reference corner to the left edge, and a vertical flip
			// moves it to the bottom edge.
			rightTop.xPos = imageViewRect.left;
		}

		if (isVFlip) {
			rightTop.yPos = imageViewRect.bottom;
		}

		// For example, center (50, 50) with an unflipped rect spanning 0..100 gives atan2(-50, 50)
		// = -45 degrees before TickHelper adjusts it.
		float stickerCurrentRightTopAngle = (float) Math.toDegrees(Math.atan2(rightTop.yPos - centerY, rightTop.xPos - centerX));
		float defaultRightTopAngle = stickerCurrentRightTopAngle;

		defaultRightTopAngle = TickHelper.getEffectiveAbsRotatedAngle(defaultRightTopAngle);
		return defaultRightTopAngle;
	}
	
	public static float calcDefaultRightTopAngle(Point center, RectF imageViewRect, boolean isHFlip, boolean isVFlip){
		return calcDefaultRightTopAngle(center.x, center.y, imageViewRect, isHFlip, isVFlip);
	}
}
