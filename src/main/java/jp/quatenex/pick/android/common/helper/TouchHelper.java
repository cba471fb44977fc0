/*
 * Geometry for two-finger gestures and stamp handles: distances, midpoints and angles from a
 * MotionEvent's first two pointers or from explicit points, clamping a point into a rectangle, and
 * the start angle of a stamp's rotate handle. The MotionEvent overloads read pointer indices 0 and
 * 1, so callers need two pointers down, except through spacingSafely.
 */
package jp.quatenex.pick.android.common.helper;

import android.graphics.Point;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;

import jp.quatenex.pick.android.camera.deco.helper.TickHelper;
import jp.quatenex.pick.android.camera.deco.stamp.StampTransformHandler;
import jp.quatenex.pick.android.camera.deco.stamp.StampTransformHandler.RotateHandlerType;
import jp.quatenex.pick.android.common.graphics.PointF;

public class TouchHelper {

	public static float[] getMultiPoint(MotionEvent motionEvent) {
		float[] point = {motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1)};
		return point;

	}

	public static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	public static float spacingSafely(MotionEvent event) {
		// Returns 0 for a null event or fewer than two pointers, instead of reading a missing
		// pointer index.
		if (event == null || event.getPointerCount() < 2) {
			return 0;
		}
		return spacing(event);
	}
	
	public static float spacing(jp.quatenex.pick.android.common.graphics.PointF p1, jp.quatenex.pick.android.common.graphics.PointF p2) {
		float x = p1.xPos - p2.xPos;
		float y = p1.yPos - p2.yPos;
		return FloatMath.sqrt(x * x + y * y);
	}
	
	public static float spacing(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return FloatMath.sqrt(x * x + y * y);
	}

	public static Point midPoint(MotionEvent event) {
		// The sum is truncated to int before integer halving, so x values 10.6 and 11.0 give 21,
		// then 10.
		int x = (int) (event.getX(0) + event.getX(1));
		int y = (int) (event.getY(0) + event.getY(1));
		return new Point(x / 2, y / 2);
	}
	
	public static PointF midPointF(MotionEvent event) {		
		// The sum is truncated the same way but halved as a float: 21.6 becomes 21, then 10.5.
		int x = (int) (event.getX(0) + event.getX(1));
		int y = (int) (event.getY(0) + event.getY(1));
		return new PointF(x / 2f, y / 2f);
	}
	
	public static PointF midPointF(jp.quatenex.pick.android.common.graphics.PointF p1, jp.quatenex.pick.android.common.graphics.PointF p2) {		
		float x = p1.xPos + p2.xPos;
		float y = p1.yPos + p2.yPos;
		return new PointF(x / 2f, y / 2f);
	}
	
	public static PointF midPointF(float x1, float y1, float x2, float y2) {		
		float x = x1 + x2;
		float y = y1 + y2;
		return new PointF(x / 2f, y / 2f);
	}
	
	public static float angle(MotionEvent event) {
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		
		// Direction from pointer 0 to pointer 1 in degrees, from -180 to 180. Screen y grows
		// downward, so (0,0) to (0,10) gives 90, pointing down.
		return (float) Math.toDegrees(Math.atan2(y, x));
	}
	
	public static float angle(jp.quatenex.pick.android.common.graphics.PointF p1, jp.quatenex.pick.android.common.graphics.PointF p2) {
		float x = p2.xPos - p1.xPos;
		float y = p2.yPos - p1.yPos;
		
		return (float) Math.toDegrees(Math.atan2(y, x));
	}
	
	
	/**
	 * Clamps each axis separately into the rectangle, so (-5, 50) in a 0..100 square becomes (0,
	 * 50).
	 */
	public static PointF getLimitedCoord(float targetX, float targetY, RectF screenRect) {
		PointF pointF = new PointF(targetX, targetY);
		
		if (targetX < screenRect.left) {
			pointF.xPos = screenRect.left;
		} else if (targetX > screenRect.right) {
			pointF.xPos = screenRect.right;
		}
		
		if (targetY < screenRect.top) {
			pointF.yPos = screenRect.top;
		} else if (targetY > screenRect.bottom) {
			pointF.yPos = screenRect.bottom;
		}
		
		return pointF;
	}
	
	public static float calcDefaultRightTopAngle(int deco_cx, int deco_cy, RectF rect, boolean flipHorizontal, boolean flipVertical, RotateHandlerType rotateHandlerType) {
		
		android.graphics.PointF rotateHandler = StampTransformHandler.getRotateHandlerPoint(rect, rotateHandlerType);
		
		PointF rightTop = new PointF(rotateHandler.x, rotateHandler.y);
		
		// A horizontal flip moves the handle to the opposite vertical edge: right-side handles go
		// to rect.left and left-side ones to rect.right.
		if (flipHorizontal) {
			if (rotateHandlerType == RotateHandlerType.RIGHT_TOP || rotateHandlerType == RotateHandlerType.RIGHT_BOTTOM) {
				rightTop.xPos = rect.left;
			} else {
				rightTop.xPos = rect.right;
			}
		}
		
		// A vertical flip likewise sends top handles to rect.bottom and bottom handles to
		// rect.top.
		if (flipVertical) {
			if (rotateHandlerType == RotateHandlerType.RIGHT_TOP || rotateHandlerType == RotateHandlerType.LEFT_TOP) {
				rightTop.yPos = rect.bottom;
			} else {
				rightTop.yPos = rect.top;
			}
		}
		
		// Angle from the stamp centre to the adjusted handle; atan2 takes the y difference first,
		// then the x difference.
		float deg = (float) Math.toDegrees(Math.atan2(rightTop.yPos - deco_cy, rightTop.xPos - deco_cx)); 
		
		return TickHelper.getEffectiveAbsRotatedAngle(deg);
	}
}
