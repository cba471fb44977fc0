/*
 * Routes image requests to one of four ImageLoader repositories, keyed by cache directory, and
 * picks external or internal storage from the last known mount state. loadImage stamps the
 * ImageView with a new sequence number and tries two shortcuts: the same image is already
 * attached, or a bitmap in memory can be reused. Otherwise it fills a pooled Job and hands it to
 * TaskManager. When the result comes back, Job.onResult attaches the bitmap only if the view still
 * carries that sequence, so a view reused for a newer request never shows an older image. Storage
 * flags are static; each refresh posts a cleanup of one pair of loaders.
 */
package jp.quatenex.pick.android.imagefactory.provider;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.imagefactory.Adjust;
import jp.quatenex.pick.android.imagefactory.annotation.RunOnUiThread;
import jp.quatenex.pick.android.imagefactory.provider.BitmapCollector.SafeBitmap;
import jp.quatenex.pick.android.imagefactory.provider.ImageLoader.OPERATION;
import jp.quatenex.pick.android.imagefactory.provider.ImageLoader.OnInternalLoadListener;
import jp.quatenex.pick.android.imagefactory.provider.net.AndroidHttpClient;
import jp.quatenex.pick.android.imagefactory.provider.net.AndroidHttpUrlConnection;
import jp.quatenex.pick.android.imagefactory.provider.pool.Chunk;
import jp.quatenex.pick.android.util.DeviceUtils;

public final class ImageProvider {

	private final static String TAG = ImageProvider.class.getSimpleName();
	
	/**
	 * Passed to ImageLoader through DOWNLOADER.getName() when the repository for that kind is
	 * first created.
	 */
	public static final String EXTERNAL_SMALL_NAME = "ex_sml";
	public static final String EXTERNAL_BIG_NAME = "ex_big";
	public static final String INTERNAL_SMALL_NAME = "in_sml";
	public static final String INTERNAL_BIG_NAME = "in_big";
	
	/**
	 * Chooses storage location and size class; prepareRepository swaps an EXTERNAL kind for its
	 * INTERNAL counterpart unless external storage is both mounted and writable.
	 */
	public enum DOWNLOADER {
		EXTERNAL_SMALL(EXTERNAL_SMALL_NAME),
		EXTERNAL_BIG(EXTERNAL_BIG_NAME),
		INTERNAL_SMALL(INTERNAL_SMALL_NAME),
		INTERNAL_BIG(INTERNAL_BIG_NAME)
		;
		private String name;
		DOWNLOADER(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
	}

	/**
	 * Replaced in initialize by the running process name if its pid is found, otherwise kept as
	 * is; getProcessFolder turns it into a cache sub-folder.
	 */
	private static String PROCESS_NAME = "process_name";

	/**
	 * Filled lazily by prepareRepository the first time each kind is resolved, then reused; while
	 * a path is still null, cleanUpMemory finds no loader for it.
	 */
	private static String externalSmallDir = null;
	private static String externalBigDir = null;
	private static String internalSmallDir = null;
	private static String internalBigDir = null;

	/**
	 * One loader per cache directory path, so two DOWNLOADER kinds that resolve to the same
	 * directory share a loader.
	 */
	private static final Map<String, ImageLoader> repositories = new HashMap<String, ImageLoader>();

	/**
	 * Both true only for MEDIA_MOUNTED; read-only media sets only the first, and prepareRepository
	 * needs both to keep an external kind.
	 */
	private static boolean mExternalStorageAvailable = false;
	private static boolean mExternalStorageWriteable = false;

	private static Runnable cleanUpMemoryRunnable = new Runnable() {
		@Override
		public void run() {
			ImageProvider.cleanUpMemory();
		}
	};
	
	private ImageProvider() {
		initialize();
	}

	/**
	 * Runs once through the singleton holder: finds this process's name by matching its own pid
	 * among the running app processes, then reads the storage state.
	 */
	private void initialize() {
		// PROCESS 초기화
		int myPid = android.os.Process.myPid();

		ActivityManager am = (ActivityManager) PickApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo itInfo : am.getRunningAppProcesses()) {
			if (itInfo.pid == myPid) {
				PROCESS_NAME = itInfo.processName;
				break;
			}
		}

		updateExternalStorageState();
	}

	/**
	 * Called from the constructor, StorageStateReceiver and both release(callerId) and
	 * release(Activity), so the flags are only as fresh as the last of those calls.
	 */
	public static void updateExternalStorageState() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	    	mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    
		// Cleanup is posted, not run inline, so it happens after this method returns and on the
		// handler's thread.
		TaskManager.resultHandler.post(cleanUpMemoryRunnable);
	}
	
	@RunOnUiThread
	private static void cleanUpMemory() {
	    // Clears with bcClearAll whichever pair of loaders is not the preferred storage. When
	    // external storage is fully usable, the internal loaders are cleared; after an unmount or
	    // read-only mount, the external loaders are cleared.
	    if ( mExternalStorageAvailable && mExternalStorageWriteable ) {
	    	// internal cache 위치가 평소에는 잘 비워지지 않는다.
	    	// 따라서 sdcard가 mount 될때 비워지도록 유도한다.
			{
				ImageLoader imageLoader = repositories.get(internalSmallDir);
				if (null != imageLoader) {
					imageLoader.bcClearAll();	
				}
			}

			{
				ImageLoader imageLoader = repositories.get(internalBigDir);
				if (null != imageLoader) {
					imageLoader.bcClearAll();	
				}
			}
	    } else {
	    	// external cache되는 위치는 systemservice에 의해 low memory에 clear 될 수 있다.
	    	// 따라서 sdcard가 mount 될때 cache에 유지되어 있지 않도록 하기 위해서.....
			{
				ImageLoader imageLoader = repositories.get(externalSmallDir);
				if (null != imageLoader) {
					imageLoader.bcClearAll();	
				}
			}

			{
				ImageLoader imageLoader = repositories.get(externalBigDir);
				if (null != imageLoader) {
					imageLoader.bcClearAll();	
				}
			}	    	
	    }
	}
	
	/**
	 * The JVM initializes the holder class only on the first getInstance call and does so once, so
	 * initialize also runs once and only when first needed.
	 */
	private static class SingletonHolder {
		private static ImageProvider INSTANCE = new ImageProvider();
	}

	public static ImageProvider getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Sets the same user agent on both HTTP client classes before TaskManager's main-thread setup.
	 */
	public void initializeInMainThread(String userAgent) {
		AndroidHttpUrlConnection.setUserAgent(userAgent);
		AndroidHttpClient.setUserAgent(userAgent);
				
		TaskManager.initializeInMainThread();
	}

	/**
	 * Only loaders already created in repositories are asked to save their file cache; kinds never
	 * used are skipped.
	 */
	public void finish() {
		// save file cache map
		Collection<ImageLoader> imageLoaders = repositories.values();
		for (ImageLoader il : imageLoaders) {
			il.saveFileCache();
		}		
	}
		
	/**
	 * Replaces each character listed in Adjust.INVALID_FOLDER_CHAR with '_'; for example, if ':'
	 * is listed, "jp.quatenex.pick:remote" becomes "jp.quatenex.pick_remote".
	 */
	private String getProcessFolder() {
		String processFolder = PROCESS_NAME;
		for (char invalidChar : Adjust.INVALID_FOLDER_CHAR) {
			processFolder = processFolder.replace(invalidChar, '_');
		}
		return processFolder;
	}
	
	/**
	 * Resolves the requested kind to the kind actually usable, builds its directory and limits,
	 * and delegates to the overload that finds or creates the loader. Example: EXTERNAL_BIG while
	 * the card is read-only becomes INTERNAL_BIG, with directory internal
	 * cache/<process>/.cache/.big and cacheLimitSize 2097152 (2×1024×1024).
	 */
	private ImageLoader prepareRepository(DOWNLOADER downloader) {
		DOWNLOADER availableDownloader = downloader;
		
		// Only EXTERNAL kinds are swapped; INTERNAL kinds pass through unchanged.
		if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
			switch (downloader) {
			case EXTERNAL_SMALL:
				availableDownloader = DOWNLOADER.INTERNAL_SMALL;
				break;
			case EXTERNAL_BIG:
				availableDownloader = DOWNLOADER.INTERNAL_BIG;
				break;
			default:
				break;
			}
		}

		String cacheDir = null;
		long cacheLimitSize = 0L;
		int maxBitmapManage = 0;
		int minBitmapCache = 0;
		int connectTimeout = 0;
		int readTimeout = 0;

		switch (availableDownloader) {
		case EXTERNAL_SMALL:
			if (externalSmallDir == null) {
				// The path is fixed on first use and kept even if the external cache directory
				// later changes.
				externalSmallDir = DeviceUtils.getExternalCacheDir().getAbsolutePath() + File.separator + getProcessFolder() + File.separator + ".cache" + File.separator + ".small";
			}

			cacheDir = externalSmallDir;
			// External limits are larger than internal ones: 3145728 (3×1024×1024) here against
			// 1048576 for INTERNAL_SMALL, and 10485760 for EXTERNAL_BIG against 2097152 for
			// INTERNAL_BIG.
			cacheLimitSize = 3145728L;
			maxBitmapManage = Adjust.MANAGED_BITMAP_COUNT_SMALL;
			minBitmapCache = Adjust.MEM_CACHE_BITMAP_COUNT_SMALL;
			connectTimeout = 20000;
			readTimeout = 20000;

			break;
		case EXTERNAL_BIG:
			if (externalBigDir == null) {
				externalBigDir = DeviceUtils.getExternalCacheDir().getAbsolutePath() + File.separator + getProcessFolder() + File.separator + ".cache" + File.separator + ".big";
			}

			cacheDir = externalBigDir;
			cacheLimitSize = 10485760L;
			maxBitmapManage = Adjust.MANAGED_BITMAP_COUNT_BIG;
			minBitmapCache = Adjust.MEM_CACHE_BITMAP_COUNT_BIG;
			connectTimeout = 20000;
			readTimeout = 20000;

			break;
		case INTERNAL_SMALL:
			if (internalSmallDir == null) {
				internalSmallDir = DeviceUtils.getInternalCacheDir().getAbsolutePath() + File.separator + getProcessFolder() + File.separator + ".cache" + File.separator + ".small";
			}

			cacheDir = internalSmallDir;
			cacheLimitSize = 1048576L;
			maxBitmapManage = Adjust.MANAGED_BITMAP_COUNT_SMALL;
			minBitmapCache = Adjust.MEM_CACHE_BITMAP_COUNT_SMALL;
			connectTimeout = 20000;
			readTimeout = 20000;

			break;
		case INTERNAL_BIG:
			if (internalBigDir == null) {
				internalBigDir = DeviceUtils.getInternalCacheDir().getAbsolutePath() + File.separator + getProcessFolder() + File.separator + ".cache" + File.separator + ".big";
			}

			cacheDir = internalBigDir;
			cacheLimitSize = 2097152L;
			maxBitmapManage = Adjust.MANAGED_BITMAP_COUNT_BIG;
			minBitmapCache = Adjust.MEM_CACHE_BITMAP_COUNT_BIG;
			connectTimeout = 20000;
			readTimeout = 20000;

			break;
		default:
			break;
		}

		return prepareRepository(availableDownloader, cacheDir, cacheLimitSize, maxBitmapManage, minBitmapCache, connectTimeout, readTimeout);
	}

	/**
	 * Once a loader exists for cacheDir, it is returned as it was built, and the size, count and
	 * timeout arguments of later calls have no effect.
	 */
	private ImageLoader prepareRepository(DOWNLOADER downloader, final String cacheDir, final long cacheLimitSize, final int maxBitmapCount, final int minBitmapCache, final int connectTimeout, final int readTimeout) {
		ImageLoader imageLoader = repositories.get(cacheDir);
		if (imageLoader == null) {
			imageLoader = new ImageLoader(downloader.getName(), cacheDir, cacheLimitSize, maxBitmapCount, minBitmapCache, connectTimeout, readTimeout);
			repositories.put(cacheDir, imageLoader);
		}
		return imageLoader;
	}
	
	// ------------------------------------------------------------------------
	// ImageView에 sequence를 설정하고 가져오는 부분
	// ------------------------------------------------------------------------
	public static long setSequence(ImageView iv) {
		// incrementAndGet starts from 0, so the first value handed out is 1 and 0 can mean "no
		// request" in getSequence and clearSequence. A null view still uses up a number.
		long sequence = uniqueSequenceGen.incrementAndGet();

		if (iv != null) {
			synchronized (iv) {
				iv.setTag(R.id.image_sequence, Long.valueOf(sequence));
			}
		}

		return sequence;
	}

	/**
	 * Returns 0 for a null view or a tag that is not a Long; synchronizing on the view pairs this
	 * read with setSequence and clearSequence.
	 */
	public static long getSequence(ImageView iv) {
		long sequence = 0L;
		
		if (iv != null) {
			synchronized (iv) {
				Object object = iv.getTag(R.id.image_sequence);
				if (object instanceof Long) {
					sequence = (Long)object;
				}
			}
		}

		return sequence;
	}

	public static void clearSequence(ImageView iv) {
		if (iv != null) {
			synchronized (iv) {
				// 0 is never produced by setSequence, so any Job still in flight for this view
				// fails isValidRequestFromImageView.
				iv.setTag(R.id.image_sequence, Long.valueOf(0));
			}
		}
	}
	
	/**
	 * Unlike the sequence helpers, this reads the view without a null check, so a null view throws
	 * NullPointerException.
	 */
	public static boolean hasAttachedBitmap(ImageView iv) {
		return iv.getTag(R.id.image_safebitmap) != null;
	}

	// ------------------------------------------------------------------------
	// loadImage
	// ------------------------------------------------------------------------
	private static final AtomicLong uniqueSequenceGen = new AtomicLong(0);

	public void loadImage(DOWNLOADER downloader, OPERATION op, int groupId, String uri, ImageView imageView, OnImageLoadListener listener) {
		
		// The sequence is set before any early return, so even a request rejected below makes
		// older pending Jobs for this view invalid.
		long sequence = setSequence(imageView);
		
		if (null != listener) {
			listener.onPreExecute(uri, imageView);
		}
		
		// BITMAPLOAD needs a target view; other operations continue with a null view.
		if ( (op == OPERATION.BITMAPLOAD) && imageView == null ) {
			return;
		}
		
		ImageLoader imageLoader = prepareRepository(downloader);
		
		// A null or empty uri detaches the current bitmap and reports onInvalidUrl after
		// onPreExecute has already fired.
		if (uri == null || uri.length() == 0) {
			discardInvalidUrl(imageLoader, uri, imageView, listener);
			return;
		}
	
		String uriToPath = imageLoader.getUrlToPath(uri);
		
		// An empty mapped path ends the request with no callback after onPreExecute.
		if ( (uriToPath == null || uriToPath.length() == 0) ) {
			return;
		}

		if (null != imageView) {
			// NOTE if the bitmap already set process finished, return immediately
			boolean alreadyAttached = imageLoader.bcAlreadyAttached(imageView, uriToPath);
			if (true == alreadyAttached) {
				// The bitmap is already in place; only the group id is attached to the view before
				// reporting onAlreadyLoaded.
				imageLoader.bcAttachExtraInfo(groupId, imageView);
				if (null != listener) {
					listener.onAlreadyLoaded(uri, imageView, uriToPath);
				}
				return;
			}

			// NON-BLOCKING 먼저 이전에 load되어 있던 bitmap를 사용할 수 있다면 set
			imageLoader.bcDetach(imageView);
			
			// Runs after bcDetach, so the view no longer holds its previous bitmap whether or not
			// a memory copy is found.
			boolean canUseMemoryExistBitmap = imageLoader.bcTryToUseMemoryExist(groupId, imageView, uriToPath);
			if (true == canUseMemoryExistBitmap) {
				if (null != listener) {
					listener.onMemoryLoaded(uri, imageView, uriToPath);
				}
				return;
			}
		}

		if (null != listener) {
			listener.onInitialize(uri, imageView);
		}

		// Jobs come from the jobChunk pool; init overwrites every field it takes, including the
		// sequence that ties the Job to this request.
		Job job = jobChunk.get();
		job.init(sequence, imageLoader, op, groupId, uri, imageView, listener);
		TaskManager.prepareLoading(job);
	}
	
	/**
	 * Taking a new sequence makes pending loads for the view invalid before the bitmap is detached
	 * and the resource is shown.
	 */
	public void loadResource(DOWNLOADER downloader, int resId, ImageView imageView) {
		setSequence(imageView);
		
		if (null != imageView) {
			ImageLoader imageLoader = prepareRepository(downloader);
			imageLoader.bcDetach(imageView);
			
			imageView.setImageResource(resId);
		}
	}
	
	private void discardInvalidUrl(ImageLoader imageLoader, String url, ImageView imageView, OnImageLoadListener listener) {
		if (null != imageView) {
			imageLoader.bcDetach(imageView);
		}

		if (null != listener) {
			listener.onInvalidUrl(url, imageView);
		}
	}	
	
	// ------------------------------------------------------------------------
	// utils
	// ------------------------------------------------------------------------
	public String getCacheDir(DOWNLOADER downloader) {
		// Like the other helpers here, this creates the loader for the resolved kind if it does
		// not exist yet.
		ImageLoader imageLoader = prepareRepository(downloader);
		return (null == imageLoader) ? null : imageLoader.getCacheDir();
	}
	
	public String getDownloadedPath(DOWNLOADER downloader, String uri) {
		ImageLoader imageLoader = prepareRepository(downloader);
		return (null == imageLoader) ? null : imageLoader.getDownloadedExistPath(uri);
	}

	public long squeezeCacheSpace(DOWNLOADER downloader, long incomming) {
		ImageLoader imageLoader = prepareRepository(downloader);
		// Delegates the incoming size to the resolved loader's squeeze and returns its result.
		return (null == imageLoader) ? 0L : imageLoader.squeeze(incomming);
	}
	
	// ------------------------------------------------------------------------
	// release, cleanup memory
	// ------------------------------------------------------------------------
	public void discardBackgroundDownload(int callerId) {
		TaskManager.discardBackgroundDownload(callerId);
	}
	
	public void discardForegroundDownload(int callerId) {
		TaskManager.discardForegroundLoad(callerId);
	}
	
	public void discardBitmapLoad(int callerId) {
		TaskManager.discardBitmapLoad(callerId);
	}
	
	/**
	 * Order: adapter-view jobs, then bitmap, foreground and background queues for callerId, then
	 * every loader frees the group callerId as a group id, then the storage state is refreshed,
	 * which posts a cleanup.
	 */
	public void release(int callerId) {
		TaskManager.clearAllAdapterViewJob(callerId);
		
		TaskManager.discardBitmapLoad(callerId);
		TaskManager.discardForegroundLoad(callerId);
		TaskManager.discardBackgroundDownload(callerId);

		Collection<ImageLoader> repositoryValues = repositories.values();
		for (ImageLoader it : repositoryValues) {
			it.bcFreeGroupId(callerId);
		}
		
        updateExternalStorageState();		
	}

	/**
	 * Unlike release(callerId), this leaves the load and download queues alone and frees only
	 * adapter-view jobs and bitmaps tied to the activity.
	 */
	public void release(Activity activity) {
		TaskManager.clearAllAdapterViewJob(activity);

		Collection<ImageLoader> repositoryValues = repositories.values();
		for (ImageLoader it : repositoryValues) {
			it.bcFreeActivity(activity);
		}

        updateExternalStorageState();		
	}

	public void release(DOWNLOADER downloader, ImageView imageView) {
		if (null != imageView) {
			// Clearing the sequence first means a result arriving after this call is not attached
			// to the view.
			clearSequence(imageView);

			ImageLoader imageLoader = prepareRepository(downloader);
			if (null != imageLoader) {
				imageLoader.bcDetach(imageView);	
			}
		}
	}
	
	// ------------------------------------------------------------------------
	// idle 상태 처리하기
	// ------------------------------------------------------------------------
	public void onLoadersIdle(long idle) {
		// Any exception ends the loop and is ignored, so loaders after the failing one get no idle
		// call this time.
		try {
			Collection<ImageLoader> repositoryValues = repositories.values();
			for (ImageLoader it : repositoryValues) {
				it.onLoaderIdle(idle);
			}
		} catch (Exception e) {}
	}
	
	// ------------------------------------------------------------------------
	// load listener
	// ------------------------------------------------------------------------
	public interface OnImageLoadListener {
		public void onPreExecute(String uri, ImageView imageView);
		public void onInitialize(String uri, ImageView imageView);
		public void onInvalidUrl(String uri, ImageView imageView);
		public void onAlreadyLoaded(String uri, ImageView imageView, String path);
		public void onMemoryLoaded(String uri, ImageView imageView, String path);
		public void onLoaded(boolean succeed, String uri, ImageView imageView, String path);
		public boolean isManagedBitmap();
		public boolean isManagedAdapterView();
	}

	/**
	 * Pooled request record that also serves as the loader's callback, carrying everything
	 * onResult needs to check the view and attach the bitmap.
	 */
	public static class Job implements OnInternalLoadListener {
		private Long reqSequence;
		private ImageLoader imageLoader;
		private OPERATION op;
		private int groupId;
		private String url;
		private ImageView iv;
		private OnImageLoadListener listener;
		
		public String alreadyExistDownloadedPath;

		public void init(long reqSequence, ImageLoader imageLoader, OPERATION op, int groupId, String url, ImageView iv, OnImageLoadListener listener) {
			this.reqSequence = reqSequence;
			this.imageLoader = imageLoader;
			this.op = op;
			this.groupId = groupId;
			this.url = url;
			this.iv = iv;
			this.listener = listener;
		}
		
		public int getGroupId() {
			return groupId;
		}

		public ImageLoader getLoader() {
			return imageLoader;
		}

		public OPERATION getOperation() {
			return op;
		}
		
		public String getUrl() {
			return url;
		}

		public ImageView getImageView() {
			return iv;
		}

		public OnImageLoadListener getListener() {
			return listener;
		}

		public boolean isInvalid() {
			// A Job without a view is never invalid; one with a view becomes invalid once the
			// view's sequence no longer matches.
			return (iv == null) ? false : !isValidRequestFromImageView();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof Job) {
				Job another = (Job) object;
				if (
					url.equals(another.getUrl())
					&& imageLoader == another.getLoader()
					&& op == another.getOperation()
					&& iv == another.getImageView()
					&& listener == another.getListener()
				) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public boolean isManagedBitmap() {
			// With no listener, both management queries answer true.
			return (listener != null) ? listener.isManagedBitmap() : true;
		}

		@Override
		public boolean isManagedAdapterView() {
			return (listener != null) ? listener.isManagedAdapterView() : true;
		}

		@Override
		public boolean isValidRequestFromImageView() {
			if (null != iv) {
				Long curSequence = getSequence(iv);
				if ( (null != curSequence) && (true == curSequence.equals(reqSequence)) ) {
					return true;
				}
			}
			
			return false;
		}

		@Override
		public void onResult(boolean success, String downloadURI, String path, final SafeBitmap safeBitmap) {
			boolean succeed = success;

			if (true == succeed) {
				if ( 
						(true == isValidRequestFromImageView())
					&& (safeBitmap != null) && (safeBitmap.isEmpty() == false) // safebitmap을 사용가능한 경우에만 성공을 이렇게 붙인다.
				) {
					// success is replaced by bcAttach's result only when the view is still current
					// and the bitmap is usable. A stale view, a null view or an empty bitmap
					// leaves success as reported, with nothing attached.
					succeed = imageLoader.bcAttach(groupId, iv, safeBitmap);
				}
			}

			if (null != listener) {
				listener.onLoaded(succeed, downloadURI, iv, path);
			}
		}
	}

	// ------------------------------------------------------------------------
	//
	// broadcast receiver to get external storage event
	//
	// ------------------------------------------------------------------------
	public static class StorageStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateExternalStorageState();
		}
	}

	// ------------------------------------------------------------------------
	// chunks
	// ------------------------------------------------------------------------
	public static final Chunk<Job> jobChunk = new Chunk<Job>() {
		
		@Override
		public Job newInstance() {
			return new Job();
		}

		@Override
		public int getChunkSize() {
			return Adjust.JOB_CHUNK_SIZE;
		}
	};

}
