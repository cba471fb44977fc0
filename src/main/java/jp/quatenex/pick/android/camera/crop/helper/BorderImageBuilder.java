/*
 * Cuts a bitmap into a shape, adds an optional stroked border around it and saves the result to a
 * file, running the work through a progress task. The constructor hands the source bitmap to a
 * BorderPopulator. run then has the populator build the shape mask and border,
 * populateComposedBitmap layers source, mask and border, and the trimmed result is saved to
 * outputUri. After that postAction runs on success, or an error toast is shown. As the
 * BitmapPopulatable, this class sizes every working bitmap with room for the border and shifts
 * shape paths by the same margin.
 */
package jp.quatenex.pick.android.camera.crop.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageDownloaderHelper;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.attribute.BitmapReplacable;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.common.model.PatternStyle;
import jp.quatenex.pick.android.camera.crop.resource.ShapeItem;
import jp.quatenex.pick.android.common.exception.OutOfMemoryException;
import jp.quatenex.pick.android.common.helper.BitmapHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;

public class BorderImageBuilder implements Runnable, BitmapReplacable, BitmapPopulatable {

	static final String SHAPE_NAME_WITH_BROAD_OUTLINE = "camera_crop_shape14_01";

	static final LogObject LOG = new LogObject("njapp");

	private BorderPopulator populator;

	private ShapeItem shapeItem;

	private Uri outputUri;

	private Context context;

	private Bitmap composedBitmap;

	private Bitmap srcBitmap;

	private int borderWidth;

	private PatternStyle borderStyle;

	private Runnable postAction;
	
	public BorderImageBuilder(Context context, Bitmap srcBitmap, ShapeItem shapeItem, PatternStyle borderStyle,
			int borderWidth, float displayScale, Uri outputUri, Runnable postAction) {
		this.context = context;
		this.shapeItem = shapeItem;
		this.outputUri = outputUri;
		this.srcBitmap = srcBitmap;
		this.borderStyle = borderStyle;
		// The width is converted by displayScale: 12 with a scale of 1.5 gives 8. A style with no
		// paint forces the width to 0, so no border margin is reserved.
		this.borderWidth = (int)(borderWidth / displayScale);
		if (borderStyle.getPaint(1, this) == null) {
			this.borderWidth = 0;
		}

		this.postAction = postAction;
		
		this.populator = new BorderPopulator(this, context);
		populator.setBitmap(srcBitmap);
		
		LOG.debug(String.format("BorderImageBuilder (%s, %d)", ImageUtils.getBitmapToString(srcBitmap), borderWidth));
	}

	@Override
	public void run() {
		
		final SimpleProgressAsyncTask util = new SimpleProgressAsyncTask(
				context,
				new HandyAsyncCommandEx() {

					@Override
					public void onResult(boolean res, Exception e) {
						if (false == res) {
							showError(e);
						} else {
							postAction.run();
						}
					}

					@Override
					public boolean executeExceptionSafely() throws Exception {
						HandyProfiler profiler = new HandyProfiler(LOG);

						// Order matters here: the populator's mask and border must exist before
						// composing, and are released only after populateComposedBitmap has drawn
						// them.
						populator.populate(shapeItem);

						populator.populateBorderBitmap(borderStyle.getPaint(1, BorderImageBuilder.this), borderWidth);

						populateComposedBitmap();

						populator.release();

						composedBitmap = ImageUtils.trimBitmap(composedBitmap);

						try {
							// The composed bitmap is freed in the finally block whether saving
							// succeeds or throws.
							return BitmapLoader.saveBitmap(composedBitmap, outputUri.getPath());
						} finally {
							BitmapHelper.releaseBitmapSafely(composedBitmap);
							profiler.tockWithDebug("BorderImageBuilder.run");
						}
					}

				});
		util.execute();
	}

	protected void showError(Exception e) {
		int messageId;
		if (e instanceof OutOfMemoryException) {
			messageId = R.string.exception_out_of_memory;
		} else if (ImageDownloaderHelper.isNoSapceException(e)) {
			messageId = R.string.failed_to_save_photo_since_lack_of_storage;
		} else {
			messageId = R.string.failed_to_save_photo_for_editing;
		}
		CustomToastHelper.show(messageId);
	}

	/**
	 * Centres bitmap inside targetBitmp. The halves are integer divisions, so an odd difference of
	 * 51 gives 25.
	 */
	PointF getOffset(Bitmap targetBitmp, Bitmap bitmap) {
		float x = (targetBitmp.getWidth() - bitmap.getWidth()) / 2;
		float y = (targetBitmp.getHeight() - bitmap.getHeight()) / 2;
		return new PointF(x, y);
	}
	
	private void populateComposedBitmap() {
		composedBitmap = getNewBitmap();

		Canvas canvas = new Canvas(composedBitmap);
		canvas.drawColor(Color.TRANSPARENT);

		Paint paint = new Paint();
		// This colour matrix zeroes RGB and sets alpha to 255 minus the source alpha. With DST_IN,
		// the source drawn so far survives only where the mask bitmap is clear, which is inside
		// the shapes.
		paint.setColorFilter(new ColorMatrixColorFilter(new float[] { 
				0, 0, 0, 0, 0, 
				0, 0, 0, 0, 0, 
				0, 0, 0, 0, 0, 
				0, 0, 0, -1, 255 }));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		PointF offset = getOffset(composedBitmap, srcBitmap);
		canvas.drawBitmap(srcBitmap, 
				offset.x, 
				offset.y, 
				null);

		canvas.drawBitmap(populator.getAlphaBitmap(), 0, 0, paint);

		if (populator.getBorderBitmap() != null) {
			canvas.drawBitmap(populator.getBorderBitmap(), 0, 0, null);
		}
	}

	/**
	 * Extra pixels added to each dimension of every working bitmap: a borderWidth of 10 gives 50,
	 * or 75 for the broad-outline shape.
	 */
	int getMaxBorderWidth() {
		if (SHAPE_NAME_WITH_BROAD_OUTLINE.equals(shapeItem.name)) {
			return (int)(borderWidth * 7.5f);
		} else {
			return borderWidth * 5;
		}
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void replace(Bitmap bitmap) {
	}

	@Override
	public Bitmap getNewBitmap() {
		return Bitmap.createBitmap(srcBitmap.getWidth() + getMaxBorderWidth(), srcBitmap.getHeight() + getMaxBorderWidth(),
				Bitmap.Config.ARGB_8888);
	}

	@Override
	public void translatePath(Path p) {
		Matrix matrix = new Matrix();
		// Shifts paths by half the margin so they sit centred. This matches the offset at which
		// populateComposedBitmap draws the source, since both halve the same value with integer
		// division.
		matrix.postTranslate(getMaxBorderWidth() / 2,
				getMaxBorderWidth() / 2);
		p.transform(matrix);
	}
}
