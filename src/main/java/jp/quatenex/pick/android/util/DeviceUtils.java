/*
 * Static helpers that answer device and app questions: screen size and density, locale, a
 * persistent install id, build and carrier details, package versions, cache and picture
 * directories, storage state and a three-step root check. Most methods take the application
 * context from PickApplication.getContext() when none is passed. Three static caches (density,
 * densityDpi and deviceId) are filled on first use and reused after that. The nested Root class
 * backs isRooting(), and its shell check relies on the nested ExecShell runner.
 */
package jp.quatenex.pick.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import jp.quatenex.pick.android.PickApplication;

public class DeviceUtils {
	private static final String TAG = "DeviceUtils";
	
	/**
	 * Used in isLowResolution against the corrected sizes, so the height limit applies to the long
	 * side and the width limit to the short side.
	 */
	private static final int LOW_RESOLUTION_HEIGHT = 320;
	private static final int LOW_RESOLUTION_WIDTH = 240;
	
	/**
	 * Compared with Build.MANUFACTURER and Build.BRAND after both are upper-cased and trimmed, so
	 * case and stray spaces in either field do not matter.
	 */
	private static final String MANUFACTURER_LGE = "LGE";
	
	/**
	 * Path pieces for the fallback directories built by hand when the Context directory calls give
	 * null.
	 */
	private static final String ANDROID_FOLDER = "Android";
	private static final String DATA_FOLDER = "data";
	private static final String CACHE_FOLDER = "cache";
	private static final String FILES_FOLDER = "files";
	
	/** google map API 의 system shared library 이름이다. */
	public static final String GOOGLE_MAP_API_MODULE_NAME = "com.google.android.maps";
	
	/**
	 *  MDPI Resource 를 기준으로 한 화면 width 값이다.
	 */
	public static final float MDPI_WIDTH = 320.0f;
	
	public static String LINECAMERA_PACKAGE_NAME = "jp.quatenex.linecamera.android";
	
	/**
	 * 화면 density 값이다. getDensity() 최초 호출 시 초기화한다.
	 */
	private static float density = 0.0f;
	
	public static int getWidth() {
		return getWidth(true);
	}
	
	/**
	 * @param isCorrect : correct option for a rotation device. if landscape and correct option is true, it returns height.
	 */
	public static int getWidth(boolean isCorrect) {
		Context ctx = PickApplication.getContext();
		Resources r = ctx.getResources( );
		DisplayMetrics dm = r.getDisplayMetrics( );
		
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		// With correction the result is the shorter side, so it does not change with rotation. For
		// example, 1280x720 in landscape gives 720, and 720x1280 in portrait also gives 720.
		if (isCorrect) {
			if(width > height) {
				width = height;
			}
		}

		return width;
	}

	public static int getHeight() {
		return getHeight(true);
	}
	
	/**
	 * @param isCorrect : correct option for a rotation device. if landscape and correct option is true, it returns width.
	 */
	public static int getHeight( boolean isCorrect ) {
		Context ctx = PickApplication.getContext();
		Resources r = ctx.getResources( );
		DisplayMetrics dm = r.getDisplayMetrics( );
		
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		// With correction the result is the longer side. For example, landscape 1280x720 gives
		// 1280, and a square screen keeps its height.
		if (isCorrect) {
			if(height <= width)
				height = width;
		}

		return height;
	}
	
	public static boolean isLowResolution() {
		// Both calls are corrected, so this tests short side <= 240 or long side <= 320. A 240x320
		// screen gives true, and 480x800 gives false.
		return (getHeight() <= LOW_RESOLUTION_HEIGHT || getWidth() <= LOW_RESOLUTION_WIDTH);
	}

	/**
	 * Subtracts the visible frame's top from the content view's top. Any exception in the lookup,
	 * such as a null content view, is printed and the method returns 0.
	 */
	public static int getStatusbarHeightCalc( Activity activity ) {
		Rect rectangle = new Rect();
		int titleBarHeight = 0;
		try {
			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			int statusBarHeight = rectangle.top;
			int contentViewTop =
			window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
			titleBarHeight = contentViewTop - statusBarHeight;
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		return titleBarHeight;
	}
	
	public static int getStatusbarHeight( Context context ) {
		// getIdentifier returns 0 when the platform has no such dimen, which is why the guard
		// below leaves the height at 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

		int statusBarHeight = 0;
		if (resourceId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}

		return statusBarHeight;
	}
	
	public static float getDensity() {
		// 0.0f marks "not read yet". The first call copies DisplayMetrics.density and later calls
		// skip the context lookup; a metric of 0 would be read again on every call.
		if(0.0f == density) {
			Context ctx = PickApplication.getContext();
			Resources r = ctx.getResources( );
			DisplayMetrics dm = r.getDisplayMetrics( );
			density = dm.density;
		}
		return density;
	}
	
	public static boolean isJapanese() {
		Locale lc = Locale.getDefault( );
		// Requires an exact match with the ja_JP locale, so plain "ja" or Japanese with another
		// country gives false.
		return Locale.JAPAN.equals(lc);
	}
	
	/**
	 * Key of the stored id inside the preferences file named by TAG.
	 */
	private static String KEY_DEVICE_ID = "DEVICE_ID";
	/**
	 * Process-wide cache of the id, so SharedPreferences is read at most until the first
	 * successful call.
	 */
	private static String deviceId = null;
	
	/**
	 * device id를 얻는다
	 * <br/>최초 생성한다. 이후에는 기존 생성한 key값을 리턴한다.
	 * 
	 * @param context
	 * @return device id
	 */
	public static String getDeviceId(Context context) {
		// Once cached, the static value is returned for any context, so the argument only matters
		// on the first call in a process.
		if (null != deviceId) {
			return deviceId;
		}
		String prefKey = TAG;
		SharedPreferences sp = context.getSharedPreferences(prefKey, PreferencesUtils.getMode());
		deviceId = sp.getString(KEY_DEVICE_ID, "");
		// A missing entry reads as "", which means no id was stored yet. A random UUID is then
		// saved with commit(), so later processes read the same id back until the app data is
		// cleared.
		if ("".equals(deviceId)) {
			deviceId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(KEY_DEVICE_ID, deviceId);
			editor.commit();
		}
		return deviceId;
	}
	
	public static String getDeviceId() {
		return getDeviceId(PickApplication.getContext());
	}
	
	/**
	 * 안드로이드폰의 rooting 여부를 확인한다.
	 * 
	 * @return 설치 여부
	 */
	public static boolean isRooting() {		
		return Root.isDeviceRooted();
	}
	
	/**
	 * 제조사가 LGE인지에 대한 여부를 리턴한다.
	 * 
	 * @return 해당 단말의 제조사가 LGE이면 true, 아니면 false
	 */
	public static boolean isLGE() {
		//Build.MANUFACTURER, Build.BRAND를 모두 사용한다. 
		
		String MANUFACTURER = Build.MANUFACTURER;
		// Each field is normalized only when non-null. equals(null) on the constant returns false,
		// so a null field simply fails to match, and a match in either field is enough.
		if(null != MANUFACTURER) {
			MANUFACTURER = MANUFACTURER.toUpperCase(Locale.US).trim();
		}
		
		String BRAND = Build.BRAND;
		if(null != BRAND) {
			BRAND = BRAND.toUpperCase(Locale.US).trim();
		}
		
		boolean isLGE = false;
		if ( true == MANUFACTURER_LGE.equals( MANUFACTURER ) 
				|| true == MANUFACTURER_LGE.equals( BRAND )) {	
			isLGE = true;
		}
		return isLGE;
	}
	
	/**
	 * 이통사의 사업자 명을 담고 있다.
	 * 
	 * @return 사업자 명
	 */
	public static String getCarrierName() {
		String carrierName = "";
		try {
			// Any failure while getting the service or the name is swallowed and the empty string
			// is returned.
			TelephonyManager manager = (TelephonyManager)PickApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = manager.getNetworkOperatorName();
		} catch (Exception e) {
			
		}
		return carrierName;
	}
	
	/**
	 * device에 대한 정보를 문자열로 리턴한다.
	 */
	public static String toInfoString() {
		String info = "";
		try {
			
			Context ctx = PickApplication.getContext();
	        Resources r = ctx.getResources( );
	        DisplayMetrics dm = r.getDisplayMetrics( );
	        
			// Throwable is caught here, so even an Error from the root checks leaves the rest of
			// the report intact, with an empty Rooting field.
			String rooting = "";
			try {
				rooting = String.valueOf(isRooting());
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			// Locale.US keeps the %d and %b output in ASCII. An exception anywhere in the outer
			// block is printed and "" is returned.
			info = String.format(Locale.US, "Manufacture=%s, Brand=%s, Model=%s, Product=%s, Release=%s, sdk=%d, Bootloader=%s, Rooting=%s, Carrier=%s, NetworkAble=%b, WifiOn=%b, DPI=%d, %s",
					Build.MANUFACTURER,
					Build.BRAND,
					Build.MODEL,
					Build.PRODUCT,
					Build.VERSION.RELEASE,
					Build.VERSION.SDK_INT,
					Build.BOOTLOADER,
					rooting,
					getCarrierName(),
					NetworkUtils.isNetworkAvailable(),
					NetworkUtils.isWifiNetwork(),
					dm.densityDpi,
					dm.toString()
					);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
     
	/**
	 * device에 설치한 system shared library 설치 여부를 확인한다.
	 * 
	 * @param ctx
	 * @param libraryName
	 * @return 설치되어 있으면 true
	 */
    public static boolean hasSystemSharedLibraryInstalled(Context ctx, String libraryName) {
    	boolean hasLibraryInstalled = false;
    	
    	// A null or empty name returns false without asking the PackageManager.
    	if(false == TextUtils.isEmpty(libraryName) ) {	    	
    		String []installedLibraryes = ctx.getPackageManager().getSystemSharedLibraryNames();
	        // The platform may return null here, which is treated as no libraries; the loop stops
	        // at the first exact, case-sensitive match.
	        if( null != installedLibraryes ) {
	        	for(String installedLibrary : installedLibraryes ) {
	        		if( libraryName.equals(installedLibrary) ) {
	        			hasLibraryInstalled = true;
	        			break;
	        		}
	        	}
	        }
    	}
    	
        return hasLibraryInstalled;
    }
    
    /**
     * 현재 어플의 버전을 리턴한다.
     * @return 현재 어플의 버전
     */
    public static String getAppVersionName() {
		Context context = PickApplication.getContext();
		PackageManager pm = context.getPackageManager();
		String strVersionName = "";
		try {
			// Any lookup failure is printed and "" is returned.
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			strVersionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strVersionName;
    }
    
    public static int getAppVersionCode() {
		Context context = PickApplication.getContext();
		PackageManager pm = context.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// Any lookup failure is printed and 0 is returned.
			versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
    }
    
	public static boolean isDebuggable() {
		Context context = PickApplication.getContext();
		
		return isDebuggable(context);
	}
	
	public static boolean isDebuggable(Context context) {
		ApplicationInfo ai = context.getApplicationInfo();  
		// Tests the debuggable bit in the manifest flags; the other flag bits do not affect the
		// result.
		return (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) );
	}
		
	public static void logMemoryInfo() {
		Context ctx = PickApplication.getContext( );
		ActivityManager am = (ActivityManager)ctx.getSystemService( Context.ACTIVITY_SERVICE );
		int csmHeapMega = am.getMemoryClass();
		int csmHeapLargeMega = 0;
		// getLargeMemoryClass is only called on Honeycomb or higher; older devices log 0 for the
		// large class.
		if(true == DeviceUtils.isHoneycombOrHigher()) {
			csmHeapLargeMega = am.getLargeMemoryClass( );
		}
		
		long heapMax = Runtime.getRuntime().maxMemory();
		long heapTotal = Runtime.getRuntime().totalMemory();
		long heapFree = Runtime.getRuntime().freeMemory();
		
		long nativeHeapSize = android.os.Debug.getNativeHeapSize();
		long nativeHeapAlloc = android.os.Debug.getNativeHeapAllocatedSize();
		long nativeHeapFree = android.os.Debug.getNativeHeapFreeSize();
		// Spare Java heap, worked out as max - (total + native alloc). For example, 64,000,000 -
		// (20,000,000 + 10,000,000) = 34,000,000.
		long sparFree = heapMax - (heapTotal + nativeHeapAlloc);
		
		// Groups digits by thousands so byte counts are easier to read in the log.
		DecimalFormat dec = new DecimalFormat("#,###");
		
		String ret = String.format(Locale.US, "csm heap/large[(%d/%d)MB], heap[max:%s/total:%s/free:%s], native:[size:%s/alloc:%s/free:%s], spare:[%s (max-(total+alloc)]"
				, csmHeapMega, csmHeapLargeMega
				, dec.format(heapMax)
				, dec.format(heapTotal), dec.format(heapFree)
				, dec.format(nativeHeapSize), dec.format(nativeHeapAlloc), dec.format(nativeHeapFree)
				, dec.format(sparFree));
		
		Log.i(TAG, ret);
        
	}
	
	public static boolean isValidExternalStorage() {
		boolean bExternalStorageAvailable = false;
		boolean bExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
		    // We can read and write the media
		    bExternalStorageAvailable = bExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
	    	bExternalStorageAvailable = true;
		    bExternalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    bExternalStorageAvailable = bExternalStorageWriteable = false;
		}
		
		// The result is true only for MEDIA_MOUNTED; a read-only mount is readable but still gives
		// false.
		return (bExternalStorageAvailable && bExternalStorageWriteable);
	}
	
	public static File getExternalCacheDir() {
		Context context = PickApplication.getContext( );
		return getExternalCacheDir(context);
	}
	
	public static File getExternalCacheDir(Context context) {
		File extCacheDir = null;
		//for android 2.2 or which supports ext cache directory.
		if(true == DeviceUtils.isFroyoOrHigher( )) {
			extCacheDir = context.getExternalCacheDir( ); 
		}

		if(null == extCacheDir) {
			String cachePath = Environment.getExternalStorageDirectory( ).getAbsolutePath();
			// Builds <external root>/Android/data/<package>/cache, for example
			// ".../Android/data/a.b/cache", and creates it if it does not exist.
			cachePath += File.separator + ANDROID_FOLDER + File.separator + DATA_FOLDER + File.separator + context.getPackageName( ) + File.separator + CACHE_FOLDER;
			extCacheDir = new File(cachePath);
			if(false == extCacheDir.exists()) {
				extCacheDir.mkdirs();
			}
		}
		
		return extCacheDir;
	}
	
	public static File getInternalCacheDir() {
		Context context = PickApplication.getContext( );
		return getInternalCacheDir(context);
	}

	public static File getInternalCacheDir(Context context) {
		// Uses the Context cache dir when it is non-null; otherwise falls back to the internal
		// root plus "cache".
		File extCacheDir = context.getCacheDir( );
		if(null == extCacheDir) {
			String cachePath = getInternalRootPath(context);
			// getInternalRootPath already ends with a separator, so the folder name is appended
			// directly, for example "/data/data/a.b/cache".
			cachePath +=  CACHE_FOLDER;
			extCacheDir = new File(cachePath);
			if(false == extCacheDir.exists()) {
				extCacheDir.mkdirs();
			}
		}
		
		return extCacheDir;
	}
	
	public static File getInternalFilesDir() {
		Context context = PickApplication.getContext( );
		return getInternalFilesDir(context);
	}

	public static File getInternalFilesDir(Context context) {
		// Same fallback pattern as the cache dir, but with the "files" folder.
		File dir = context.getFilesDir( );
		if(null == dir) {
			String path = getInternalRootPath(context);
			path +=  FILES_FOLDER;
			dir = new File(path);
			if(false == dir.exists()) {
				dir.mkdirs();
			}
		}
		
		return dir;
	}
	
	public static String getInternalRootPath(Context context) {
		// Produces "/data/data/<package>/" with a trailing separator; callers append a folder name
		// without adding one.
		String cachePath = File.separator + DATA_FOLDER + File.separator;
		cachePath += DATA_FOLDER +  File.separator + context.getPackageName( ) + File.separator;
		return cachePath;
	}
	
	/**
	 * 외부 저장소(External storage)의 Pictures/pick 경로를 가져온다.
	 */
	public static String getExternalPicturesPath(Context context) {
		String strExternalPurcturesPath = null; 
		String state = Environment.getExternalStorageState();
		boolean bExternalStorageAvailable = false;
		
		// Only a read-write mount counts here; a read-only mount returns null, just as an
		// unmounted card does.
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			// 읽고/쓰기가 모두 가능한 상태입니다.
			bExternalStorageAvailable = true;
		} else {
			bExternalStorageAvailable = false;
		}
		
		if( true == bExternalStorageAvailable ) {
			File fPictures = Environment.getExternalStoragePublicDirectory ( Environment.DIRECTORY_PICTURES );
			if( null != fPictures ) {
				strExternalPurcturesPath = fPictures.getAbsolutePath();
				String targetFolder = "pick";
				// The returned path ends with a separator, for example "<Pictures>/pick/", so a
				// file name can be appended directly.
				strExternalPurcturesPath += File.separator + targetFolder + File.separator;
				
				File f = new File(strExternalPurcturesPath);
				if(false == f.exists()) {
					f.mkdirs();
				}
				
			}	
		}
		
		// null when storage is not mounted read-write or when the public Pictures dir is null.
		return strExternalPurcturesPath;
	}
	
	/**
	 * 0 means "not read yet". Every density check below fills it through ensureDensity() before
	 * comparing.
	 */
	private static int DEVICE_DENSITY_DPI = 0;
	/**
	 * Overwrites the cache every time it runs, so the callers guard each call with the 0 check.
	 */
	private static void ensureDensity() {
		Context ctx = PickApplication.getContext( );
		Resources r = ctx.getResources( );
		DisplayMetrics dm = r.getDisplayMetrics( );
		
		DEVICE_DENSITY_DPI = dm.densityDpi;
	}
	
	public static int getDensityDpi() {
		if(0 == DEVICE_DENSITY_DPI) {
			ensureDensity();
		}
		
		return DEVICE_DENSITY_DPI;		
	}

	public static boolean isDensityLow() {
		if(0 == DEVICE_DENSITY_DPI) {
			ensureDensity();
		}
		
		// An exact match, so a densityDpi that falls between the standard buckets matches none of
		// the equality checks.
		return DEVICE_DENSITY_DPI == DisplayMetrics.DENSITY_LOW;
	}
	
	public static boolean isDensityMedium() {
		if(0 == DEVICE_DENSITY_DPI) {
			ensureDensity();
		}
		
		return DEVICE_DENSITY_DPI == DisplayMetrics.DENSITY_MEDIUM;
	}

	public static boolean isDensityTV() {
		if(0 == DEVICE_DENSITY_DPI) {
			ensureDensity();
		}
		
		return DEVICE_DENSITY_DPI == DisplayMetrics.DENSITY_TV;
	}
	
	public static boolean isDensityHigh() {
		if(0 == DEVICE_DENSITY_DPI) {
			ensureDensity();
		}
		
		return DEVICE_DENSITY_DPI == DisplayMetrics.DENSITY_HIGH;
	}	
	
	public static boolean isDensityXHigh() {
		if(0 == DEVICE_DENSITY_DPI) {
			ensureDensity();
		}
		
		return DEVICE_DENSITY_DPI == DisplayMetrics.DENSITY_XHIGH;
	}	
	
	public static boolean isDensityXXHigh() {
		if(0 == DEVICE_DENSITY_DPI) {
			ensureDensity();
		}
		
		return DEVICE_DENSITY_DPI == DisplayMetrics.DENSITY_XXHIGH;
	}	

	public static boolean isDensityXXHighOrHigher() {
		if(0 == DEVICE_DENSITY_DPI) {
			ensureDensity();
		}
		
		// Unlike the equality checks, this one also counts every bucket above XXHIGH.
		return DEVICE_DENSITY_DPI >= DisplayMetrics.DENSITY_XXHIGH;
	}	

	public static boolean isFroyoOrHigher() {
		// Each version helper compares the running SDK_INT with a platform level and does no
		// caching.
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO);
	}

	public static boolean isGingerbreadOrHigher() {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD);
	}
	
	public static boolean isGingerbreadMR1() {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1);
	}

	public static boolean isHoneycombOrHigher() {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB);

	}
	
	public static boolean isIceCreamSandwichOrHigher() {
		return ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH );
	}

	public static boolean isJellyBeanOrHigher() {
		return ( Build.VERSION.SDK_INT >= 16 );
	}
	
	/**
	 * 특정 패키지 설치 여부 체크
	 * 
	 * @param strAppPackage 패키지 명
	 */
	public static boolean isAppInstalled(Context ctx, String strAppPackage) {
		PackageManager packageManager = ctx.getPackageManager();
		// Starts as true; only NameNotFoundException changes it to false, and any other exception
		// reaches the caller.
		boolean isDownloaded = true;
		try {
			packageManager.getPackageInfo(strAppPackage, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			isDownloaded = false;
		}
		
		return isDownloaded;
	}
	/**
	 * 지정한 패키지의 버전명을 리턴한다. 패키지 명이 null 이면 현재 어플의 버전명을 리턴한다.
	 */
	public static String getAppVersionName( Context ctx, String packageName ) {
		// A null name means the calling app's own package. Lookup failures are printed and "" is
		// returned.
		if (packageName == null) {
			packageName = ctx.getPackageName();
		}

		PackageManager pm = ctx.getPackageManager();
		String strVersionName = "";
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			strVersionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strVersionName;
	}

	
	/**
	 * 안드로이드 rooting 설치 여부를 판별하는 inner class
	 */
	static private class Root {
	    /**
	     * The checks run in order and stop at the first true one, so the shell command starts only
	     * when both the build-tag and file checks fail.
	     */
	    static private boolean isDeviceRooted() {
	    	if ( true == checkRootMethod1()) {
	    		return true;
	    	}
	    	
	    	if ( true == checkRootMethod2()) {
	    		return true;
	    	}

	    	if ( true == checkRootMethod3()) {
	    		return true;
	    	}
	    	return false;
	    }
	
		/**
		 * 빌드 태그에 특정 문자열이 포함되어 있는지 판별한다.
		 * 
		 * @return 판별 결과
		 */
	    static private boolean checkRootMethod1(){
	        String buildTags = android.os.Build.TAGS;
	        // A null TAGS value gives false instead of an exception.
	        return (buildTags != null) && (buildTags.contains("test-keys"));
	    }
	    
		/**
		 * 특정 파일의 존재 여부를 판별한다.
		 * 
		 * @return 판별 결과
		 */
	    static private boolean checkRootMethod2(){
	        try {
	        	File file = new File("/system/app/Superuser.apk");
	            // Any exception while checking the file is swallowed and the check counts as not
	            // rooted.
	            if (file.exists()) {
	                return true;
	            }
	        } catch (Exception e) { }
	        return false;
	    }
	    
		/**
		 * execute shell command 획득 결과의 유무를 판별한다.
		 * 
		 * @return 판별 결과
		 */
	    static private boolean checkRootMethod3(){
	         // Only a non-empty result counts as rooted. Null comes from a failed exec, and an
	         // empty list means the lookup printed nothing.
	         ArrayList<String> response = new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);
	         if (response != null && !response.isEmpty()) {
	             return true;
	         } else {
	             return false;
	         }
	    }

		/**
		 * shell 명령어를 실행하기 위한 inner class
		 */
		static private class ExecShell {
			private static String TAG = "ExecShell";
			/**
			 * Each constant holds a complete argv array for Runtime.exec(String[]).
			 */
			static public enum SHELL_CMD {
			    check_su_binary(new String[] {"/system/xbin/which","su"});
			    
			    String[] command;
			    SHELL_CMD(String[] command) {
			        this.command = command;
			    }
			}
			
			public ArrayList<String> executeCommand(SHELL_CMD shellCmd){
			    String line = null;
			    ArrayList<String> fullResponse = new ArrayList<String>();
			    Process localProcess = null;
			    
			    try {
			        // The array form of exec runs the program directly, with no shell parsing. If
			        // the process cannot start, null is returned so the caller can tell this apart
			        // from an empty output.
			        localProcess = Runtime.getRuntime().exec(shellCmd.command);
			    } catch (Exception e) {
			        return null;
			    }
			    
			    // Only standard output is read; standard error is never consumed.
			    BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
			    
			    try {
			        // Reads until end of stream. A read error is printed and the lines collected
			        // so far are still returned.
			        while ((line=in.readLine()) != null) {
			                Log.d(TAG, "--> Line received: " + line);
			                fullResponse.add(line);
			        }
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
			    
			    Log.d(TAG, "--> Full response was: " + fullResponse);
			    
			    return fullResponse;
			}
		}
	}
}
