/*
 * Scales the focused stamp along a single axis while the user drags a one-finger handle, snapping
 * the aspect ratio to tick values when the drag step is small. The drag point is rotated into the
 * stamp's unrotated frame, limited to one axis, and turned into a ratio of the new half-size to
 * the current half-size. That ratio is passed to the stamp's zoom on one axis only, and the focus
 * rectangle is redrawn.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.quatenex.pick.android.camera.deco.helper.TickHelper;
import jp.quatenex.pick.android.camera.deco.stamp.StampTransformHandler.OneFingerTransformType;

public class StampOneWayTransformer {

	private static final float STATUS_HEIGHT_COMPENSATING_FOR_DRAWFOCUSRECT = 30F;
	/**
	 * Static, so the pending tick scale is shared by all stamps and persists between drag events
	 * until a step without a tick resets it to 1.
	 */
	private static float accumulatedTickScale = 1.0F;

	public static void oneWayTransform(StampObject focusedStamp, OneFingerTransformType transformType, float tranX, float tranY) {
		final boolean isHorizontal = isHorizontal(transformType);
		final Point scaledCenter = focusedStamp.getScaledCenter();

		Matrix rotatedMatrix = new Matrix();

		// Rotating by the negative stamp angle maps the handle point into the stamp's own axes, so
		// a horizontal drag means along the stamp's width.
		rotatedMatrix.postRotate(-focusedStamp.absRotateAngle, scaledCenter.x, scaledCenter.y);

		float[] handlerCoordinates = new float[2];
		handlerCoordinates[0] = scaledCenter.x + tranX;
		handlerCoordinates[1] = scaledCenter.y + tranY;

		rotatedMatrix.mapPoints(handlerCoordinates);

		// The off-axis coordinate is set to the center's value, so only motion along the chosen
		// axis counts.
		ignoreOtherAxisCoord(isHorizontal, handlerCoordinates, scaledCenter);

		float[] center = new float[] { scaledCenter.x, scaledCenter.y };
		float[] nextPoint = handlerCoordinates;

		float distance = getMovingDistance(isHorizontal, center, nextPoint);

		// Example: a width of 200 gives a radius of 100; dragging 20 outward gives 120, a ratio of
		// 1.2. A mirrored axis makes the radius negative.
		float currentRadius = getCurrentRadius(focusedStamp, transformType);
		float transformedRadius = currentRadius + distance;
		float radiusRatio = transformedRadius / currentRadius;
		// A zero ratio means the new half-size would be zero, so the step is skipped.
		if (radiusRatio == 0) {
			return;
		}

		// A stored coordinate of exactly 0 is treated as unset and is seeded with the current
		// point.
		initOneWayPrevTransCoord(focusedStamp, isHorizontal, nextPoint);

		boolean isTickZoomed = false;

		// Tick snapping is only tried for steps of at most 30 units along the axis.
		if (Math.abs(distance) <= STATUS_HEIGHT_COMPENSATING_FOR_DRAWFOCUSRECT) {
			PointF tickZoomLevel = focusedStamp.getTickZoomLevel();
			PointF zoomLevel = focusedStamp.getZoomLevel();

			final float originTickRatio = getOriginalRatio(isHorizontal, tickZoomLevel);

			float changedZoomRatio = getCurrentRatio(isHorizontal, zoomLevel, (accumulatedTickScale != 1.0F ? accumulatedTickScale : radiusRatio));

			isTickZoomed = TickHelper.checkZoomTick(originTickRatio, changedZoomRatio, 0.05F);

			// When it snaps, the running scale is kept, and the ratio becomes the tick aspect
			// ratio divided by the current aspect ratio.
			if (isTickZoomed) {
				radiusRatio = radiusRatio * accumulatedTickScale;
				accumulatedTickScale = radiusRatio;
				float zoomLevelRatio = getOriginalRatio(isHorizontal, zoomLevel);
				radiusRatio = Math.abs(originTickRatio / zoomLevelRatio);
			} else {
				// Without a snap, any scale built up during earlier snapped steps is applied now,
				// and the running scale is reset.
				if (accumulatedTickScale != 1.0F) {
					radiusRatio *= accumulatedTickScale;
					accumulatedTickScale = 1.0F;
				}
			}
		}

		oneWayZoom(focusedStamp, isHorizontal, radiusRatio);

		// The previous coordinate is not updated on a snapped step.
		if (!isTickZoomed) {
			focusedStamp.setOneWayPrevTransCoord(isHorizontal, handlerCoordinates);
		}

		focusedStamp.drawFocusRect(isTickZoomed);
	}

	private static float getCurrentRatio(boolean isHorizontal, PointF zoomLevel, float radiusRatio) {
		return Math.abs(isHorizontal ? (zoomLevel.x * radiusRatio) / zoomLevel.y : (zoomLevel.y * radiusRatio) / zoomLevel.x);
	}

	private static float getOriginalRatio(boolean isHorizontal, PointF tickZoomLevel) {
  		return isHorizontal ? tickZoomLevel.x / tickZoomLevel.y : tickZoomLevel.y / tickZoomLevel.x;
	}

	private static float getCurrentRadius(StampObject focusedStamp, OneFingerTransformType transformType) {
		final RectF scaledRect = focusedStamp.getScaledRect();

		float currentRadius = (transformType == OneFingerTransformType.HORIZONTAL_TRANSFORM ? scaledRect.width() / 2F : scaledRect.height() / 2F);
		// A negative zoom on the dragged axis means the stamp is mirrored there, so the radius
		// takes the sign of the zoom.
		if (focusedStamp.getZoomLevel().x < 0F && transformType == OneFingerTransformType.HORIZONTAL_TRANSFORM
				|| focusedStamp.getZoomLevel().y < 0F && transformType != OneFingerTransformType.HORIZONTAL_TRANSFORM) {
			currentRadius = currentRadius * (-1F);
		}
		return currentRadius;
	}

	private static boolean isHorizontal(OneFingerTransformType transformType) {
		return (transformType == OneFingerTransformType.HORIZONTAL_TRANSFORM ? true : false);
	}

	public static float getOneWayCoord(boolean isHorizontal, float[] coordinate) {
		float targetValue = (isHorizontal ? coordinate[0] : coordinate[1]);
		return targetValue;
	}

	private static float getMovingDistance(boolean isHorizontal, float[] currStampPoint, float[] movedProperly) {
		float wantedPrevValue = getOneWayCoord(isHorizontal, currStampPoint);
		float movedValue = getOneWayCoord(isHorizontal, movedProperly);
		return movedValue - wantedPrevValue;
	}

	private static void oneWayZoom(StampObject focusedStamp, boolean isHorizontal, float distance) {
		if (isHorizontal) {
			focusedStamp.zoom(distance, 1F);
		} else {
			focusedStamp.zoom(1F, distance);
		}
	}

	private static void initOneWayPrevTransCoord(StampObject focusedStamp, boolean isHorizontal, float[] nextPoint) {
		if (focusedStamp.getOneWayPrevTransCoord(isHorizontal) == 0F) {
			focusedStamp.setOneWayPrevTransCoord(isHorizontal, nextPoint);
		}
	}

	private static void ignoreOtherAxisCoord(boolean isHorizontal, float[] handlerCoordinates, Point scaledCenter) {
		if (isHorizontal) {
			handlerCoordinates[1] = scaledCenter.y;
		} else {
			handlerCoordinates[0] = scaledCenter.x;
		}
	}
}
