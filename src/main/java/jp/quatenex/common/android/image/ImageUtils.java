/*
 * Bitmap helpers for converting to 32-bit ARGB, building alpha masks from grayscale or alpha
 * channels, scaling in steps, trimming transparent borders and rotating. Most methods return a new
 * bitmap and recycle some inputs, either when a flag asks for it or unconditionally as in
 * getBitmapFrom2Bitmap, so callers must not touch a recycled argument afterwards. The file-path
 * scaleGracefully decodes at a coarse sample size and hands off to the float overload, which calls
 * scaleBitmap repeatedly. trimBitmap runs the four edge scanners in a fixed order, each narrowing
 * the box the next one searches.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import jp.quatenex.android.common.exception.AssertException;

public class ImageUtils {
    
    /**
     * Largest single shrink step scaleGracefully allows; smaller rates are reached by repeated
     * halving.
     */
    static final float SCALE_THRESHOLD = 0.5f;

    /**
     * A null config is accepted as ARGB_8888 as well.
     */
    static boolean isARGB8888(Bitmap.Config config) {
        return (config == null || Bitmap.Config.ARGB_8888 == config);
    }

    /**
     * Redraws any non-ARGB_8888 bitmap, including one whose config is null, onto a fresh ARGB_8888
     * canvas of the same size; an ARGB_8888 input comes back as the same object and is never
     * recycled.
     */
    public static Bitmap get32bitBitmap(Bitmap source, boolean isSourceRecycle) {
        AssertException.assertNotNull(source);
        if (Bitmap.Config.ARGB_8888.equals(source.getConfig()) == false) {
            Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(source, 0, 0, null);
            if (isSourceRecycle) {
                source.recycle();
            }
            source = bitmap;
        }
        return source;
    }
    
    /**
     * The source is recycled whenever a conversion happens.
     */
    public static Bitmap get32bitBitmap(Bitmap source) {
        return get32bitBitmap(source, true);
    }
    
    /**
     * Returns the same wrapper when no conversion was needed; otherwise the old wrapper is
     * force-released and a new one wraps the converted bitmap under the same uri. A null wrapper
     * or a null inner bitmap gives null.
     */
    public static SafeBitmap get32bitSafeBitmap(SafeBitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        
        Bitmap bitmapObj = bitmap.getBitmap();
        if (bitmapObj == null) {
            return null;
        }
        
        Bitmap resultBitmapObj = get32bitBitmap(bitmapObj);
        if (resultBitmapObj != bitmapObj) {
            bitmap.forceToRelease();
            bitmap = new SafeBitmap(resultBitmapObj, bitmap.uri);
        }
        
        return bitmap;
    }
    
    /**
     * Turns the alpha channel into an opaque gray image: the color matrix copies source alpha into
     * red, green and blue and sets output alpha to a constant 255, so a pixel with alpha 128
     * becomes opaque gray 128. Other configs are logged and yield null.
     */
    public static Bitmap getGrayBitmapFromAlpha(Bitmap alphaBitmap) {
        AssertException.assertNotNull(alphaBitmap);
        Bitmap grayBitmap = null;
        if (alphaBitmap.getConfig() == null || alphaBitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            grayBitmap = Bitmap.createBitmap(alphaBitmap.getWidth(), alphaBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(new float[] { 
                    0, 0, 0, 1, 0, 
                    0, 0, 0, 1, 0, 
                    0, 0, 0, 1, 0, 
                    0, 0, 0, 0, 255,
            }));
            Canvas canvas = new Canvas(grayBitmap);
            
            // DENSITY_NONE stops the canvas from rescaling the drawn bitmap, so pixels map one to
            // one.
            canvas.setDensity(Bitmap.DENSITY_NONE);
            canvas.drawBitmap(alphaBitmap, 0, 0, paint);
        } else {
            ImageLogger.warn("invalid format : " + alphaBitmap.getConfig());
        }
        return grayBitmap;
    }

    /**
     * Keeps red, green and blue unchanged and forces alpha to 255, dropping transparency; configs
     * other than ARGB_8888 or null are logged and yield null.
     */
    public static Bitmap getColorImageBitmapFromPNGImage(Bitmap alphaBitmap) {
        AssertException.assertNotNull(alphaBitmap);
        Bitmap grayBitmap = null;
        if (alphaBitmap.getConfig() == null || alphaBitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            grayBitmap = Bitmap.createBitmap(alphaBitmap.getWidth(), alphaBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(new float[] { 
                    1, 0, 0, 0, 0, 
                    0, 1, 0, 0, 0, 
                    0, 0, 1, 0, 0, 
                    0, 0, 0, 0, 255,
            }));
            Canvas canvas = new Canvas(grayBitmap);
            
            canvas.setDensity(Bitmap.DENSITY_NONE);
            canvas.drawBitmap(alphaBitmap, 0, 0, paint);
        } else {
            ImageLogger.warn("invalid format : " + alphaBitmap.getConfig());
        }
        return grayBitmap;
    }
    
    /**
     * Copies the image, then draws the mask with DST_IN; the matrix zeroes color and passes only
     * alpha, so each result pixel keeps the image color with its alpha multiplied by the mask
     * alpha, e.g. an opaque pixel under a half-transparent mask ends near 128. Neither input is
     * recycled.
     */
    public static Bitmap getBitmapFromImageAndAlpha(Bitmap imageBitmap, Bitmap alphaBitmap) {
        
        StopWatch sw = new StopWatch();
        Bitmap bitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(imageBitmap, 0, 0, null);
        
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(new float[] { 
                0, 0, 0, 0, 0, 
                0, 0, 0, 0, 0, 
                0, 0, 0, 0, 0, 
                0, 0, 0, 1, 0,
        }));
        
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(alphaBitmap, 0, 0, paint);
        if (ImageLogger.canInfo()) {
            ImageLogger.info("getBitmapFromImageAndAlpha " + sw.stop().getElapsedTimeMillis());
        }
        return bitmap;
    }

    public static Bitmap getBitmapFrom2Bitmap(Bitmap imageBitmap, Bitmap grayBitmap) {
        AssertException.assertNotNull(imageBitmap);
        AssertException.assertNotNull(grayBitmap);
        Bitmap bitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(imageBitmap, 0, 0, null);
        
        
        // The image is already drawn onto the copy, so it can be recycled here; callers must not
        // use either argument after this method returns.
        imageBitmap.recycle();
        
        // the red channel of the gray bitmap becomes the alpha mask
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(new float[] { 
                0, 0, 0, 0, 0, 
                0, 0, 0, 0, 0, 
                0, 0, 0, 0, 0, 
                1, 0, 0, 0, 0,
        }));
        
        // DST_IN keeps the copied image only where the filtered mask has alpha, scaled by that
        // alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(grayBitmap, 0, 0, paint);
        
        grayBitmap.recycle();
        return bitmap;
    }

    
    /**
     * Size text used in log messages.
     */
    public static String getBitmapToString(Bitmap b) {
    	if (b == null)
    		return "null bitmap";
    	return b.getWidth() + "x" + b.getHeight();
    }

	/**
	 * Rates below 0.5 are reached by halving repeatedly and then applying the leftover factor,
	 * e.g. 0.1 runs three halvings (the remainder goes 0.2, 0.4, 0.8) and finishes with 0.8, since
	 * 0.125 x 0.8 = 0.1. Each intermediate bitmap is recycled as soon as the next step exists.
	 */
	public static Bitmap scaleGracefully(Bitmap inputBitmap, float scaleRate, boolean recycleInputBitmapFlag) {
		
		if (ImageLogger.canDebug()) {
			ImageLogger.debug(String.format("scaleGracefully (%s, %f, %s)", getBitmapToString(inputBitmap), scaleRate, recycleInputBitmapFlag));
		}
		
		
		if (scaleRate == 1.0f)
		{
			// the input itself is returned, so it is never recycled here
			return inputBitmap;
		}
		else if (scaleRate < SCALE_THRESHOLD)
		{
			float newScale;
			Bitmap tempInputBitmap = inputBitmap;
			Bitmap tempOutputBitmap;
			
			newScale = scaleRate;
			while (newScale < SCALE_THRESHOLD)
			{
				tempOutputBitmap = scaleBitmap(tempInputBitmap, SCALE_THRESHOLD);
				if (tempInputBitmap != inputBitmap) // 입력 받았던 비트맵이 아닌 애들만 recycle 한다.
				{
					tempInputBitmap.recycle();
				}
				tempInputBitmap = tempOutputBitmap;
				
				// Dividing by the threshold tracks the factor still left after this halving.
				newScale /= SCALE_THRESHOLD;
			}
			
			// for residual
			tempOutputBitmap = scaleBitmap(tempInputBitmap, newScale);
			if (tempInputBitmap != inputBitmap)
			{
				tempInputBitmap.recycle();
			}
			// Recycling only a distinct result keeps the returned bitmap usable if the scaler
			// handed back the input itself.
			if (recycleInputBitmapFlag && inputBitmap != tempOutputBitmap) {
				inputBitmap.recycle();
			}


			return tempOutputBitmap;
		}
		else
		{
			float newScale = scaleRate;
			Bitmap tempOutputBitmap = scaleBitmap(inputBitmap, newScale);
			if (recycleInputBitmapFlag && inputBitmap != tempOutputBitmap) {
				inputBitmap.recycle();
			}
			
			return tempOutputBitmap;
		}
	}

	public static Bitmap scaleGracefully(Bitmap inputBitmap, int targetLength, boolean recycleInputBitmapFlag) {
		// The rate maps the longer side to targetLength, e.g. 200 / 800 = 0.25.
		float scaleRate = (float) targetLength / Math.max(inputBitmap.getWidth(), inputBitmap.getHeight());
		return scaleGracefully(inputBitmap, scaleRate, false);
	}
	
	/**
	 * Decodes at a coarse integer sample size and finishes with scaleGracefully so the chosen
	 * side, shortest or longest, ends at targetLength without upscaling. Returns null when the
	 * file cannot be decoded.
	 */
	public static Bitmap scaleGracefully(String filePath, int targetLength, boolean isShortest)
	{

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions into opts and allocates no pixels.
		opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        
        if (ImageLogger.canDebug()) {
        	ImageLogger.debug(String.format("step1@scaleGracefully  (%s, %d, %s)  = (%d, %d)", filePath, targetLength, isShortest, opts.outWidth, opts.outHeight));
        }
        // The sample size below is an integer division, so targetLength must be above zero; e.g. a
        // shortest side of 2400 and a target of 1000 give a sample size of 2.
        int length;
        if (isShortest) 
        {
        	length = Math.min(opts.outHeight, opts.outWidth);
        }
        else
        {
        	length = Math.max(opts.outHeight, opts.outWidth);
        }

        // the decoder treats a sample size below 1 as 1
        opts.inSampleSize = length / targetLength;
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);

        if (bitmap != null)
        {
        	if (ImageLogger.canDebug()) {
            	ImageLogger.debug("step2@scaleGracefully bitmap " + ImageUtils.getBitmapToString(bitmap));
            }
        	// Continuing the example, a 1200-pixel shortest side gives 1000 / 1200, about 0.83; a
        	// decoded side already under the target gives a rate above 1, clamped to 1 so the
        	// bitmap is returned as is.
        	float newScale = targetLength / (float) (isShortest ? Math.min(bitmap.getWidth(), bitmap.getHeight()) : Math.max(bitmap.getWidth(), bitmap.getHeight()));
        	newScale = Math.min(1.0f, newScale);
        	// The decoded bitmap belongs to this method alone, so it may be recycled.
        	return scaleGracefully(bitmap, newScale, true);
        }
        
        return null;
	}
	
	public static Bitmap scaleGracefully(String filePath, int targetLength)
	{
		return scaleGracefully(filePath, targetLength, true);
	}

	/**
	 * Filtered scaling with each side rounded, e.g. 3 px at 0.1 rounds to 0 and is raised to 1.
	 */
	static Bitmap scaleBitmap(Bitmap inputBitmap, float scaleRate)
	{
		// rate보정(최소 1pixel이라도 유지해야 한다)
		int width = Math.max(Math.round(inputBitmap.getWidth() * scaleRate), 1);
		int height = Math.max(Math.round(inputBitmap.getHeight() * scaleRate), 1);
		return Bitmap.createScaledBitmap(inputBitmap, width, height, true);
	}

	/**
	 * Leftmost column in [xBegin, xEnd) holding a pixel with nonzero alpha in rows yBegin..yEnd
	 * inclusive; pixels are row-major with stride width. Returns xEnd if none is found.
	 */
	static int getXBegin(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width)
	{
		for (int x = xBegin; x < xEnd; x++)
		{
			for (int y = yBegin; y <= yEnd; y++)
			{
				if (Color.alpha(pixels[width * y + x]) != 0)
				{
					return x;
				}
			}
		}		
		return xEnd;
	}
	
	/**
	 * Mirror of getXBegin, scanning right to left over (xBegin, xEnd]; returns xBegin when nothing
	 * is found.
	 */
	static int getXEnd(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width)
	{
		for (int x = xEnd; x > xBegin; x--)
		{
			for (int y = yBegin; y <= yEnd; y++)
			{
				if (Color.alpha(pixels[width * y + x]) != 0)
				{
					return x;
				}
			}
		}		
		return xBegin;
	}
	
	/**
	 * Same scan by rows: the topmost row in [yBegin, yEnd) with a visible pixel between xBegin and
	 * xEnd inclusive, else yEnd.
	 */
	static int getYBegin(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width)
	{
		for (int y = yBegin; y < yEnd; y++)
		{
			for (int x = xBegin; x <= xEnd; x++)
			{
				if (Color.alpha(pixels[width * y + x]) != 0)
				{
					return y;
				}
			}
		}		
		return yEnd;
	}

	/**
	 * Bottom-up counterpart; returns yBegin when no row in (yBegin, yEnd] has a visible pixel.
	 */
	static int getYEnd(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width)
	{
		for (int y = yEnd; y > yBegin; y--)
		{
			for (int x = xBegin; x <= xEnd; x++)
			{
				if (Color.alpha(pixels[width * y + x]) != 0)
				{
					return y;
				}
			}
		}		
		return yBegin;
	}
	
	/**
	 * Crops to the smallest box holding every pixel with nonzero alpha; a fully transparent bitmap
	 * collapses to 1x1 at its bottom-right corner, because each scan falls back to its far bound.
	 */
	public static Bitmap trimBitmap(Bitmap inputBitmap) 
	{
		HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);
		int xBegin = 0;
		int xEnd = inputBitmap.getWidth() - 1;
		int yBegin = 0;
		int yEnd = inputBitmap.getHeight() - 1;
		
		int w = inputBitmap.getWidth();

		int[] pixels = new int[inputBitmap.getWidth() * inputBitmap.getHeight()];
		inputBitmap.getPixels(pixels, 0, w, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
		// The x bounds come first and the y scans then search only inside them, which cuts the
		// work.
		xBegin = getXBegin(pixels, xBegin, xEnd, yBegin, yEnd, w);
		xEnd = getXEnd(pixels, xBegin, xEnd, yBegin, yEnd, w);
		yBegin = getYBegin(pixels, xBegin, xEnd, yBegin, yEnd, w);
		yEnd = getYEnd(pixels, xBegin, xEnd, yBegin, yEnd, w);
		int width = xEnd - xBegin + 1;
		int height = yEnd - yBegin + 1;


		Bitmap resultBitmap = Bitmap.createBitmap(inputBitmap, xBegin, yBegin, width, height);
		
		if (ImageLogger.canDebug()) {
			ImageLogger.debug("bitmap size : " + inputBitmap.getWidth() + "x" + inputBitmap.getHeight());
			ImageLogger.debug(String.format(
					"(xBegin, yBegin), (width, height), (trimedX, trimedY) = (%d, %d), (%d, %d), (%d, %d)", xBegin, yBegin, width, height, inputBitmap.getWidth() - width, inputBitmap.getHeight() - height));
			profiler.tockWithDebug("ImageUtils.trimBitmap " + getBitmapToString(inputBitmap));
		}
		
		// The input is recycled whenever a separate cropped bitmap was made; there is no flag to
		// keep it.
		if (resultBitmap != inputBitmap)
		{
			inputBitmap.recycle();
		}
		return resultBitmap;
		
	}		 

	/**
	 * Rotates around the center with filtering; multiples of 360, including 0 and negatives such
	 * as -720, return the input untouched and unrecycled.
	 */
	public static Bitmap rotate(Bitmap orgBitmap, int degree, boolean recycleInputBitmapFlag) {
		if (degree % 360 != 0) {
			Matrix m = new Matrix();
			m.setRotate(degree, (float) orgBitmap.getWidth() / 2, (float) orgBitmap.getHeight() / 2);
			Bitmap bitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), m, true);
			if (recycleInputBitmapFlag) {
				if (bitmap != orgBitmap) {
					orgBitmap.recycle();
				}
			}
			return bitmap;
		}
		return orgBitmap;
	}
}
