package jp.quatenex.pick.android.camera.deco.beauty;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.FloatMath;

/**
 * A wrapper of NinePatchDrawable, 用抗拉伸.
 */
public class NinePatchScaleDrawable extends Drawable {

	private final NinePatchDrawable drawable;
	
	private Matrix matrix = new Matrix();
	private float[] tempVector = new float[4];
	
	public NinePatchScaleDrawable(NinePatchDrawable drawable) {
		this.drawable = drawable;
		drawable.getPaint().setFilterBitmap(true);
	}
	
	/**
	 * Overwrites v with the mapped vectors; mapVectors ignores translation, so only scale, skew
	 * and rotation affect the length.
	 */
	private static float getConvertedVectorLength(Matrix matrix, float[] v) {
		matrix.mapVectors(v);
		float dx = v[2] - v[0];
		float dy = v[3] - v[1];
		return FloatMath.sqrt(dx * dx + dy * dy);
	}
	
	private float getScaleX(Matrix matrix) {
		// get length of OX vector
		tempVector[0] = 0f;
		tempVector[1] = 0f;
		tempVector[2] = 1f;
		tempVector[3] = 0f;
		return getConvertedVectorLength(matrix, tempVector);
	}
	
	private float getScaleY(Matrix matrix) {
		// get length of OY vector
		tempVector[0] = 0f;
		tempVector[1] = 0f;
		tempVector[2] = 0f;
		tempVector[3] = 1f;
		return getConvertedVectorLength(matrix, tempVector);
	}

	@Override
	public void draw(Canvas canvas) {
		/*
		 * 方法是hack出来，缺陷是无法旋转.
		 */
		canvas.getMatrix(matrix);
		float scaleX = getScaleX(matrix);
		float scaleY = getScaleY(matrix);
		// At scale 1 or below the patch is drawn as is; the negated comparisons also send NaN
		// scales down this path.
		if(!(scaleX > 1f) && !(scaleY > 1f)) {
			drawable.draw(canvas);
			return;
		}
		
		Rect bounds = drawable.copyBounds();
		canvas.save();
		// Cancels the canvas scale, then the bounds are multiplied by the same factor: a 20x10
		// patch at 3x scale becomes bounds of 60x30 drawn at 1:1. The bounds set through
		// setBounds are put back after drawing.
		canvas.scale(1f / scaleX, 1f / scaleY);
		drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth() * scaleX), (int)(drawable.getIntrinsicHeight() * scaleY));
		drawable.draw(canvas);
		canvas.restore();
		drawable.setBounds(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);

	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		drawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}

	@Override
	public int getIntrinsicWidth() {
		return drawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return drawable.getIntrinsicHeight();
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		drawable.setBounds(left, top, right, bottom);
	}

	@Override
	public void setBounds(Rect bounds) {
		drawable.setBounds(bounds);
	}
	
}
