/*
 * Saves, loads and deletes user-made stamp images, which live in a file cache under MY_STAMP_DIR
 * and in two memory caches, one for full-size images and one for thumbnails. A thumbnail's key is
 * always the image's uri followed by THUMB_URI. Saving writes the files on a background task and
 * then records a history row; the history DAO may hand back a dropped entry whose files are then
 * removed. Deleting either removes files at once or reserves names in a cleanup table, which
 * deleteNotNecessaryFileCache drains later. Loading checks memory first and then reads the file
 * cache off the calling thread.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.ResourceImageFileCacherImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.helper.HistoryNewmarkHelper;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.resource.dao.CleanUpReservedMyStampDao;
import jp.quatenex.pick.android.camera.resource.dao.HistoryDaoImpl.HistoryDaoItem;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;

public class MyStampHelper {

	public static final String MY_STAMP_DIR = "mystamp";
	public static final String THUMB_URI = "_thumb";
	private static final String REMOVE_HISTORY_FILE_LIST = "removeHistoryFileList.txt";
	/**
	 * Longest side, in pixels, of a generated thumbnail.
	 */
	private static final int THUMB_SIZE = 108;
	/**
	 * Size of the shared pool used for loads without progress and for thumbnail builds.
	 */
	private static final int MAX_THREAD = 3;

	private static final LogObject LOG = new LogObject("njapp");

	protected static ImageFileCacherImpl imageFileCacher;
	protected static ImageMemoryCacherImpl imageMemoryCacher;
	protected static ImageMemoryCacherImpl thumbImageMemoryCacher;
	protected static CleanUpReservedMyStampDao cleanUpReservedMyStampDao;

	private static ExecutorService executor;

	private static volatile boolean inited = false;

	/**
	 * isShowingProgress picks the progress-dialog load on a memory miss; onBitmapLoaded receives
	 * null when the uri is blank.
	 */
	public interface OnMyStampBitmapLoadListener {
		boolean isShowingProgress();
		void onBitmapLoaded(SafeBitmap safeBitmap);
	}

	public interface OnMyStampSaveCompletedListener {
		void onSaveCompleted(boolean result);
	}

	/**
	 * Synchronized so that concurrent first calls build a single executor and file cacher.
	 * saveToFileCache, deleteNotNecessaryFileCache and getBitmapAsyncFromFileCacher read the
	 * static fields without calling this, so it must already have run before them. The file cacher
	 * writes PNG at quality 100.
	 */
	public static synchronized void initOnce() {
		if (inited == true) {
			return;
		}
		BeanContainer container = BeanContainerImpl.instance();
		imageMemoryCacher = (ImageMemoryCacherImpl) container.getBean("bigImageMemoryCacher", MemoryCacheHandler.class);
		thumbImageMemoryCacher = (ImageMemoryCacherImpl) container.getBean("smallImageMemoryCacher", MemoryCacheHandler.class);
		imageFileCacher = new ResourceImageFileCacherImpl();
		imageFileCacher.setFilesDirIntelligently(MY_STAMP_DIR);
		imageFileCacher.setBitmapCompressQuality(Bitmap.CompressFormat.PNG, 100);
		imageFileCacher.setCleanUpFlag(false);
		executor = Executors.newFixedThreadPool(MAX_THREAD);
		DBContainer cameraDB = container.getBean(DBContainer.class);
		cleanUpReservedMyStampDao = cameraDB.cleanUpReservedMyStampDao;
		inited = true;
	}

	public static void save(SafeBitmap safeBitmap, HistoryType type, float zoom, boolean saveForeGroundAndBackGroud) {
		save(null, safeBitmap, type, zoom, saveForeGroundAndBackGroud, null, false);
	}

	public static void save(SafeBitmap safeBitmap, HistoryType type, float zoom, boolean saveForeGroundAndBackGroud, OnMyStampSaveCompletedListener listener) {
		save(null, safeBitmap, type, zoom, saveForeGroundAndBackGroud, listener, false);
	}

	public static void saveWithProgress(Context context, SafeBitmap safeBitmap, HistoryType type, float zoom, boolean saveForeGroundAndBackGroud, OnMyStampSaveCompletedListener listener) {
		save(context, safeBitmap, type, zoom, saveForeGroundAndBackGroud, listener, true);
	}

	/**
	 * A null bitmap reports false synchronously and touches no cache. With isProgressShowing the
	 * context drives a progress dialog; otherwise the context is not used.
	 */
	public static void save(Context context, SafeBitmap safeBitmap, HistoryType type, float zoom, boolean saveForeGroundAndBackGroud, OnMyStampSaveCompletedListener listener, boolean isProgressShowing) {
		if (safeBitmap == null) {
			if (listener != null) {
				listener.onSaveCompleted(false);
			}
			return;
		}
		initOnce();
		// Raises the reference count so the bitmap outlives this call while the task runs. Every
		// path ends in onSaveSucceeded or onSaveFailed, and both release it again.
		safeBitmap.increase();
		if (isProgressShowing) {
			saveWithProgressAsyncTask(context, safeBitmap, type, zoom, saveForeGroundAndBackGroud, listener);
		}
		else {
			saveWithDbAsyncTask(safeBitmap, type, zoom, saveForeGroundAndBackGroud, listener);
		}
	}

	private static void saveWithDbAsyncTask(final SafeBitmap safeBitmap, final HistoryType type, final float zoom, final boolean saveForeGroundAndBackGroud, final OnMyStampSaveCompletedListener listener) {
		DatabaseAsyncTask task = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				return onSaving(safeBitmap, type, zoom, saveForeGroundAndBackGroud, listener);
			}

			@Override
			protected void onSucceeded() {
				onSaveSucceeded(safeBitmap, listener);
			}

			@Override
			protected void onFailed() {
				onSaveFailed(safeBitmap, listener);
			}
		};
		task.execute();
	}

	private static void saveWithProgressAsyncTask(Context context, final SafeBitmap safeBitmap, final HistoryType type, final float zoom, final boolean saveForeGroundAndBackGroud, final OnMyStampSaveCompletedListener listener) {
		HandyAsyncCommandEx saveCommand = new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception {
				return onSaving(safeBitmap, type, zoom, saveForeGroundAndBackGroud, listener);
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				// The exception is not inspected; any false result counts as a failure.
				if (result == false) {
					onSaveFailed(safeBitmap, listener);
					return;
				}
				onSaveSucceeded(safeBitmap, listener);
			}
		};
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, saveCommand);
		task.execute();
	}

	/**
	 * Runs on the background thread. The history row is added only after the files are confirmed
	 * on disk. addHistory returns the uri of an entry it dropped, and both that entry's image and
	 * its thumbnail file are deleted.
	 */
	private static boolean onSaving(SafeBitmap safeBitmap, HistoryType type, float zoom, boolean saveForeGroundAndBackGroud, OnMyStampSaveCompletedListener listener) {
		boolean ret = saveToFileCache(safeBitmap, saveForeGroundAndBackGroud);
		if (ret == false) {
			return false;
		}
		BeanContainer container = BeanContainerImpl.instance();
		DBContainer cameraDB = container.getBean(DBContainer.class);
		String deletedUri = cameraDB.historyDao.addHistory(type, safeBitmap.uri, zoom, -1);
		if (deletedUri != null && StringUtils.isNotBlank(deletedUri)) {
			imageFileCacher.remove(deletedUri);
			imageFileCacher.remove(deletedUri + THUMB_URI);
		}
		return true;
	}

	private static void onSaveSucceeded(final SafeBitmap safeBitmap, OnMyStampSaveCompletedListener listener) {
		safeBitmap.release();
		if (listener != null) {
			listener.onSaveCompleted(true);
		}
	}

	private static void onSaveFailed(final SafeBitmap safeBitmap, OnMyStampSaveCompletedListener listener) {
		safeBitmap.release();
		if (listener != null) {
			listener.onSaveCompleted(false);
		}
	}

	/**
	 * addBitmapToCache is followed by existsAsFile because the write's outcome is judged only by
	 * the file being present. The thumbnail is recycled as soon as it is written, while the source
	 * bitmap stays with its SafeBitmap. If the thumbnail write fails, the full-size file is kept
	 * but false is returned.
	 */
	public static boolean saveToFileCache(SafeBitmap safeBitmap, boolean saveForeGroundAndBackGroud) {
		Bitmap bitmap = safeBitmap.getBitmap();
		if (bitmap == null) {
			return false;
		}
		imageFileCacher.addBitmapToCache(safeBitmap.uri, safeBitmap.getBitmap());
		if (imageFileCacher.existsAsFile(safeBitmap.uri) == false) {
			return false;
		}
		if (saveForeGroundAndBackGroud == true) {
			Bitmap thumbnail = makeThumbnail(bitmap);
			imageFileCacher.addBitmapToCache(safeBitmap.uri + THUMB_URI, thumbnail);
			thumbnail.recycle();
			if (imageFileCacher.existsAsFile(safeBitmap.uri + THUMB_URI) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scales so that the longer side becomes THUMB_SIZE. For example, 432x216 gives a zoom of
	 * 108/432 = 0.25, so the result is 108x54. A source smaller than 108 is scaled up.
	 */
	private static Bitmap makeThumbnail(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		float zoom = (float)THUMB_SIZE/(float)Math.max(w, h);
		return ImageUtils.scaleGracefully(src, zoom, false);
	}
	
	/**
	 * Runs on a DB task and reports no result to the caller. When removeFileCacher is false, the
	 * name goes into the cleanup table, and deleteNotNecessaryFileCache later removes both that
	 * name and its thumbnail key.
	 */
	public static void deleteHistory(final HistoryType type, final String uniqueName, final boolean removeFileCacher) {
		initOnce();
		DatabaseAsyncTask task = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				BeanContainer container = BeanContainerImpl.instance();
				DBContainer cameraDB = container.getBean(DBContainer.class);
				cameraDB.historyDao.removeHistory(type, uniqueName);
				HistoryNewmarkHelper.refreshDeleteHistories(type);
				if (removeFileCacher) {
					imageFileCacher.remove(uniqueName);				
				}
				else {
					cleanUpReservedMyStampDao.insert(uniqueName);						
				}
				return true;
			}

			@Override
			protected void onSucceeded() {
			}

			@Override
			protected void onFailed() {
			}
		};
		task.execute();
	}

	public static void deleteAllHistory(final HistoryType type, final boolean removeFileCacher) {
		initOnce();
		DatabaseAsyncTask task = new DatabaseAsyncTask() {
			// Holds the rows captured before removal so the file loop can use their names.
			ArrayList<HistoryDaoItem> deleteList;
			@Override
			protected boolean executeDbWork() {
				deleteList = removeAllHistory(type);

				HistoryNewmarkHelper.refreshDeleteAllHistories(type);
				if (removeFileCacher) {
					for (HistoryDaoItem item : deleteList) {
						imageFileCacher.remove(item.getName());
					}
				}
				else {
					// File removal is deferred: the names are reserved and removed on the next
					// cleanup pass.
					ArrayList<String> list = HistoryDaoItem.getNameList(deleteList);
					cleanUpReservedMyStampDao.insert(list);
				}
				return true;
			}

			@Override
			protected void onSucceeded() {
			}
		};
		task.execute();
	}

	/**
	 * Rows are captured before removal only for my-stamp types. For other types the rows are still
	 * removed, but an empty list comes back.
	 */
	private static ArrayList<HistoryDaoItem> removeAllHistory(final HistoryType type) {
		ArrayList<HistoryDaoItem> deleteList = new ArrayList<HistoryDaoItem>();
		BeanContainer container = BeanContainerImpl.instance();
		DBContainer cameraDB = container.getBean(DBContainer.class);
		if (type.isMyStamp()) {
			deleteList.addAll(cameraDB.historyDao.getList(type));
		}
		cameraDB.historyDao.removeAllHistory(type);
		return deleteList;
	}

	/**
	 * Runs synchronously on the caller's thread. First it processes the name lists left in the
	 * external and internal cache dirs. Next it turns each reserved name into two keys, name and
	 * name + THUMB_URI. Then it wipes all history of the three my-stamp types and removes the
	 * files of every collected key.
	 */
	public static void deleteNotNecessaryFileCache() {
		File deleteListFile = new File(PlatformUtils.getExternalCacheDir(), REMOVE_HISTORY_FILE_LIST);
		deleteFileCache(deleteListFile);
		deleteListFile = new File(PlatformUtils.getInternalCacheDir(), REMOVE_HISTORY_FILE_LIST);
		deleteFileCache(deleteListFile);
		List<String> reservedHistoryList = cleanUpReservedMyStampDao.getList();
		// The table is cleared as soon as its names are read, before any file is removed.
		cleanUpReservedMyStampDao.delete();
		ArrayList<HistoryDaoItem> deleteList = new ArrayList<HistoryDaoItem>();
		ArrayList<HistoryDaoItem> removeMyStampList = new ArrayList<HistoryDaoItem>();
		for (String item : reservedHistoryList) {
			removeMyStampList.add(new HistoryDaoItem(item));
		}
		deleteList.addAll(removeMyStampList);
		for (HistoryDaoItem item : removeMyStampList) {
			deleteList.add((new HistoryDaoItem(item.getName() + THUMB_URI)));
		}
		deleteList.addAll(removeAllHistory(HistoryType.MYSTAMP_PHOTO_OLD));
		deleteList.addAll(removeAllHistory(HistoryType.MYSTAMP_DATE));
		deleteList.addAll(removeAllHistory(HistoryType.MYSTAMP_MANUAL));
		for (HistoryDaoItem item : deleteList) {
			imageFileCacher.remove(item.getName());
		}
	}

	/**
	 * Reads the whole file in 255-byte chunks. A read error is logged, and whatever was read up to
	 * that point is still used. The file is deleted either way. Its lines are split on '\n', blank
	 * lines are skipped, and each name removes both its image and its thumbnail.
	 */
	private static void deleteFileCache(File file) {
		if (file.exists()) {
			FileInputStream input = null;
			StringBuffer savedUniqueNameListBuf = new StringBuffer();
			try {
				input = new FileInputStream(file);
				byte[] buf = new byte[255];
				int sreturn;
				while ((sreturn = input.read(buf)) != -1) {
					savedUniqueNameListBuf.append(new String(buf, 0, sreturn));
				}
			} catch (Exception e) {
				LOG.warn(e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						LOG.warn(e);
					}
				}
			}
			file.delete();
			String[] uniqueNameList = savedUniqueNameListBuf.toString().split("\n");
			for (String uniqueName : uniqueNameList) {
				if (StringUtils.isBlank(uniqueName) == false) {
					imageFileCacher.remove(uniqueName);
					imageFileCacher.remove(uniqueName + THUMB_URI);
				}
			}
		}
	}
	/**
	 * A synchronous lookup that returns null for a blank uri. The thumbnail form adds the suffix
	 * and uses the small memory cacher. On a memory miss, the result of the file read is stored
	 * into the chosen memory cacher before it is returned.
	 */
	public static SafeBitmap getMyStampBitmap(String uri, boolean isThumbImg) {
		initOnce();
		if (StringUtils.isBlank(uri))
			return null;
		SafeBitmap safeBitmap;
		ImageMemoryCacherImpl memoryCacher;
		if (isThumbImg == true) {
			uri += THUMB_URI;
			memoryCacher = thumbImageMemoryCacher;
		}
		else {
			memoryCacher = imageMemoryCacher;
		}
		safeBitmap = memoryCacher.getSafeBitmapFromCache(uri);
		if (safeBitmap == null) {
			safeBitmap = imageFileCacher.getSafeBitmapFromCache(uri);
			memoryCacher.addSafeBitmapToCache(uri, safeBitmap);
		}
		return safeBitmap;
	}

	/**
	 * The listener must be non-null. A blank uri or a memory hit calls the listener synchronously
	 * on the caller's thread; only a miss goes to the file cache asynchronously.
	 */
	public static void getBitmapAsync(final Context context, String uri, boolean isThumbImg, final OnMyStampBitmapLoadListener listener) {
		initOnce();
		if (StringUtils.isBlank(uri)) {
			listener.onBitmapLoaded(null);
			return;
		}
		ImageMemoryCacherImpl memoryCacher;
		if (isThumbImg == true) {
			uri += THUMB_URI;
			memoryCacher = thumbImageMemoryCacher;
		}
		else {
			memoryCacher = imageMemoryCacher;
		}
		final SafeBitmap safeBitmap = memoryCacher.getSafeBitmapFromCache(uri);
		if (safeBitmap != null) {
			listener.onBitmapLoaded(safeBitmap);
			return;
		}
		getBitmapAsyncFromFileCacher(context, memoryCacher, uri, listener);
	}

	/**
	 * Expects a uri that already carries the thumbnail suffix when needed, together with the
	 * memory cacher that matches it.
	 */
	public static void getBitmapAsyncFromFileCacher(final Context context, final ImageMemoryCacherImpl memoryCacher, final String uri, final OnMyStampBitmapLoadListener listener) {
		if (listener.isShowingProgress() == true) {
			getBitmapWithProgress(context, memoryCacher, uri, listener);
		}
		else {
			getBitmapWithoutProgress(context, memoryCacher, uri, listener);
		}
	}

	/**
	 * The dialog cannot be cancelled. The field carries the bitmap from the background step to
	 * onResult, which calls the listener whatever the result. If the read threw, the listener gets
	 * null.
	 */
	private static void getBitmapWithProgress(final Context context, final ImageMemoryCacherImpl memoryCacher, final String uri, final OnMyStampBitmapLoadListener listener) {
		HandyAsyncCommandEx command = new HandyAsyncCommandEx() {

			SafeBitmap safeBitmap;
			@Override
			public boolean executeExceptionSafely() throws Exception {
				safeBitmap = imageFileCacher.getSafeBitmapFromCache(uri);
				memoryCacher.addSafeBitmapToCache(uri, safeBitmap);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				listener.onBitmapLoaded(safeBitmap);
			}
		};
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, command);
		task.setCancelable(false);
		task.execute();
	}

	/**
	 * The Handler binds to the calling thread's Looper, so this must be called from a Looper
	 * thread, and the listener runs on that thread. The file read runs on the shared pool.
	 */
	private static void getBitmapWithoutProgress(final Context context, final ImageMemoryCacherImpl memoryCacher, final String uri, final OnMyStampBitmapLoadListener listener) {
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				final SafeBitmap safeBitmap = imageFileCacher.getSafeBitmapFromCache(uri);
				memoryCacher.addSafeBitmapToCache(uri, safeBitmap);
				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onBitmapLoaded(safeBitmap);
					}
				});
			}
		};
		executor.execute(runnable);
	}

	/**
	 * Keyed by the bitmap's own uri in the full-size cacher.
	 */
	public static void addSafeBitmapToMemoryCache(SafeBitmap safeBitmap) {
		initOnce();
		imageMemoryCacher.addSafeBitmapToCache(safeBitmap.uri, safeBitmap);
	}

	/**
	 * A null SafeBitmap or bitmap returns without calling the listener. Otherwise the listener
	 * must be non-null: it receives true on the calling thread after the thumbnail is built on the
	 * pool and cached under uri + THUMB_URI. addSafeBitmapToMemoryCache runs initOnce, so the
	 * executor exists before it is used.
	 */
	public static void addSafeBitmapToMemoryCacheWithThumbnail(final SafeBitmap safeBitmap, final OnMyStampSaveCompletedListener listener) {
		if (safeBitmap == null) {
			return;
		}
		addSafeBitmapToMemoryCache(safeBitmap);
		final Bitmap bitmap = safeBitmap.getBitmap();
		if (bitmap == null) {
			return;
		}
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Bitmap thumb = makeThumbnail(bitmap);
				thumbImageMemoryCacher.addSafeBitmapToCache(safeBitmap.uri + THUMB_URI, new SafeBitmap(thumb, safeBitmap.uri + THUMB_URI));
				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onSaveCompleted(true);
					}
				});
			}
		};
		executor.execute(runnable);
	}

	/**
	 * Only the full-size memory cacher is trimmed here.
	 */
	public static void removeEldestIfCapacityOver() {
		initOnce();
		imageMemoryCacher.removeEldestIfCapacityOver();
	}

	/**
	 * Maps a cache key to its file path; for a thumbnail it appends the suffix first.
	 */
	public static String getImageFilePath(String uri, boolean isThumbImg) {
		initOnce();
		if (isThumbImg == true) {
			uri += THUMB_URI;
		}
		return imageFileCacher.getFilePathFromUrl(uri);
	}
}
