/*
 * Records one finished paint stroke and redraws it on demand. The Builder checks and copies the
 * required type, paint and path, and can add deco and sub paints, a fill flag and restore data.
 * doCommand draws the base paint, then the deco and sub paints when the effect type asks for them,
 * then an optional fill. equalsProperties compares a stroke's settings against the stored restore
 * data.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.common.graphics.PointF;

public class PaintAddCommand implements BrushCommand {

	public final Path path;
	private Paint paint;
	public BrushEffectType type;
	public float strokeWidth;
	private final Paint decoPaint, subPaint;
	public final boolean enabledFillEffect;
	public final ArrayList<PointF> pathList;
	public final BrushEffectInfo brushEffectInfo;
	
	private PaintAddCommand(Builder builder) {
		type = builder.type;
		paint = builder.paint;
		path = builder.path;
		strokeWidth = builder.strokeWidth;
		decoPaint = builder.decoPaint;
		subPaint = builder.subPaint;
		enabledFillEffect = builder.enabledFillEffect;
		pathList = builder.pathList;
		brushEffectInfo = builder.brushEffectInfo;
	}
	
	public static class Builder {
		private BrushEffectType type = BrushEffectType.DEFAULT;
		private final Paint paint;
		private final Path path;
		private final float strokeWidth;
		private Paint decoPaint = null, subPaint = null;
		private boolean enabledFillEffect = false;
		private final ArrayList<PointF> pathList = new ArrayList<PointF>();
		private BrushEffectInfo brushEffectInfo;
		
		public Builder(BrushEffectType type, Paint paint, Path path, float strokeWidth) {
			// Type, paint and path are required; the paint and path are copied so the caller can
			// keep drawing with its own.
			AssertException.assertNotNull(type);
			AssertException.assertNotNull(paint);
			AssertException.assertNotNull(path);
			this.type = type;
			this.paint = new Paint(paint);
			this.path = new Path(path);
			this.strokeWidth = strokeWidth;
		}
		
		public Builder decoPaint(Paint decoPaint) {
			if (decoPaint != null) {
				this.decoPaint = new Paint(decoPaint);
				// Shader, mask filter and path effect are applied to the copy explicitly, keeping
				// the pattern and effects of the source paint.
				this.decoPaint.setShader(decoPaint.getShader());
				this.decoPaint.setMaskFilter(decoPaint.getMaskFilter());
				this.decoPaint.setPathEffect(decoPaint.getPathEffect());
			}
			return this;
		}
		
		public Builder subPaint(Paint subPaint) {
			if (subPaint != null) {
				this.subPaint = new Paint(subPaint);
				this.subPaint.setMaskFilter(subPaint.getMaskFilter());
			}
			return this;
		}
		
		public Builder setFillEffect(boolean enabledFillEffect) {
			this.enabledFillEffect = enabledFillEffect;
			return this;
		}
		
		public Builder setRestoreInfo(ArrayList<PointF> pathList, BrushEffectInfo brushEffectInfo) {
			this.pathList.addAll(pathList);
			this.brushEffectInfo = new BrushEffectInfo(brushEffectInfo);
			return this;
		}
		
		public PaintAddCommand build() {
			return new PaintAddCommand(this);
		}
	}
	
	@Override
	public void doCommand(Context context, Canvas canvas) {
		canvas.drawPath(path, paint);
		// When the type's useDecoPaint or useSubPaint flag is set, the matching paint must have
		// been given to the builder.
		if (type.useDecoPaint) {
			canvas.drawPath(path, decoPaint);
		}
		if (type.useSubPaint) {
			canvas.drawPath(path, subPaint);
		}
		if (enabledFillEffect) {
			setFillEffect(canvas);
		}
	}
	
	private void setFillEffect(Canvas canvas) {
		// Works on the base paint and then puts the saved copy back, so each replay starts from
		// the original paint.
		Paint originPaint = new Paint(paint);
		paint.setShadowLayer(0, 0, 0 , Color.TRANSPARENT);
		// The fill takes the deco colour for BORDER and INNER, the sub colour for IN_OUT and the
		// deco shader for bitmap pattern types; other types fill with the base paint as it is.
		if (type == BrushEffectType.BORDER || type == BrushEffectType.INNER) {
			paint.setColor(decoPaint.getColor());
		} else if (type == BrushEffectType.IN_OUT) {
			paint.setColor(subPaint.getColor());
		} else if (type.isBitmapPatternAndPaintType()) {
			paint.setShader(decoPaint.getShader());
		}
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.STROKE);
		// DASH draws its dashes again over the fill so they stay visible.
		if (type == BrushEffectType.DASH) {
			canvas.drawPath(path, decoPaint);
		}
		paint = originPaint;
	}
	
	public boolean equalsProperties(BrushEffectType type, float strokeWidth, boolean enabledFillEffect, BrushEffectInfo brushEffectInfo) {
		// A command built without setRestoreInfo never matches, since its info is null.
		return (this.type == type && this.strokeWidth == strokeWidth && this.enabledFillEffect == enabledFillEffect&&
				this.brushEffectInfo != null && this.brushEffectInfo.equals(brushEffectInfo));
	}
	
}
