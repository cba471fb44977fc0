/*
 * Keeps one image loader's state: a disk-cache index of downloaded files, a table that groups jobs
 * waiting on the same URL, a BitmapCollector for in-memory bitmaps, and a table that pins each
 * job's SafeBitmap while it is delivered. Every URL is first cut down to the text from its first
 * dot, and the cached file is named by the hex hashCode of that key inside cacheDir. The caller's
 * idle ticks persist the index every five minutes and start a cleaning thread every thirteen. Each
 * shared structure is guarded by synchronizing on itself.
 */
package jp.quatenex.pick.android.imagefactory.provider;

import android.app.Activity;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.imagefactory.Adjust;
import jp.quatenex.pick.android.imagefactory.annotation.RunOnUiThread;
import jp.quatenex.pick.android.imagefactory.provider.BitmapCollector.SafeBitmap;
import jp.quatenex.pick.android.imagefactory.provider.ImageProvider.Job;
import jp.quatenex.pick.android.imagefactory.provider.pool.Chunk;
import jp.quatenex.pick.android.util.StoreUtils;

/**
 * 다음에 대한 정보를 가지는 클래스
 * 1. 파일이 저장될 캐시 디렉토리
 * 2. 캐시가 가질 수 있는 최대 사이즈 
 * 3. 메모리(Bitmap)에 가질 수 있는 최대 개수
 * 4. 메모리(Bitmap)에 캐시할 최소 개수
 */
public final class ImageLoader {
	private static final String TAG = "ImageLoader";
	
	private String cacheDir;
	private long cacheLimitSize;
	private int maxBitmapManage;
	private int minBitmapCache;
	private int connectTimeout;
	private int readTimeout;
	
	String name = "";
	/**
	 * initialize() must run last because loadFileCache reads cacheDir and cacheLimitSize, and the
	 * BitmapCollector is built from the two bitmap counts.
	 */
	public ImageLoader(String name, String cacheDir, long cacheLimitSize, int maxBitmapCount, int minBitmapCache, int connTimeoutMsec, int readTimeoutMsec) {
		this.name = name;
		this.cacheDir = cacheDir;
		this.cacheLimitSize = cacheLimitSize;
		this.maxBitmapManage = maxBitmapCount;
		this.minBitmapCache = minBitmapCache;
		this.connectTimeout = connTimeoutMsec;
		this.readTimeout = readTimeoutMsec;
		this.initialize();
	}
	public void setName(String name) {
		this.name = name;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------
	// 내부에서 사용하는 맴버 변수들
	//-----------------------------------------------------------------------------------------------------------------------------
	private volatile IdleLoaderTask idleLoaderTask = new IdleLoaderTask();
	/**
	 * Throttles periodic work using the timestamps the caller passes in; a stored time of 0 means
	 * "never ran", so the first onIdle call does both jobs.
	 */
	private class IdleLoaderTask {
		private volatile long lastSaveObjectTime = 0L;
		private volatile long lastFileCleaningTime = 0L;

		private volatile FileCleaningThread fileCleaningThread = null;
		public void onIdle(long milli) {
			manageSaveObject(milli);
			manageFileCleaning(milli);
		}
		
		private void manageSaveObject(long milli) {
			// 5분 간격으로 fileCacheMap 저장
			if (0L == lastSaveObjectTime || lastSaveObjectTime + 300000L < milli) {
				lastSaveObjectTime = milli;
				saveFileCache();
			}
		}
		
		private void manageFileCleaning(long milli) {
			// 13분 간격으로 주기적으로 cleaning
			if (0L == lastFileCleaningTime || lastFileCleaningTime + 780000L < milli) {
				lastFileCleaningTime = milli;
				// A new cleaner starts only when there is none or the previous one reports it has
				// finished, so cleaning runs do not overlap from here.
				if (fileCleaningThread == null || true == fileCleaningThread.isFinishCleaning()) {
					fileCleaningThread = new FileCleaningThread(fileCacheMap, cacheDir, getObjectName());
					fileCleaningThread.setName(ImageLoader.FILECLEAN_THREAD_NAME + "0");
					fileCleaningThread.start();
				}
			}
		}
	}
	
	private volatile FileCacheMap fileCacheMap;
	/**
	 * The third super argument makes this an access-ordered LinkedHashMap, so get and put move an
	 * entry to the tail and the eldest entry is the least recently used. Values are file byte
	 * lengths, and cacheCurSize is meant to hold their sum.
	 */
	public static class FileCacheMap extends LinkedHashMap<String, Long> {
		private static final long serialVersionUID = 2990460670886992447L;

		private String cacheDir;
		public void setCacheDir(String cacheDir) {
			this.cacheDir = cacheDir;
		}

		private Long cacheLimitSize = 0L;
		private Long cacheCurSize = 0L;

		private static final int INITIAL_CAPACITY = 256;
		private static final float LOAD_FACTOR = 0.75f;
		public FileCacheMap(long size) {
			super(INITIAL_CAPACITY, LOAD_FACTOR, true);
			this.setCacheLimit(size);
		}

		/**
		 * Recounts cacheCurSize from the entries, so a map restored from disk starts with a total
		 * that matches its contents.
		 */
		public void setCacheLimit(long size) {
			cacheLimitSize = size;
			cacheCurSize = 0L;
			Collection<Long> sizes = values();
			for (Long size2 : sizes) {
				cacheCurSize += size2;
			}
		}

		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry<String, Long> eldest) {
			boolean isContinue = false;
			if (cacheCurSize > cacheLimitSize) {
				cacheCurSize -= eldest.getValue();
				deleteFile(eldest.getKey());
				isContinue = true; // remove eldest entry
			}
			return isContinue;
		}
		
		/**
		 * The size is added before put so that removeEldestEntry sees the new total; when the key
		 * already existed, the replaced length is subtracted afterwards.
		 */
		public void addCache(String key, Long value) {
			cacheCurSize += value;
			Long orgValue = this.put(ImageLoader.makeSubUrlFromUrl(key), value);
			if (orgValue != null) {
				cacheCurSize -= orgValue;
			}
		}
		public Long getCache(String key) {
			return this.get(ImageLoader.makeSubUrlFromUrl(key));
		}
		/**
		 * The key is normalized once here; the private helpers below expect an already normalized
		 * key.
		 */
		public void removeCache(String key) {
			key = ImageLoader.makeSubUrlFromUrl(key);
			deleteCache(key);
			deleteFile(key);
		}

		private void deleteCache(String key) {
			Long orgValue = this.remove(key);
			if (orgValue != null) {
				cacheCurSize -= orgValue;
			}
		}
		
		/**
		 * Returns the number of bytes actually removed from disk, or 0 when the file is absent;
		 * the map entry is not touched.
		 */
		private long deleteFile(String key) {
			long fileSize = 0L;
			String targetPath = ImageLoader.makePathFromSubUrl(cacheDir, key);
			File file = new File(targetPath);
			if (file != null && true == file.exists()) {
				fileSize = file.length();
				file.delete();
			}
			return fileSize;
		}
		/**
		 * Walks from the least recently used entry and adds up sizes until targetSize is reached,
		 * so the entry that crosses the target is included. With a target of 50 and sizes 20, 20,
		 * 20, all three keys are taken (total 60); a target of 0 takes none. Only map entries are
		 * dropped, and deleting the files is left to the caller.
		 */
		public List<String> deleteKeyAndGetKeys(long targetSize) {
			List<String> keys = new ArrayList<String>();
			long totalSize = 0L;
			Iterator<Map.Entry<String, Long>> it = this.entrySet().iterator();

			while (it.hasNext()) {
				if (totalSize >= targetSize) break;

				Map.Entry<String, Long> entry = it.next();
				totalSize += entry.getValue();
				String key = entry.getKey();
				keys.add(key);
			}
			// removed after iterating so the entry iterator stays valid
			for (String key : keys) {
				deleteCache(key);
			}
			return keys;
		}
	}
	String getCacheDir() {
		return cacheDir;
	}
	FileCacheMap getFileCacheMap() {
		return fileCacheMap;
	}

	int getConnectTimeout() {
		return connectTimeout;
	}
	int getReadTimeout() {
		return readTimeout;
	}
	
	private volatile JobOngoingMap jobOngoingMap;
	/**
	 * Maps a normalized URL to the list of jobs waiting for it, so URLs that differ only before
	 * their first dot share one list.
	 */
	public static class JobOngoingMap extends HashMap<String, ArrayList<Job>> {
		private static final long serialVersionUID = 6484122922617216541L;

		public void addJobs(String key, ArrayList<Job> jobs) {
			this.put(ImageLoader.makeSubUrlFromUrl(key), jobs);
		}
		public ArrayList<Job> getJobs(String key) {
			return this.get(ImageLoader.makeSubUrlFromUrl(key));
		}
		public ArrayList<Job> removeJobs(String key) {
			return this.remove(ImageLoader.makeSubUrlFromUrl(key));
		}
	}

	volatile BitmapCollector bitmapCollector;

	//-----------------------------------------------------------------------------------------------------------------------------
	// 초기화 
	//-----------------------------------------------------------------------------------------------------------------------------
	private String getObjectFilePath() {
		// Where the disk-cache index is persisted: cacheDir/ImageLoader.
		return String.format(Locale.US, "%s/%s", this.cacheDir, this.getObjectName());
	}

	private String getObjectName() {
		return "ImageLoader";
	}
	private void initialize() {
		this.jobOngoingMap = new JobOngoingMap();
		this.fileCacheMap = loadFileCache();
		this.bitmapCollector = new BitmapCollector(maxBitmapManage, minBitmapCache);
	}

	void saveFileCache() {
		String targetPath = getObjectFilePath();
		synchronized (fileCacheMap) {
			StoreUtils.saveObject(targetPath, fileCacheMap);
		}
	}
	private FileCacheMap loadFileCache() {
		String targetPath = getObjectFilePath();
		Object object = StoreUtils.loadObject(targetPath);
		FileCacheMap fileCache;

		if (object instanceof FileCacheMap) {
			fileCache = (FileCacheMap)object;
		} else {
			fileCache = new FileCacheMap(cacheLimitSize);
		}
		// Both a restored map and a new one get the current directory and limit, and the size is
		// recounted.
		fileCache.setCacheDir(cacheDir);
		fileCache.setCacheLimit(cacheLimitSize);
		return fileCache;
	}
	
	/**
	 * Checks only the index, not the file, so the returned path may point to a missing file;
	 * getDownloadedExistPath verifies it.
	 */
	String getDownloadedPath(String url) {
		String path = null;
		synchronized (fileCacheMap) {
			Long length = fileCacheMap.getCache(url);
			if (length != null) {
				path = getUrlToPath(url, cacheDir);
			}
		}
		return path;
	}
	/**
	 * The file check runs outside the lock; a missing or zero-length file makes the method return
	 * null, and removeCache drops the entry and any leftover file.
	 */
	String getDownloadedExistPath(String url) {
		String path = null;
		synchronized (this.fileCacheMap) {
			Long length = fileCacheMap.getCache(url);
			if (length != null) {
				path = getUrlToPath(url, cacheDir);
			}
		}
		if (path != null) {
			File file = getExistValidFile(path);
			if (file == null) {
				path = null;
				synchronized (this.fileCacheMap) { // invalid file in fileCacheMap
					fileCacheMap.removeCache(url);
				}
			}
		}
		return path;
	}

	void bcFreeGroupId(int groupId) {
		bitmapCollector.freeGroupId(groupId);
	}
	void bcFreeActivity(Activity activity) {
		bitmapCollector.freeActivity(activity);
	}
	boolean bcAttach(int groupId, ImageView iv, SafeBitmap bm) {
		return bitmapCollector.attach(groupId, iv, bm);
	}
	void bcClearAll() {
		bitmapCollector.clearAll();
	}
	void bcDetach(ImageView iv) {
		bitmapCollector.detach(iv);
	}
	int bcSize() {
		return bitmapCollector.size();
	}
	boolean bcAlreadyAttached(ImageView iv, String path) {
		return bitmapCollector.alreadyAttached(iv, path);
	}
	SafeBitmap bcGetMemoryManaged(String path) {
		return bitmapCollector.getMemoryManaged(path);
	}
	void bcAttachExtraInfo(int groupId, ImageView iv) {
		bitmapCollector.attachExtraInfo(groupId, iv);
	}
	boolean bcTryToUseMemoryExist(int groupId, ImageView iv, String path) {
		return bitmapCollector.tryToUseMemoryExist(groupId, iv, path);
	}

	public enum OPERATION {
		@RunOnUiThread BITMAPLOAD, DOWNLOAD, BG_DOWNLOAD
	}

	public static final String FILECLEAN_THREAD_NAME = "clean";

	interface OnInternalLoadListener {
		public void onResult(boolean success, String url, String path, SafeBitmap managedBitmap);
		public boolean isValidRequestFromImageView();
		public boolean isManagedAdapterView();
		public boolean isManagedBitmap();
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	// Util Methods
	//-----------------------------------------------------------------------------------------------------------------------------
	public static String getUrlToPath(String url, String cacheDir) {
		String path = null;
		if (url != null) {
			String subName = makeSubUrlFromUrl(url);
			path = makePathFromSubUrl(cacheDir, subName);
		}
		return path;
	}

	/**
	 * The key is already normalized; with no directory the result is the bare hex file name.
	 */
	public static String getFileCacheMapKeyToPath(String key) {
		return makePathFromSubUrl(null, key);
	}

	public String getUrlToPath(String url) {
		return ImageLoader.getUrlToPath(url, this.cacheDir);
	}

	private static String makeSubUrlFromUrl(String url) {
		String subUrl = url;
		if (url != null) {
			// A URL without a dot is used whole as its key.
			int start = url.indexOf(".");
			if (-1 != start) {
				subUrl = url.substring(start);
			}
		}
		return subUrl;
	}
	private static String makePathFromSubUrl(String cacheDir, String subUrl) {
		String path;
		if (cacheDir == null) {
			path = String.format(Locale.US, "%X", subUrl.hashCode());
		} else {
			path = String.format(Locale.US, "%s/%X", cacheDir, subUrl.hashCode());
		}
		return path;
	}

	/**
	 * A file that exists but has zero length counts as invalid, so null is returned.
	 */
	private static File getExistValidFile(String path) {
		File file = null;
		if (path != null && path.length() > 0) {
			file = new File(path);
			if (file == null || false == file.exists() || 0L == file.length()) {
				file = null;
			}
		}
		return file;
	}
	boolean addFileCacheMap(String url, String path) { 
		boolean result = false;
		// Records the length read from disk; returns false and leaves the index unchanged when the
		// file is missing or empty.
		File file = getExistValidFile(path);
		if (file != null) {
			synchronized (fileCacheMap) { 
				fileCacheMap.addCache(url, file.length()); 
				result = true;
			}
		}
		return result;
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	// Wind Up module for Wind up SafeBitmap 
	//-----------------------------------------------------------------------------------------------------------------------------
	HashMap<Job, SafeBitmap> windupSafeBitmaps = new HashMap<Job, SafeBitmap>();
	int getWindupSafeBitmapsSize() {
		synchronized (windupSafeBitmaps) {
			return windupSafeBitmaps.size();
		}
	}
	/**
	 * Allocates the bitmap under the collector lock and locks it against recycling while it is
	 * handed out. If any job is unmanaged, the whole shared bitmap becomes unmanaged. Each job is
	 * recorded against the result, even a null one, so it can be released later.
	 */
	SafeBitmap windupSafeBitmap(ArrayList<Job> jobs, String path) {
		SafeBitmap temp = null;
		if (path != null) {
			synchronized (this.bitmapCollector) {
				temp = this.bitmapCollector.alloc(path);
				if (temp != null) {
					temp.lockRecycle();

					for (Job job : jobs) {
						if (job.isManagedBitmap() == true) {
							// do nothing.
						} else {
							temp.setLifeCycleManaged(false);
							break;
						}
					}
				}
			}

			synchronized (windupSafeBitmaps) {
				for (Job job : jobs) {
					windupSafeBitmaps.put(job, temp);
				}
			}
		}
		return temp;
	}
	
	SafeBitmap windupSafeBitmap(Job job, String path) {
		SafeBitmap temp = null;
		if (path != null) {
			synchronized (this.bitmapCollector) {
				// Stays 0 when there is no view or the R.id.image_maxsize tag is not an Integer;
				// alloc receives that value.
				int maxSize = 0;
				ImageView iv = job.getImageView();
				if (iv != null) {
					Object tag = iv.getTag(R.id.image_maxsize);
					if (tag instanceof Integer) {
						maxSize = (Integer)tag;
					}
				}
				temp = this.bitmapCollector.alloc(path, maxSize);
				if (temp != null) {
					temp.lockRecycle();
					if (job.isManagedBitmap() == false) {
						temp.setLifeCycleManaged(false);
					}
				}
			}
			synchronized (windupSafeBitmaps) {
				windupSafeBitmaps.put(job, temp);
			}
		}
		return temp;
	}

	/**
	 * Each lockRecycle taken in windupSafeBitmap is paired with one unlockRecycle here, after
	 * which the collector may free the bitmap if nothing else refers to it.
	 */
	void unwindSafeBitmap(ArrayList<Job> jobs, SafeBitmap sb) {
		synchronized (windupSafeBitmaps) {
			for (Job job : jobs) {
				windupSafeBitmaps.remove(job);
			}
		}
		unwindSafeBitmap(sb);
	}

	void unwindSafeBitmap(Job job, SafeBitmap sb) {
		synchronized (windupSafeBitmaps) {
			windupSafeBitmaps.remove(job);
		}
		unwindSafeBitmap(sb);
	}

	private void unwindSafeBitmap(SafeBitmap sb) {
		// A null bitmap comes from a failed alloc and has nothing to release.
		if (sb != null) {
			synchronized (this.bitmapCollector) {
				sb.unlockRecycle();
				bitmapCollector.freeIfNoReference(sb);
			}
		}
	}
	/**
	 * Releases the bitmap pinned for a job whose result was never delivered; the second removal
	 * inside unwindSafeBitmap finds nothing and has no effect.
	 */
	void unwindGarbage(Job job) {
		if (job != null) {
			SafeBitmap temp;
			synchronized (windupSafeBitmaps) {
				temp = windupSafeBitmaps.remove(job);
			}
			unwindSafeBitmap(job, temp);
		}
	}

	/**
	 * Purpose : This method is used to process any job, which can be processed during idle time.
	 * Saves the file cache map and starts file cleaning periodically.
	 * @param milli current time in milliseconds
	 */
	public void onLoaderIdle(long milli) {
		idleLoaderTask.onIdle(milli);			
	}
	
	/**
	 * Returns true only for the first job of a key, so the caller starts one download per URL
	 * while later jobs just join that list. New lists come from subEnqueueChunk.
	 */
	boolean enqueueLoading(Job job) {
		String url = job.getUrl();
		ArrayList<Job> jobs;
		boolean requestDownload = false;
		// 같은 url일 경우는 요청하지 않음.
		synchronized (jobOngoingMap) {
			jobs = jobOngoingMap.getJobs(url);
			if (jobs == null) {
				jobs = subEnqueueChunk.get();
				jobs.add(job);
				jobOngoingMap.addJobs(url, jobs);
				requestDownload = true;
			} else {
				jobs.add(job);
			}
		}
		return requestDownload;
	}
	
	/**
	 * A Chunk that creates empty job lists through newInstance, with its chunk size taken from
	 * Adjust.SUB_ENQUEUE_CHUNK_SIZE.
	 */
	public static final Chunk<ArrayList<Job>> subEnqueueChunk = new Chunk<ArrayList<Job>>() {
		@Override
		public ArrayList<Job> newInstance() {
			return new ArrayList<Job>();
		}
		@Override
		public int getChunkSize() {
			return Adjust.SUB_ENQUEUE_CHUNK_SIZE;
		}
	};
	/**
	 * Removes the whole waiting list, or returns null if there is none; a later enqueue for the
	 * same URL then starts a fresh download.
	 */
	ArrayList<Job> dequeueLoading(String url) {
		synchronized (jobOngoingMap) {
			return jobOngoingMap.removeJobs(url);
		}
	}
	
	/**
	 * Entries are dropped under the map lock, and files are deleted outside it. The result counts
	 * bytes actually deleted on disk, which can be less than the indexed total when some files
	 * were already gone.
	 */
	long squeeze(long targetSize) {
		long cleanedSize = 0L;
		List<String> keys;
		synchronized (fileCacheMap) {
			keys = fileCacheMap.deleteKeyAndGetKeys(targetSize);
		}
		for (String key : keys) {
			cleanedSize += fileCacheMap.deleteFile(key);
		}
		return cleanedSize;
	}
}
