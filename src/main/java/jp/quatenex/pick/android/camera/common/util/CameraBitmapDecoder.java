package jp.quatenex.pick.android.camera.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import java.io.File;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.bitmap.loader.BitmapLoaderWrapper;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.common.helper.CameraImageCacheHelper;

/**
 * Bitmap creation helpers that catch OutOfMemoryError, clear the image cache and retry, returning
 * an empty SafeBitmap or null when retries run out.
 */
public class CameraBitmapDecoder {
	/**
	 * A depth runs from its start value up to RECURSION_MAX inclusive; starting at RECURSION_MAX -
	 * 1 (3) gives two attempts, starting at 0 gives five.
	 */
	private static final int RECURSION_MAX = 4;
	private static final int SAMPLE_SIZE_ON_OOM = 4;

	private static final LogObject LOG = new LogObject("njapp");
	
    
    public static SafeBitmap decodeByteArray(byte[] bytes, int offset, int length, String debugInfo, int sampleSize) {
    	SafeBitmap bitmap = null;
    	
    	final HandyProfiler profiler = new HandyProfiler(LOG);

    	BitmapFactory.Options options = getBitmapOptions();
    	try {
    		// Only length bytes starting at offset are decoded; length also appears in the debug log.
    		options.inSampleSize = sampleSize;
    		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, offset, length, options);
    		bitmap = new SafeBitmap(bmp, debugInfo);
    	} catch (OutOfMemoryError e) {
    		LOG.warn("Got oom exception", e);
    		// Single retry with sample size 4, about 1/16 of the pixels; a second OutOfMemoryError
    		// reaches the caller.
    		options.inSampleSize = SAMPLE_SIZE_ON_OOM;
    		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, offset, length, options);
    		bitmap = new SafeBitmap(bmp, debugInfo);    		
    	}

    	if (AppConfig.isDebug())
    	{
    		profiler.tockWithDebug(String.format("CameraBitmapDecoder.decodeByteArray (url : %s, len : %d, sample : %d)", debugInfo, length , sampleSize));
    	}

    	return bitmap;
    }

	public static SafeBitmap decodeFile(String pathName, String debugInfo, int recursCount) {
		SafeBitmap bitmap = null;
		
		if (recursCount > RECURSION_MAX) {
			bitmap = new SafeBitmap();
		} else {
			recursCount++;

			BitmapFactory.Options options = getBitmapOptions();
			try {
				Bitmap bmp = BitmapFactory.decodeFile(pathName, options);
				bitmap = new SafeBitmap(ImageUtils.get32bitBitmap(bmp), debugInfo);
			} catch (OutOfMemoryError e) {
				LOG.warn("Got oom exception - before memory cache clear", e);
				// Frees cached images before the recursive retry; returning here skips the code
				// below.
				CameraImageCacheHelper.handleOutOfMemory();
				return decodeFile(pathName, debugInfo, recursCount);
			}			
		}
		return bitmap;
	}
    
    public static SafeBitmap decodeInternalFile(final Context applicationContext, final String relativeFilePath, final String debugInfo) {
        SafeBitmap bitmapContainer = null;

        final File baseFilesDir = PlatformUtils.getInternalFilesDir();
        if (baseFilesDir == null)
        {
        	bitmapContainer = new SafeBitmap(null, debugInfo);
        }
        else
        {
	        // A null bitmap still yields a SafeBitmap wrapping null, so callers check the
	        // contained bitmap instead of the return value.
	        final Bitmap bitmap = BitmapLoaderWrapper.loadBitmap(baseFilesDir, PlatformUtils.getExternalFilesDir(), relativeFilePath);
	        if (bitmap == null)
	        {
	        	bitmapContainer = new SafeBitmap(bitmap, debugInfo);
	        }
	        else
	        {
		        try {
					final Bitmap bitmap32bit = ImageUtils.get32bitBitmap(bitmap);
					bitmapContainer = new SafeBitmap(bitmap32bit, debugInfo);
				} catch (Exception e) {
					LOG.warn("ImageUtils.get32bitBitmap() failed!", e);
		        	bitmapContainer = new SafeBitmap(null, debugInfo);
				}
	        }
        }

        return bitmapContainer;
    }

	public static SafeBitmap decodeResource(Resources res, int id, String debugInfo, int depth) {
		SafeBitmap bitmap = null;
		
		if (depth > RECURSION_MAX) {
			bitmap = new SafeBitmap();
		} else {
			depth++;

			BitmapFactory.Options options = getBitmapOptions();
			try {
				Bitmap bmp = BitmapFactory.decodeResource(res, id, options);
				bitmap = new SafeBitmap(bmp, debugInfo);
			} catch (OutOfMemoryError e) {
				LOG.warn("Got oom exception - before memory cache clear", e);
				CameraImageCacheHelper.handleOutOfMemory();
				return decodeResource(res, id, debugInfo, depth);
			}			
		}
		return bitmap;
	}
	
	public static SafeBitmap createBitmap(int width, int height, Bitmap.Config config, String debugInfo, int depth) {
		SafeBitmap bitmap = null;
		
		if (depth > RECURSION_MAX) {
			bitmap = new SafeBitmap();
		} else {
			depth++;

			try {
				Bitmap bmp = Bitmap.createBitmap(width, height, config);
				bitmap = new SafeBitmap(bmp, debugInfo);
			} catch (OutOfMemoryError e) {
				LOG.warn("Got oom exception - before memory cache clear", e);
				CameraImageCacheHelper.handleOutOfMemory();
				return createBitmap(width, height, config, debugInfo, depth);
			}			
		}
		return bitmap;
	}
	
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		// Public overloads start at RECURSION_MAX - 1, so they try at most twice, while the
		// depth-taking SafeBitmap variants let the caller choose.
		return createBitmap(width, height, config, RECURSION_MAX - 1);
	}

	private static Bitmap createBitmap(int width, int height, Bitmap.Config config, int depth) {
		Bitmap bitmap = null;
		
		if (depth > RECURSION_MAX) {
			bitmap = null;
		} else {
			depth++;

			try {
				bitmap = Bitmap.createBitmap(width, height, config);
			} catch (OutOfMemoryError e) {
				LOG.warn("Got oom exception - before memory cache clear", e);
				CameraImageCacheHelper.handleOutOfMemory();
				return createBitmap(width, height, config, depth);
			}			
		}
		return bitmap;
	}	

	public static SafeBitmap createScaledBitmap(SafeBitmap src, int dstWidth, int dstHeight, boolean filter, String debugInfo) {
		return createScaledBitmap(src, dstWidth, dstHeight, filter, debugInfo, RECURSION_MAX - 1);
	}
	
	private static SafeBitmap createScaledBitmap(SafeBitmap src, int dstWidth, int dstHeight, boolean filter, String debugInfo, int depth) {
		SafeBitmap bitmap = null;

		// A null source or empty SafeBitmap gives an empty SafeBitmap without trying, rather than
		// throwing.
		if (src == null || src.getBitmap() == null) {
			bitmap = new SafeBitmap();
		} else if (depth > RECURSION_MAX) {
			bitmap = new SafeBitmap();
		} else {
			depth++;
			
			try {
				Bitmap bmp = Bitmap.createScaledBitmap(src.getBitmap(), dstWidth, dstHeight, filter);
				bitmap = new SafeBitmap(bmp, debugInfo);
			} catch (OutOfMemoryError e) {
				LOG.warn("Got oom exception - before memory cache clear", e);
				CameraImageCacheHelper.handleOutOfMemory();
				return createScaledBitmap(src, dstWidth, dstHeight, filter, debugInfo, depth);
			}
		}
		return bitmap;
	}
	
	public static SafeBitmap createBitmap(SafeBitmap src, int x, int y, int width, int height, Matrix m, boolean filter, String debugInfo) {
		return createBitmap(src, x, y, width, height, m, filter, debugInfo, RECURSION_MAX - 1);
	}
	
	private static SafeBitmap createBitmap(SafeBitmap src, int x, int y, int width, int height, Matrix m, boolean filter, String debugInfo, int depth) {
		SafeBitmap bitmap = null;
		
		if (src == null || src.getBitmap() == null) {
			bitmap = new SafeBitmap();
		} else if (depth > RECURSION_MAX) {
			bitmap = new SafeBitmap();
		} else {
			depth++;
			
			final HandyProfiler profiler = new HandyProfiler(LOG);
			
			try {
				Bitmap bmp = null;
				
				try {
					bmp = Bitmap.createBitmap(src.getBitmap(), x, y, width, height, m, filter);
				} catch (OutOfMemoryError e) {
					LOG.warn("Got oom exception - before memory cache clear", e);
					CameraImageCacheHelper.handleOutOfMemory();
					// The return inside try still runs the finally block, so every nested attempt
					// logs its own profiler timing.
					return createBitmap(src, x, y, width, height, m, filter, debugInfo, depth);
				}
					
				bitmap = new SafeBitmap(bmp, debugInfo);
			} finally {
				if (AppConfig.isDebug()) {
					profiler.tockWithDebug(String.format("CameraBitmapDecoder.createBitmap(%d, %d, %s)", width, height, m));	
				}
			}
		}
		return bitmap;
	}
	
	public static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
		return createBitmap(src, x, y, width, height, m, filter, RECURSION_MAX - 1);
	}

	private static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter, int depth) {
		Bitmap bitmap = null;
		
		if (src == null) {
			bitmap = null;
		} else if (depth > RECURSION_MAX) {
			bitmap = null;
		} else {
			depth++;
			
			try {
				bitmap = Bitmap.createBitmap(src, x, y, width, height, m, filter);
			} catch (OutOfMemoryError e) {
				LOG.warn("Got oom exception - before memory cache clear", e);
				CameraImageCacheHelper.handleOutOfMemory();
				return createBitmap(src, x, y, width, height, m, filter, depth);
			}			
		}
		return bitmap;
	}
	
	public static Size getBitmapSize(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header, allocating no pixels; an unreadable file gives outWidth and
		// outHeight of -1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return new Size(options.outWidth, options.outHeight);
	}

	private static BitmapFactory.Options getBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inPurgeable and inInputShareable let the platform reclaim pixel memory on older
        // releases; later releases ignore them.
        options.inPurgeable = true;
        options.inInputShareable = true;
        if (Build.VERSION.SDK_INT >= 11) {
        	// inMutable exists only from API 11 on, so older devices get immutable bitmaps.
        	options.inMutable = true;
        }
        return options;
	}
}
