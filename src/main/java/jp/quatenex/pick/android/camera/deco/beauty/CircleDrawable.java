/*
 * Draws a brush-size indicator: a white circle with a blurred outer shadow, plus an optional brush
 * image centred inside that can be rotated. setBrushDrawable picks filled discs when there is no
 * image or stroked rings when there is one, and it stores the alpha ranges. setRadiusAndStrength
 * then sets the radius and maps the strength onto those ranges. draw offsets everything by padding
 * so the shadow fits inside the intrinsic size. setBrushDrawable must run first; until it does,
 * the alpha ranges are all zero and strength yields alpha 0.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;

public class CircleDrawable extends Drawable {
	private Drawable brushDrawable;
	private final Paint circlePaint;
	private final Paint circleShadowPaint;
	private float radius;
	/**
	 * Room for half the ring stroke plus the shadow blur. With density 2, the stroke is 7 px and
	 * padding is 3.5 + 14 = 17.5 px.
	 */
	private final float padding;
	// 相対移動の場合にしか使わない角度
	private float degrees;

	private boolean isDirectional;
	private int minCircleAlpha;
	private int maxCircleAlpha;
	private int minBrushAlpha;
	private int maxBrushAlpha;

	public CircleDrawable(Context context) {
		float density = context.getResources().getDisplayMetrics().density;

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStrokeWidth(3.5f * density);
		circlePaint.setColor(0xffffffff);

		circleShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleShadowPaint.setStrokeWidth(circlePaint.getStrokeWidth());
		// Blur radius equals the stroke width, and OUTER keeps the shadow only outside the drawn
		// shape.
		circleShadowPaint.setMaskFilter(new BlurMaskFilter(circleShadowPaint.getStrokeWidth(), BlurMaskFilter.Blur.OUTER));
		circleShadowPaint.setColor(0x4c2b2b26);

		padding = circlePaint.getStrokeWidth() / 2 + circleShadowPaint.getStrokeWidth() * 2;
	}

	/**
	 * @param isDirectional
	 *            相対移動の場合true
	 */
	public void setBrushDrawable(Context context, int brushDrawableResId, boolean isDirectional, int minCircleAlpha, int maxCircleAlpha, int minBrushAlpha, int maxBrushAlpha) {
		// A resource id of 0 means no brush image, so the circle and its shadow are drawn filled
		// instead of as rings.
		if (brushDrawableResId == 0) {
			brushDrawable = null;
			circleShadowPaint.setStyle(Paint.Style.FILL);
			circlePaint.setStyle(Paint.Style.FILL);
		} else {
			brushDrawable = context.getResources().getDrawable(brushDrawableResId);
			circleShadowPaint.setStyle(Paint.Style.STROKE);
			circlePaint.setStyle(Paint.Style.STROKE);
		}

		this.isDirectional = isDirectional;
		this.minCircleAlpha = minCircleAlpha;
		this.maxCircleAlpha = maxCircleAlpha;
		this.minBrushAlpha = minBrushAlpha;
		this.maxBrushAlpha = maxBrushAlpha;
	}

	/**
	 * 半径と、強さに応じた透明度をセットする
	 */
	public void setRadiusAndStrength(float radius, float strength) {
		this.radius = radius;

		// Linear mapping. For example, min 50, max 200 and strength 0.5 give (int)(150 * 0.5) + 50
		// = 125; strengths outside 0..1 leave the range.
		int circleAlpha = (int) ((maxCircleAlpha - minCircleAlpha) * strength) + minCircleAlpha;
		circlePaint.setAlpha(circleAlpha);

		if (brushDrawable != null) {
			// Centres the image in the circle's local square from 0 to 2r. For example, radius 40
			// and a 30 px wide image give left 40 - 15 = 25 and right 55.
			int left = (int) (radius - brushDrawable.getIntrinsicWidth() / 2);
			int top = (int) (radius - brushDrawable.getIntrinsicHeight() / 2);
			brushDrawable.setBounds(left, top, left + brushDrawable.getIntrinsicWidth(), top + brushDrawable.getIntrinsicHeight());
			int alpha = (int) ((maxBrushAlpha - minBrushAlpha) * strength) + minBrushAlpha;
			brushDrawable.setAlpha(alpha);
		}
	}

	/**
	 * 相対移動の場合true
	 */
	public boolean isDirectional() {
		return isDirectional;
	}

	public void setAngle(float degrees) {
		this.degrees = degrees;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		canvas.save();
		// Shifting by padding places the circle centre at (radius, radius) while keeping the
		// stroke and shadow inside the bounds.
		canvas.translate(r.left + padding, r.top + padding);

		canvas.drawCircle(radius, radius, radius, circleShadowPaint);
		canvas.drawCircle(radius, radius, radius, circlePaint);

		// radiusの2倍がブラシ画像の幅より大きくなるまでブラシ画像は描画しない
		if (brushDrawable != null && brushDrawable.getIntrinsicWidth() + circlePaint.getStrokeWidth() < radius * 2) {
			// Rotation is about the circle centre; getAngle values come from setAngle.
			if (isDirectional) {
				canvas.rotate(degrees, radius, radius);
			}
			brushDrawable.draw(canvas);
		}
		// Undoes both the translate and any rotation so later drawing on the canvas is unaffected.
		canvas.restore();
	}

	/**
	 * Reports the circle paint's alpha, not the brush image's; the touch view uses it to colour
	 * its path.
	 */
	public int getBrushAlpha() {
		return circlePaint.getAlpha();
	}

	public int getBrushColor() {
		return circlePaint.getColor();
	}

	/**
	 * Only the circle paint changes; the next setRadiusAndStrength call overwrites this alpha.
	 */
	@Override
	public void setAlpha(int alpha) {
		circlePaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		circlePaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		// Full diameter plus padding on both sides, rounded up. For example, radius 40 and padding
		// 17.5 give ceil(115.0) = 115.
		return (int) FloatMath.ceil((radius + padding) * 2);
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) FloatMath.ceil((radius + padding) * 2);
	}
}
