package jp.quatenex.pick.android.camera.deco.stamp;

import android.graphics.PointF;
import android.graphics.RectF;

public class StampTransformHandler {
	public static enum RotateHandlerType {
		RIGHT_TOP,
		LEFT_TOP,
		LEFT_BOTTOM,
		RIGHT_BOTTOM,
	}

	public static PointF getRotateHandlerPoint(RectF rect, RotateHandlerType rotateHandlerType) {
		PointF resultPos;
		
		switch (rotateHandlerType) {
		case RIGHT_TOP:
			resultPos = new PointF(rect.right, rect.top);
			break;
		case LEFT_TOP:
			resultPos = new PointF(rect.left, rect.top);
			break;
		case LEFT_BOTTOM:
			resultPos = new PointF(rect.left, rect.bottom);
			break;
		case RIGHT_BOTTOM:
		// Any other value falls back to the bottom-right corner.
		default:
			resultPos = new PointF(rect.right, rect.bottom);
		}
		
		return resultPos;
	}
}
