/*
 * Resolves cache and files directories, preferring a per-package folder on external storage and
 * falling back to the context's internal directories when that folder does not exist. Every lookup
 * reads the static context, so setContext must run before any of them. The free-space query
 * measures whichever files directory that choice yields.
 */
package jp.quatenex.common.android.image;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 플랫폼별로 분기 처리 정보(캐시/파일 디렉토리 위치 등)를 제공해주는 Helper 클래스.
 */
public class PlatformUtils {	
	public enum DirLocationType {
		INTERNAL, EXTERNAL;
	}

	public enum DirType {
		/**
		 * Each constant carries the folder name used when paths are built.
		 */
		CACHE("cache"), FILES("files");

		private DirType(String dir) {
			this.dir = dir;
		}

		String dir;
	}

	private static Context context;

	public static void setContext(Context context) {
		PlatformUtils.context = context;
	}

	// 외부 디스크. 
	private static File getExternalDir(DirType dirType) {
		// Builds the external storage root plus Android/data/<package>/<cache or files>/ and tries
		// to create it; the mkdirs result is ignored, and callers test exists() to decide whether
		// to fall back.
		String cacheDirStr = String.format("%s/Android/data/%s/%s/",
				Environment.getExternalStorageDirectory().getAbsolutePath(), context.getPackageName(), dirType.dir);
		File file = new File(cacheDirStr);
		file.mkdirs();
		return file;
	}
	
	// 외부 캐쉬 (지역 캐쉬 아님)
	public static File getExternalCacheDir() {
		return getExternalDir(DirType.CACHE);
	}

	/**
	 * 외부 캐시 디렉토리를 사용하는 경우 캐시 데이터 저장, 사용시 외부 저장매체가
	 * 제거될 수 있다. 이를 고려하여 사용해야 하며. 그렇지 않은 경우 내부 저장매체의 캐시 폴더를 활용해야 한다. <br>
	 * EXTERNAL_CACHE_DIR should be checked on usage.!!
	 */
	public static DirInfo getCacheDirInfoIntelligently() {
		// Same choice as getCacheDirIntelligently, also recording which location won.
		DirInfo dirInfo = new DirInfo();
		
		dirInfo.locationType = DirLocationType.EXTERNAL;
		dirInfo.dir = getExternalCacheDir();
		if (!dirInfo.dir.exists()) {			
			dirInfo.locationType = DirLocationType.INTERNAL;
			dirInfo.dir = getInternalCacheDir();
		}
		
		return dirInfo;
	}

	public static File getCacheDirIntelligently() {
		File f = getExternalCacheDir();
		if (!f.exists()) {
			return getInternalCacheDir();
		}		
		return f;
	}
	
	/**
	 * Any type other than CACHE, including null, maps to the files directory.
	 */
	public static File getInternalDirByDirType(DirType dirType) {
		if (DirType.CACHE.equals(dirType)) {
			return getInternalCacheDir();
		}
		
		return getInternalFilesDir();
	}

	public static File getExternalFilesDir() {
		return getExternalDir(DirType.FILES);
	}

	public static File getFilesDirIntelligently() {
		File f = getExternalFilesDir();
		if (!f.exists()) {
			return getInternalFilesDir();
		}
		return f;
	}

	public static File getInternalCacheDir() {
		File cacheDir = context.getCacheDir();
		if (cacheDir == null) {
			// When the context gives no directory, a path is assembled under the package's data
			// folder; it is not created here.
			cacheDir = new File("/data/data/" + context.getPackageName() + "/" + DirType.CACHE.dir);
		}
		return cacheDir;
	}

	public static File getInternalFilesDir() {
		File filesDir = context.getFilesDir();
		if (filesDir == null) {
			filesDir = new File("/data/data/" + context.getPackageName() + "/" + DirType.FILES.dir);
		}
		return filesDir;
	}
	
	public static class DirInfo {
		public DirLocationType locationType;
		public File dir;
	}
	
	public static float getAvailableGBCapacity() {
		StatFs statFs = new StatFs(getFilesDirIntelligently().getPath());
		// The cast to long comes before the multiply so large volumes do not overflow int;
		// dividing by 2^30 turns bytes into GB, e.g. 262,144 free blocks of 4,096 bytes give 1.0.
		long bytesAvailable = (long) statFs.getFreeBlocks() * statFs.getBlockSize();
		float gbAvailable = bytesAvailable / 1073741824.0f;
		return gbAvailable;
	}
}
