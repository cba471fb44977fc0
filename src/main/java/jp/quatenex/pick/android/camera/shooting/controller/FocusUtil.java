/*
 * Static geometry helpers that turn a tap on the preview into a focus rectangle in camera driver
 * coordinates, plus display rotation lookup and integer clamping.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Surface;

import jp.quatenex.android.commons.lang.LogObject;

public class FocusUtil {
    private static final LogObject LOG = new LogObject("CameraController");
    
	/**
	 * Rounds each edge independently to the nearest integer.
	 */
	public static void rectFToRect(RectF rectF, Rect rect) {
		rect.left = Math.round(rectF.left);
		rect.top = Math.round(rectF.top);
		rect.right = Math.round(rectF.right);
		rect.bottom = Math.round(rectF.bottom);
	}

	/**
	 * Maps the display's Surface rotation constant to degrees; any other value yields 0.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
		return 0;
	}
	
	/**
	 * Checks max before min, so when min exceeds max, as for a box wider than the preview, the
	 * result is max for any x above max and min otherwise.
	 */
	public static int clamp(int x, int min, int max) {
		if (x > max)
			return max;
		if (x < min)
			return min;
		return x;
	}
	
	/**
	 * Clamps a box of the focus size times areaMultiple around the point inside the preview, then
	 * maps it through the inverse of a driver-to-UI matrix that rotates, scales by size/2000 and
	 * moves the origin to the centre. Example: preview 1000x2000, rotation 0, box
	 * (400,900)-(600,1100) becomes (-200,-100)-(200,100).
	 */
	public static Rect calculateTapArea(int focusWidth, int focusHeight,
			float areaMultiple, Point point, int previewWidth, int previewHeight, int displayOrientation) {
		LOG.debug("calculateTapArea displayOrientation " + displayOrientation);
		int areaWidth = (int) (focusWidth * areaMultiple);
		int areaHeight = (int) (focusHeight * areaMultiple);
		int left = FocusUtil.clamp(point.x - areaWidth / 2, 0, previewWidth - areaWidth);
		int top = FocusUtil.clamp(point.y - areaHeight / 2, 0, previewHeight - areaHeight);

		Matrix matrix = new Matrix();
		// This is the value for android.hardware.Camera.setDisplayOrientation.
		matrix.postRotate(displayOrientation);
		// Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
		// UI coordinates range from (0, 0) to (width, height).
		matrix.postScale(previewWidth / 2000f, previewHeight / 2000f);
		matrix.postTranslate(previewWidth / 2f, previewHeight / 2f);

		RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
		Matrix invertedMatrix = new Matrix();
		matrix.invert(invertedMatrix);
		invertedMatrix.mapRect(rectF);
		Rect rect = new Rect();
		FocusUtil.rectFToRect(rectF, rect);
		
		return rect;
	}

}
