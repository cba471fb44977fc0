/*
 * Bridges Java pixel buffers to a native image-filter library that is loaded lazily, once per
 * process. setContext must run first, supplying the Context used to look up the package and the
 * Handler that shows error toasts. init loads the library and registers the app's source directory
 * with native code, and filterSafely triggers init on demand before forwarding to the native
 * filter32. Load or link failures are logged, reported by a toast posted through the Handler, and
 * leave inited false so a later call tries again.
 */
package com.nhn.android.common.image.filter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.camera.R;

/**
 * Image filter
 */
public class ImageFilter implements SafeFilterRunnable {
    /**
     * Volatile so the unsynchronized check in filterSafely sees the write made inside synchronized
     * init; it becomes true only after setAppName's result passes the assertion.
     */
    private static volatile boolean inited = false;
    private static Context context;
    /**
     * Built with the no-argument constructor in setContext, so it belongs to the looper of the
     * calling thread; processError posts through it, so setContext must come before any failure.
     */
    private static Handler handler;

    
    /**
     * Filter ids handed to filter32 as filterid; they are neither contiguous nor declared in
     * numeric order, so never derive one from its position in this list.
     */
    public static final int FILTER_SIPZASU = 0;
    public static final int FILTER_LOMO = 1;
    public static final int FILTER_BBOSHASI = 2;
    public static final int FILTER_INKWELL = 3;
    public static final int FILTER_VIVID = 4;
    public static final int FILTER_VINTAGE = 5;
    public static final int FILTER_PENCIL = 6;
    public static final int FILTER_PAINT = 7;
    public static final int FILTER_CARTOON = 8;
    public static final int FILTER_NASHVILLE = 9;
    public static final int FILTER_SKETCH = 10;
    public static final int FILTER_PENCIL2 = 11;
    public static final int FILTER_CLEAR = 12;
    public static final int FILTER_PHOTOGENIC = 13;
    public static final int FILTER_CALM = 14;
    public static final int FILTER_BLUE_VINTAGE = 15;
    public static final int FILTER_BRANNAN = 16;
    public static final int FILTER_WARM = 17;
    public static final int FILTER_BLACKANDWHITE = 18;
    public static final int FILTER_TOY = 19;
    public static final int FILTER_TENDER = 20;
    public static final int FILTER_NERVOUS = 21;
    public static final int FILTER_TONEDOWN = 22;
    public static final int FILTER_GRUNGE = 23;
    public static final int FILTER_SPLASH = 24;
    public static final int FILTER_BOKEH1 = 25;
    public static final int FILTER_BOKEH2 = 26;
    public static final int FILTER_BRICONSAT = 27;
    public static final int FILTER_AUTOLEVEL = 28;
    public static final int FILTER_WHITEBALANCE = 29;
    public static final int FILTER_FISHEYE1 = 30;
    public static final int FILTER_SKETCH2 = 31;
    public static final int FILTER_ENGRAVING = 32;
    public static final int FILTER_SOLE = 33;
    public static final int FILTER_SIESTA = 34;
    public static final int FILTER_CANDY = 35;
    public static final int FILTER_ZEN = 36;
    public static final int FILTER_CHIC = 37;
    public static final int FILTER_FISHEYE2 = 43;
    public static final int FILTER_COOL = 44;
    public static final int FILTER_SEPIA = 45;
    public static final int FILTER_BRIHUESAT = 46;
    public static final int FILTER_FLOWER = 47;
    public static final int FILTER_AUTOENHANCE = 48;
    public static final int FILTER_LINEBOKEH = 49;
    public static final int FILTER_PAPER = 42;
    public static final int FILTER_NEGATIVE = 40;
    public static final int FILTER_TILT_SHIFT = 41;
    public static final int FILTER_AMARO = 60;
    public static final int FILTER_RISE = 61;
    public static final int FILTER_BLENDING = 69;
    
    public static final int FILTER_BLACKCAT = 64;
    public static final int FILTER_EMERALD = 65;
	public static final int FILTER_NAVERSKIN = 67;
	public static final int FILTER_SKINLIGHTENING = 66;
	public static final int FILTER_NAVERSKINSWEET = 68;
	
	public static final int FILTER_WHITE = 72;
	public static final int FILTER_LATTE = 71;
	public static final int FILTER_EVERGREEN = 70;
	
	public static final int FILTER_SNOW = 58;

    
    public static final int FILTER_ERR_OK = 0;

    public static final int FILTER_ERR_INVALID_PARAM = 1;

    public static final int FILTER_ERR_NOT_SUPPORT = 2;

    /**
     * Gets the installed package's source directory as bytes from getBytes, which uses the
     * platform default charset; init passes its boolean result to AssertException.assertTrue
     * before setting inited.
     */
    static native boolean setAppName(byte[] sourceDir);
    
    public static void setContext(Context context) {
        ImageFilter.context = context;
        handler = new Handler();
    }

    /**
     * Synchronized together with the inited recheck so concurrent first calls load the library
     * only once. A null context makes the package lookup throw, and that throw lands in
     * processError like any load failure. The finally block logs the profiler timing whether
     * loading succeeds or fails.
     */
    static synchronized void init() {
        if (!inited) {
            HandyProfiler profiler =  new HandyProfiler(ImageLogger.LOG);

            try {
                System.loadLibrary("ImageFilter");
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                AssertException.assertTrue(ImageFilter.setAppName(packageInfo.applicationInfo.sourceDir.getBytes()));
                inited = true;
            } catch (Throwable e) {
                processError(e);
            } finally {                
                profiler.tockWithInfo("load libImageFilter.so");
            }
        }
    }

    /**
     * Clears inited so the next filterSafely call reruns init; this also covers a link error
     * raised by filter32 after a load that appeared to succeed.
     */
    static void processError(Throwable e) {
        ImageLogger.error("filter loading failed", e);
        handler.post(new Runnable() {
            public void run() {
                CustomToastHelper.show(R.string.failed_to_load_filter_library);                
            }
        });
        inited = false;
    }
    
    /**
     * Returns -1 when the library cannot be used, otherwise whatever filter32 returns.
     */
    @Override
    public int filterSafely(int filterid, int[] src, int[] dst, int width, int height, int srcStride, int dstStride, int param1, int param2, int param3) {
        if (!inited) {
            init();
            // Checked again because init swallows its failures instead of throwing.
            if (!inited) {
                return -1;
            }
        }

        try {
            return filter32(filterid, src, dst, width, height, srcStride, dstStride, param1, param2, param3);
        } catch (UnsatisfiedLinkError e) {
            processError(e);
            return -1;
        }
    }

    /**
     * Widths and strides are passed separately, so rows in src and dst may be longer than width.
     */
    native int filter32(int filterid, int[] src, int[] dst, int width, int height, int srcStride, int dstStride, int param1, int param2, int param3);

}
