/*
 * Loads and saves bitmaps through a native library when it can be loaded, and otherwise through
 * RawImageUtils. Both public methods load the library lazily through init, which sets the shared
 * inited flag only after System.loadLibrary succeeds. While the flag is false, each call retries
 * the load before falling back.
 */
package jp.quatenex.common.bitmap.loader;

import android.graphics.Bitmap;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.RawImageUtils;

public class BitmapLoader {

    protected static final LogObject LOG = new LogObject("njapp_native");
    
    /**
     * Volatile so that the unlocked checks in the public methods see a load completed inside the
     * synchronized init.
     */
    private static volatile boolean inited = false;
    
    public static boolean saveBitmap(Bitmap bitmap, String filePath) {
    	boolean ok = false;
        
    	if(!inited) {
            init();
    		if(!inited) {
        		return RawImageUtils.saveBitmap(filePath, bitmap);
    		}
    	}
    	
    	// Runs only on the native path, so the fallback above accepts bitmaps of any config.
    	AssertException.assertTrue(Bitmap.Config.ARGB_8888.equals(bitmap.getConfig()));
    	
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            ok = nativeSaveBitmap(bitmap, filePath);
        } finally {
            if(AppConfig.isDebug()) {
                profiler.tockWithInfo("BitmapLoader.saveBitmap : " + ok);
            }
        }
        return ok;
    }
    
	public  static Bitmap loadBitmap(String filePath) {
	    if(!inited) {
	        init();
	        if(!inited) {
	            return RawImageUtils.loadBitmapSafely(filePath);
	        }
	    }
	    
        HandyProfiler profiler = new HandyProfiler(LOG);
	    try {
	        return nativeLoadBitmap(filePath);
	    } finally {
            if(AppConfig.isDebug()) {
                profiler.tockWithDebug("BitmapLoader.loadBitmap");
            }
	    }
	}
	
    /**
     * Returns null rather than propagating an OutOfMemoryError or other exception.
     */
    public static Bitmap createBitmap(int width, int height) {
        try {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch(OutOfMemoryError t) {
            LOG.warn("Got oom exception", t);
            return null;
        } catch(Exception t) {
            LOG.warn("Got exception", t);
            return null;
        }
    }
    
	static synchronized void init() {
        // Checked again under the class lock so that concurrent first calls load the library only
        // once.
        if(!inited) {
        	HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG); 
        	try {
                System.loadLibrary("bitmap_loader");
                inited = true;
            } catch (Throwable t) {
                processError(t);
            } finally {
                profiler.tockWithInfo("load bitmap_loader.so");
            }
        }
	}
	
	static void processError(Throwable t) {
	    LOG.warn(t);
	    // Clearing the flag sends callers to the fallback path.
	    inited = false;
	}
	    	
	static native Bitmap nativeLoadBitmap(String filePath);
	static native boolean nativeSaveBitmap(Bitmap bitmap, String filePath);
}
