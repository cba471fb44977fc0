/*
 * Applies pixel filters to ARGB_8888 bitmaps and chains them into complete edits. Every filter
 * pass goes through runFilterEx, which copies the source pixels into two int arrays, lets a
 * SafeFilterRunnable from the chosen FilterLibType write the output array, and wraps that array in
 * a new Bitmap. doFilterWithHolder picks a path from a FilterTypeHolder: either a normal filter
 * blended by opacity, or auto level/white-balance passes; each path may then add a
 * brightness/contrast/saturation pass. Intermediates these methods create are recycled, but a path
 * with nothing to change returns its input as is, so callers compare identity before recycling.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.nhn.android.common.image.filter.SafeFilterRunnable;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.pick.android.camera.deco.util.ImageBlendHelper;

public class HandyFilterImpl implements HandyFilter {

	/**
	 * Blends a filtered bitmap back over its source when a holder's opacity is below 255.
	 */
	private ImageBlendHelper imageBlendHelper = new ImageBlendHelper();

    /**
     * Reads the whole bitmap into a new row-major array of width*height packed pixels, with
     * scanline stride equal to the width.
     */
    private static int[] getData(Bitmap src) {
        int[] data = new int[src.getWidth() * src.getHeight()];
        src.getPixels(data, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        return data;
    }

	/**
	 * Filters with the holder's current random parameters rather than the defaults that doFilter
	 * uses.
	 */
	public Bitmap doFilterWithParam(Bitmap bitmap, FilterTypeHolder filterTypeHolder) {

		final HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);
		try {
			if (ImageLogger.canDebug()) {
				ImageLogger.debug("doFilterWithParam BEGIN " + FilterHelper.getURIFromResource(bitmap, filterTypeHolder.filterType));
			}

			int typeId = filterTypeHolder.filterType.typeId;
			FilterLibType filterLibType = filterTypeHolder.filterType.filterLibType;

			return runFilterEx(
					bitmap
					, typeId
					, new FilterParamBuilder(typeId, filterTypeHolder.getCurRandomParam()).build()
					, filterLibType);

		} finally {
			// Sits in finally so the elapsed time is logged even when the filter throws.
			if (ImageLogger.canInfo()) {
				profiler.tockWithInfo("doFilterWithParam END " + FilterHelper.getURIFromResource(bitmap, filterTypeHolder.filterType));
			}
		}
	}

	/**
	 * Same pass as doFilterWithParam, but FilterParamBuilder receives only the type id.
	 */
	public Bitmap doFilter(Bitmap bitmap, FilterType filterType) {
		final HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);
		try {
			return runFilterEx(
					bitmap
					, filterType.typeId
					, new FilterParamBuilder(filterType.typeId).build()
					, filterType.filterLibType);

		} finally {
			if (ImageLogger.canInfo()) {
				profiler.tockWithInfo("doFilter " + filterType);
			}
		}
	}

	/**
	 * Shortcut for internal fixed-id passes: default parameters and always the DEFAULT_FILTER
	 * library.
	 */
	private Bitmap runFilter(Bitmap bitmap, int id) {
		return runFilterEx(
				bitmap
				, id
				, new FilterParamBuilder(id).build()
				, FilterLibType.DEFAULT_FILTER);
	}

	/**
	 * Returns a new bitmap the size and config of srcBitmap, or null if reading the pixels throws;
	 * srcBitmap itself is never modified or recycled.
	 */
	Bitmap runFilterEx(Bitmap srcBitmap , int id , int[] param, FilterLibType filterLibType) {
        AssertException.assertNotNull(srcBitmap);
        // The int[] pixel arrays and the Bitmap rebuilt from them rely on the 32-bit ARGB layout,
        // so other configs are rejected here.
        AssertException.assertTrue(srcBitmap.getConfig() == Bitmap.Config.ARGB_8888);

        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        int stride = srcBitmap.getRowBytes();

        int[] destImageData;
        try {
            // destImageData starts as a copy of the source, so any pixel the library leaves
            // unwritten keeps its source value.
            destImageData = getData(srcBitmap);
        } catch (Exception e) {
            ImageLogger.error("Error in Filter : " + e);
            return null;
        }

        int[] srcImageData;
        try {
            // A second, separate copy gives the library a source array apart from the one it
            // writes into.
            srcImageData = getData(srcBitmap);
        } catch (Exception e) {
            ImageLogger.error("Error in Filter : " + e);
            return null;
        }

        SafeFilterRunnable lib = filterLibType.getNewFilter();
        // param must hold at least three entries, or the indexing below throws; the same row-byte
        // count is passed as both source and destination stride.
        int filterError = lib.filterSafely(
                id
                , srcImageData
                , destImageData
                , width
                , height
                , stride
                , stride
                , param[0]
                , param[1]
                , param[2]);
        // A nonzero code is only logged; the bitmap below is still built from whatever
        // destImageData holds.
        if (filterError != 0) {
            ImageLogger.error("Error in Filter : " + filterError);
        }

        return Bitmap.createBitmap(destImageData, srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());
	}

	/**
	 * Passes brightness, contrast and saturation straight through as the three filter parameters
	 * under id 27.
	 */
	public Bitmap adjustBCS(Bitmap bitmap, int brightness, int contrast, int saturation) {
		final HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);

		try {

            int[] param = new int[]{brightness, contrast, saturation};
            return runFilterEx(bitmap, 27, param, FilterLibType.DEFAULT_FILTER);

		} finally {
			if (ImageLogger.canInfo()) {
				profiler.tockWithInfo(String.format(
						"adjustBCS (%d, %d, %d)"
						, brightness, contrast, saturation
						));
			}
		}
	}

	/**
	 * Same as adjustBCS but under id 46, with hue in the second parameter slot.
	 */
	Bitmap adjustBHS(Bitmap bitmap, int brightness, int hue, int saturation) {
        int[] param = new int[]{brightness, hue, saturation};
        return runFilterEx(bitmap, 46, param, FilterLibType.DEFAULT_FILTER);
	}

    /**
     * adjustBHS returns a fresh bitmap, so adjustTransparency may recycle it without touching the
     * caller's bitmap.
     */
    public Bitmap adjustBHST(Bitmap bitmap, int brightness, int hue, int saturation, int transparency) {

        final HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);
        try {

            final Bitmap adjusted = adjustBHS(bitmap, brightness, hue, saturation);
            return adjustTransparency(adjusted, transparency);

        } finally {
            if (ImageLogger.canInfo()) {
                profiler.tockWithInfo(String.format(
                        "adjustBHST (%d, %d, %d, %d)"
                        , brightness, hue, saturation, transparency
                        ));
            }
        }
    }

	/**
	 * With both flags set, the id 28 pass feeds the id 29 pass and its intermediate is recycled;
	 * with neither set, the input itself is returned.
	 */
	public Bitmap doAutoFilter(Bitmap bitmap, final boolean autoLevel, boolean autoWB) {

		final HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);

		try {
			Bitmap image1ch;

			if (autoLevel && autoWB) {

				image1ch = runFilter(bitmap, 28);
				Bitmap result = runFilter(image1ch, 29);
				image1ch.recycle();

				return result;

			} else if (autoLevel) {

				return runFilter(bitmap, 28);

			} else if (autoWB) {

				return runFilter(bitmap, 29);

			} else {
				return bitmap;
			}

		} finally {

			if (ImageLogger.canInfo()) {
				profiler.tockWithInfo("doAutoFilter " + FilterHelper.getURI(autoLevel, autoWB));
			}
		}
	}

	/**
	 * Holders that report isOriginal take the auto/BCS path; every other holder gets its filter
	 * applied first.
	 */
	public Bitmap doFilterWithHolder(Bitmap bitmap, FilterTypeHolder filterTypeHolder) {

		return filterTypeHolder.isOriginal()
				? doOriginalFilter(bitmap, filterTypeHolder)
				: doNormalFilter(bitmap, filterTypeHolder);

	}

	private Bitmap doNormalFilter(Bitmap bitmap, FilterTypeHolder filterTypeHolder) {

		final int opacity = filterTypeHolder.opacity;

		final Bitmap filtered = doFilterWithParam(bitmap, filterTypeHolder);

		final Bitmap result;
		// Opacity 255 means fully filtered, so the blend is skipped; for any other value the
		// blended copy replaces the filtered one, which is then recycled.
		if (opacity == 255) {
			result = filtered;

		} else {
			result = imageBlendHelper.blendBitmap(bitmap, filtered, opacity);
			filtered.recycle();
		}

		if (filterTypeHolder.isBCSChanged()) {

			final Bitmap bcsFiltered = adjustBCS(
					result
					, filterTypeHolder.brightness
					, filterTypeHolder.contrast
					, filterTypeHolder.saturation
					);

			// result is always a bitmap this method created, never the input, so it can be
			// recycled once the BCS pass has its own copy.
			result.recycle();
			return bcsFiltered;

		} else {
			return result;
		}
	}

	/**
	 * previous starts as the input and only becomes a new bitmap if the auto pass runs and creates
	 * one.
	 */
	private Bitmap doOriginalFilter(Bitmap bitmap, FilterTypeHolder filterTypeHolder) {
		Bitmap previous = bitmap;

		if (filterTypeHolder.isAutoChanged()) {

			previous = doAutoFilter(previous, filterTypeHolder.autoLevel, filterTypeHolder.autoWB);

		}

		if (filterTypeHolder.isBCSChanged()) {

			final Bitmap bcsFiltered = adjustBCS(
					previous
					, filterTypeHolder.brightness
					, filterTypeHolder.contrast
					, filterTypeHolder.saturation
					);

			// doAutoFilter may hand back the caller's bitmap, and that must not be recycled here.
			if (previous != bitmap) {
				previous.recycle();
			}
			return bcsFiltered;

		} else {
			return previous;
		}
	}

	/**
	 * Draws into a new blank ARGB_8888 bitmap of the same size; the input is left as is.
	 */
	public Bitmap doHorizontalFlip(Bitmap bitmap) {
		final Bitmap result = Bitmap.createBitmap(
				bitmap.getWidth()
				, bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(result);

		final Matrix matrix = new Matrix();
		// Mirrors x around the centre column: for width 100 the pivot is 50, so x maps to 100 - x
		// and column 0 lands at the right edge.
		matrix.preScale(
				-1, 1
				, bitmap.getWidth() / 2
				, bitmap.getHeight() / 2);

		canvas.drawBitmap(
				bitmap
				, matrix
				, null
				);
		return result;
	}

    /**
     * Any value other than 255 draws the bitmap with that alpha onto a new transparent bitmap and
     * recycles the input, so ownership of the input passes to this method.
     */
    private Bitmap adjustTransparency(Bitmap bitmap, int transparency) {
        if (transparency != 255) {
            Bitmap result = Bitmap.createBitmap(
                    bitmap.getWidth()
                    , bitmap.getHeight()
                    , bitmap.getConfig()
                    );

            final Canvas canvas = new Canvas(result);
            final Paint  paint  = new Paint();
            paint.setAlpha(transparency);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bitmap.recycle();
            return result;

        } else {
            return bitmap;
        }
    }
}
