/*
 * Shows four draggable keypoint stamps for the left eye, right eye, mouth and chin through
 * StampController, keeping their rectangles in image coordinates. show places them on screen
 * through the image matrix and saves its inverse; hide and getFaceArea read the stamp positions
 * back through that inverse, and getFaceArea passes them on to CosmeticFilterHelper.setFaceRegion.
 * The first show with no known face uses a default layout around the image centre, while
 * setFaceArea seeds the rectangles from a detected region.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.nhn.android.common.image.filter.CosmeticFilter;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.camera.R;

public class FaceAreaStampManager {
	
	static final LogObject LOG = BeautyControllerImpl.LOG;
	private final StampController stampController;

	private final Drawable leftEyeDrawable;
	private final Drawable rightEyeDrawable;
	private final Drawable mouthDrawable;
	private final Drawable chinDrawable;
	
	private final int defaultEyeWidth;
	private final int defaultEyeHeight;
	private final int defaultMouthWidth;
	private final int defaultMouthHeight;
	
	/**
	 * Inverse of the matrix given to the last show, mapping stamp positions back to image
	 * coordinates.
	 */
	private Matrix currentInvertedImageMatrix;
	private Point tempPoint = new Point();
	
	/**
	 * Image-coordinate rectangles, empty until setFaceArea or the default layout fills them; in
	 * this class leftEye is the one on the image's left.
	 */
	private RectF leftEye = new RectF();
	private RectF rightEye = new RectF();
	private RectF mouth = new RectF();
	private RectF chin = new RectF();

	public FaceAreaStampManager(Context context, StampController stampController) {
		this.stampController = stampController;
		leftEyeDrawable = getProperDrawable(context, R.drawable.beauty_keypoint_eye);
		rightEyeDrawable = getProperDrawable(context, R.drawable.beauty_keypoint_eye);
		mouthDrawable = getProperDrawable(context, R.drawable.beauty_keypoint_mouth);
		chinDrawable = getProperDrawable(context, R.drawable.beauty_keypoint_chin);
		defaultEyeWidth = context.getResources().getDimensionPixelSize(R.dimen.beauty_default_eye_width);
		defaultEyeHeight = context.getResources().getDimensionPixelSize(R.dimen.beauty_default_eye_height);
		defaultMouthWidth = context.getResources().getDimensionPixelSize(R.dimen.beauty_default_mouth_width);
		defaultMouthHeight = context.getResources().getDimensionPixelSize(R.dimen.beauty_default_mouth_height);
	}

	/**
	 * Nine-patch drawables are wrapped in NinePatchScaleDrawable; any other drawable is returned
	 * as loaded.
	 */
	private static Drawable getProperDrawable(Context context, int id) {
		Drawable drawable = context.getResources().getDrawable(id);
		if (drawable instanceof NinePatchDrawable) {
			drawable = new NinePatchScaleDrawable((NinePatchDrawable)drawable);
		}
		return drawable;
	}
	
	/**
	 * Offsets scale with the shorter image side, while part sizes come from dimension resources
	 * and the chin drawable. For a 1000 by 800 image the size is 800, so the eyes sit 32 px either
	 * side of x 500 with bottoms at y 296, the mouth top is at y 528 and the chin top at y 680.
	 */
	private void createDefaultFaceRect(int imageWidth, int imageHeight) {
		int imageSize = Math.min(imageWidth, imageHeight);
		
		int xd1eye = (int) (imageSize * 0.04f);
		int yd1eye = (int) (imageSize * 0.13f);
		int widtheye = defaultEyeWidth;
		int heighteye = defaultEyeHeight;
		
		int yd2mouth = (int) (imageSize * 0.16f);
		int widthmouth = defaultMouthWidth;
		int heightmouth = defaultMouthHeight;
		
		int x = imageWidth / 2;
		int y = imageHeight / 2;
		
		int yd3chin = (int) (imageSize * 0.35f);
		int widthchin = chinDrawable.getIntrinsicWidth();
		int heightchin = chinDrawable.getIntrinsicHeight();
		
		leftEye.set(x - xd1eye - widtheye, y - yd1eye - heighteye, x - xd1eye, y - yd1eye);
		rightEye.set(x + xd1eye, y - yd1eye - heighteye, x + xd1eye + widtheye, y - yd1eye);
		mouth.set(x - widthmouth / 2, y + yd2mouth, x + widthmouth / 2, y + yd2mouth + heightmouth);
		chin.set(x - widthchin / 2, y + yd3chin, x + widthchin / 2, y + yd3chin + heightchin);
	}

	public void show(Matrix matrix, int imageWidth, int imageHeight) {
		// An empty leftEye means no face is known yet, so the default layout is used; after that
		// the positions carry over between shows.
		if (leftEye.isEmpty()) {
			createDefaultFaceRect(imageWidth, imageHeight);
		}
		
		
		stampController.addBeautyStamp(leftEye, rightEye, mouth, chin, leftEyeDrawable, rightEyeDrawable, mouthDrawable, chinDrawable, matrix);
		currentInvertedImageMatrix = new Matrix();
		matrix.invert(currentInvertedImageMatrix);
	}

	public void hide(boolean update) {
		if (update) {
			updateFaceAreaFromStamp(currentInvertedImageMatrix);
		}
		stampController.removeBeautyStamp();
	}

	/**
	 * Replaces the fields with new rectangles for indices 0 to 3, in the order the rects are
	 * passed to addBeautyStamp.
	 */
	private void updateFaceAreaFromStamp(Matrix invertedImageMatrix) {
		leftEye = stampController.getBeautyStampRectF(invertedImageMatrix, 0);
		rightEye = stampController.getBeautyStampRectF(invertedImageMatrix, 1);
		mouth = stampController.getBeautyStampRectF(invertedImageMatrix, 2);
		chin = stampController.getBeautyStampRectF(invertedImageMatrix, 3);
	}
	
	public boolean isInFocusStamp(float x, float y) {
		tempPoint.set((int) x, (int) y);
		return stampController.isInFocusStamp(tempPoint);
	}

	/**
	 * Swaps the eyes, the reverse of getFaceArea, which hands the helper the eye with the larger
	 * left edge as leftEye.
	 */
	public void setFaceArea(CosmeticFilter.FaceRegion faceRegion) {
		leftEye.set(faceRegion.rightEye);
		rightEye.set(faceRegion.leftEye);
		mouth.set(faceRegion.mouth);
		chin.set(faceRegion.chin);
	}
	
	/**
	 * Reads the current stamp positions through the inverse saved by the last show, orders the
	 * eyes so the one with the larger left edge goes first, as adjustFaceRegion in the helper
	 * does, and passes fresh copies to the helper.
	 */
	public void getFaceArea(CosmeticFilterHelper filterHelper) {
		updateFaceAreaFromStamp(currentInvertedImageMatrix);
		
		RectF leftEye_;
		RectF rightEye_;
		
		if (leftEye != null && rightEye != null && leftEye.left > rightEye.left) {
			leftEye_ = new RectF(leftEye);
			rightEye_ = new RectF(rightEye);
		} else {
			leftEye_ = new RectF(rightEye);
			rightEye_ = new RectF(leftEye);
		}
		
		RectF mouth_ = new RectF(mouth);
		RectF chin_ = new RectF(chin);
		
		filterHelper.setFaceRegion(leftEye_, rightEye_, mouth_, chin_);
	}
}
