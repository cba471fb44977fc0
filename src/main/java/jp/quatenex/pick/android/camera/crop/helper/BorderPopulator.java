/*
 * Turns a ShapeItem's path commands into pixel masks sized for a given bitmap. setBitmap must be
 * called first, because populatePath scales the shape to that bitmap. populate builds the combined
 * path, the per-subpath paths and the alpha mask. populateBorderBitmap then strokes the combined
 * path and keeps the stroke only where the mask has coverage. Blank bitmaps and the final path
 * shift come from the BitmapPopulatable, and release recycles the two masks.
 */
package jp.quatenex.pick.android.camera.crop.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.crop.resource.PathItem;
import jp.quatenex.pick.android.camera.crop.resource.ShapeItem;
import jp.quatenex.pick.android.common.helper.BitmapHelper;

public class BorderPopulator {

	static final int BORDER_ALPHA_OFFSET = 2;

	static final LogObject LOG = new LogObject("njapp");

	Path totalPath;

	Bitmap alphaBitmap;

	Bitmap borderBitmap;

	Bitmap bitmap;

	/**
	 * Holds one closed path per M…Z run, used for the fill mask. totalPath holds every command
	 * together, for bounds and for the border stroke.
	 */
	List<Path> seperatedPathList = new ArrayList<Path>();

	BitmapPopulatable bitmapPopulatable;

	private Context context;
	
	public BorderPopulator(BitmapPopulatable bitmapPopulatable, Context context) {
		this.bitmapPopulatable = bitmapPopulatable;
		this.context = context;
	}
	
	public void release() {
		BitmapHelper.releaseBitmapSafely(alphaBitmap);
		BitmapHelper.releaseBitmapSafely(borderBitmap);
	}

	public Bitmap getAlphaBitmap() {
		return BitmapHelper.getBitmapWithRecycledCheck(alphaBitmap);
	}

	public Bitmap getBorderBitmap() {
		return BitmapHelper.getBitmapWithRecycledCheck(borderBitmap);
	}

	public void populate(ShapeItem shapeItem) {
		populatePath(shapeItem);
		populateAlphaBitmap();
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	void populatePath(ShapeItem shapeItem) {
		AssertException.assertNotNull(shapeItem);
		Path tempTotalPath = new Path();
		seperatedPathList.clear();

		Path p = new Path();
		for (PathItem item : shapeItem.pathList) {
			// An M starts a new subpath, and that subpath is listed only when a Z closes it.
			// Commands after the last Z reach totalPath but not the mask.
			if (item.pathType.equals(PathItem.PathType.M)) {
				p = new Path();
			}
			item.pathType.buildPath(tempTotalPath, item.pointList);
			item.pathType.buildPath(p, item.pointList);

			if (item.pathType.equals(PathItem.PathType.Z)) {
				seperatedPathList.add(p);
			}
		}
		Matrix matrix = new Matrix();
		// Mirroring about x = 0 happens before bounds are computed, so the later centring works on
		// the flipped coordinates.
		if (shapeItem.flipFlag) {
			matrix.setScale(-1, 1);
			tempTotalPath.transform(matrix);
			for (Path path : seperatedPathList) {
				path.transform(matrix);
			}
		}

		Matrix scaleToBitmapMatrix = new Matrix();

		float sx = (float) bitmap.getWidth() / (float) shapeItem.width;
		float sy = (float) bitmap.getHeight() / (float) shapeItem.height;

		LOG.debug(String.format("(sx, sy) = (%.2f, %.2f) bitmap = (%d, %d)", sx, sy, bitmap.getWidth(), bitmap.getHeight()));

		RectF bounds = new RectF();
		tempTotalPath.computeBounds(bounds, false);

		LOG.debug(String.format("bounds (%.2f, %.2f, %.2f, %.2f)", bounds.left, bounds.top, bounds.right, bounds.bottom));

		Region region = new Region();
		region.setPath(tempTotalPath, new Region(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right),
				Math.round(bounds.bottom)));

		Rect rcBounds = region.getBounds();
		LOG.debug(String.format("bounds (%d, %d, %d, %d)", rcBounds.left, rcBounds.top, rcBounds.right, rcBounds.bottom));

		// Scales about the region centre, then moves that centre to the bitmap centre. For
		// example, a 100x100 shape centred at (50,50) on a 400x200 bitmap gets sx 4 and sy 2, is
		// shifted by (150,50) and lands centred at (200,100).
		scaleToBitmapMatrix.postScale(sx, sy, rcBounds.centerX(), rcBounds.centerY());
		scaleToBitmapMatrix.postTranslate(bitmap.getWidth() / 2 - rcBounds.centerX(), bitmap.getHeight() / 2
				- rcBounds.centerY());

		tempTotalPath.transform(scaleToBitmapMatrix);
		for (Path path : seperatedPathList) {
			path.transform(scaleToBitmapMatrix);
		}
		this.totalPath = tempTotalPath;
	}

	void populateAlphaBitmap() {
		BitmapHelper.releaseBitmapSafely(alphaBitmap);
		alphaBitmap = bitmapPopulatable.getNewBitmap();

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(context.getResources().getColor(R.color.border_bg_color));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(Integer.MAX_VALUE);

		Canvas canvas = new Canvas(alphaBitmap);

		// translatePath alters the stored subpaths in place, so running this again without a fresh
		// populatePath would shift them twice.
		for (Path path : seperatedPathList) {
			bitmapPopulatable.translatePath(path);
			canvas.drawPath(path, paint);
		}

		Bitmap bgBitmap = bitmapPopulatable.getNewBitmap();
		Canvas canvasCombined = new Canvas(bgBitmap);
		canvasCombined.drawColor(context.getResources().getColor(R.color.border_bg_color));

		Paint pnt = new Paint();
		// Zero RGB and inverted alpha, drawn with DST_IN, clear the background wherever the shapes
		// were painted. This leaves a mask coloured outside the shapes.
		pnt.setColorFilter(new ColorMatrixColorFilter(new float[] { 
				0, 0, 0, 0, 0, 
				0, 0, 0, 0, 0, 
				0, 0, 0, 0, 0, 
				0, 0, 0, -1, 255 }));
		pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvasCombined.drawBitmap(alphaBitmap, 0, 0, pnt);

		BitmapHelper.releaseBitmapSafely(alphaBitmap);
		alphaBitmap = bgBitmap;
	}

	public void populateBorderBitmap(Paint paintForBG, int inBorderWidth) {
		BitmapHelper.releaseBitmapSafely(borderBitmap);
		if (paintForBG == null || totalPath == null || getAlphaBitmap() == null) {
			borderBitmap = null;
			return;
		}

		// The path is copied so the shift applies to this stroke only and totalPath stays
		// unshifted for later calls.
		Path p = new Path(totalPath);
		bitmapPopulatable.translatePath(p);
		
		borderBitmap = bitmapPopulatable.getNewBitmap();

		// The caller's Paint is modified in place.
		Paint paint = paintForBG;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeMiter(6);
		// The width is doubled because a stroke straddles the path. The masking below drops the
		// half inside the shapes, leaving about inBorderWidth outside.
		paint.setStrokeWidth(inBorderWidth * 2);

		Canvas canvas = new Canvas(borderBitmap);
		canvas.drawPath(p, paint);

		Paint pnt = new Paint();
		pnt.setColorFilter(new ColorMatrixColorFilter(new float[] { 
				0, 0, 0, 0, 0, 
				0, 0, 0, 0, 0, 
				0, 0, 0, 0, 0, 
				0, 0, 0, 1, 0 }));
		pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// The mask is shrunk by 2 pixels a side and drawn 2 pixels in. The identity alpha row
		// keeps the stroke only where that mask has alpha.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(alphaBitmap, alphaBitmap.getWidth() - BORDER_ALPHA_OFFSET * 2, alphaBitmap.getHeight() - BORDER_ALPHA_OFFSET * 2, true);

		canvas.drawBitmap(scaledBitmap, BORDER_ALPHA_OFFSET, BORDER_ALPHA_OFFSET, pnt);
		scaledBitmap.recycle();
	}
}
