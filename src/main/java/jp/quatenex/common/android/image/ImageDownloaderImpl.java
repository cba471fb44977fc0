/*
 * Downloads images for ImageView widgets through a queue of AsyncTasks. The memory cache is
 * checked first; on a miss a background fetch goes through an optional file cache or straight over
 * HTTP. A download call either shows a cached bitmap at once or creates a task, binds it to the
 * view and pushes it into taskQueue. handleQueue then starts queued tasks while
 * availableThreadCount stays above zero, and parks tasks whose key URL another task is already
 * downloading. Each task takes a slot and registers its key before it runs, and gives both back in
 * onPostExecutedSafely, which drains the queue again.
 */
package jp.quatenex.common.android.image;

import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.helper.AdditionalOption;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ImageDownloaderImpl implements ImageDownloader,
		ConfigurableImageDownloader {

	/**
	 * Tag id meaning no custom binding; it equals the -1 that
	 * setCustomBindingTagIdForImageViewAndTask checks to switch back to drawable binding.
	 */
	public static final int INVALID_BINDING_ID = -1;
	static final int DEFAULT_MAX_THREAD_COUNT = 10;
	/**
	 * Milliseconds passed to Handler.postDelayed before the status timer runs.
	 */
	public static final int DEFAULT_DELAY_BEFORE_DEBUG = 1000;

	private ImageMemoryCacherImpl imageMemoryCacher;

	/**
	 * When null, downloadImage skips file caching and fetches straight over HTTP with
	 * downloadBitmap.
	 */
	private ImageFileCacher imageFileCacher = null;
	private AdditionalOption additionalOption = AdditionalOption.EMPTY;
	private OnLoadListener onLoadListener = null;
	OnDownloadExceptionListener onExceptionListener;
	/**
	 * Told to hold when a network fetch starts, and to resume when a load completes while
	 * taskQueue is empty.
	 */
	private BackgroundImageDownloader backgroundImageDownloader;

	/**
	 * When true, a task is bound through a view tag keyed by customBindingTagId instead of a
	 * DownloadedDrawable placeholder, so the view keeps its current image during the download.
	 */
	private boolean useCustomBindingForImageViewAndTask = false;
	private int customBindingTagId = INVALID_BINDING_ID;

	/**
	 * availableThreadCount counts free slots as changed by the task callbacks, while
	 * runningThreadCount counts tasks actually inside doInBackground; the timer uses the gap
	 * between them to restore slots.
	 */
	int maxThreadCount = DEFAULT_MAX_THREAD_COUNT;
	int availableThreadCount = maxThreadCount;
	AtomicInteger runningThreadCount = new AtomicInteger(0);

	/**
	 * Tasks waiting for a free slot, taken in FIFO order; cancelTask removes every occurrence of a
	 * task from it.
	 */
	LinkedList<BitmapDownloaderTask> taskQueue = new LinkedList<ImageDownloaderImpl.BitmapDownloaderTask>();
	/**
	 * Tasks polled while another task held the same key URL in progress; they wait here instead of
	 * starting a second fetch of the same image.
	 */
	HashSet<BitmapDownloaderTask> duplicatedTaskSet = new HashSet<ImageDownloaderImpl.BitmapDownloaderTask>();
	DownloadingHolder downloadingHolder = new DownloadingHolder();

	/**
	 * Posted when parked tasks went back into the queue, so the queue is drained again on a later
	 * handler pass rather than inside the current handleQueue call.
	 */
	private final Runnable retryHandleQueue = new Runnable() {
		public void run() {
			if (ImageLogger.canDebug()) {
				ImageLogger.debug("*** retry handleQueue");
			}
			handleQueue();
		}
	};
	DownloadableToFileCacheFactory downloadableToFileCacheFactory = new DownloadableToFileCacheFactoryDefaultImpl();
	private int imageViewBackgroundColor = 0;
	private BitmapFactory.Options options;
	
	/**
	 * A Handler made with no Looper argument uses the Looper of the constructing thread, so the
	 * timer and retry Runnables run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Watchdog run delayBeforeTimer after the latest download call. If no task is inside
	 * doInBackground but free slots are below the maximum, a slot was never returned, so all are
	 * restored, the timer rearmed and the queue drained; for example max 10, available 7, running
	 * 0 gives available 10. Otherwise it only logs heap and cache state when info logging is on.
	 */
	private final Runnable timer = new Runnable() {

		@Override
		public void run() {
			infoStatus();

			if (runningThreadCount.get() == 0
					&& maxThreadCount != availableThreadCount) {
				ImageLogger.warn(String.format("available thread depleted"));
				availableThreadCount = maxThreadCount;
				resetTimer();
				handleQueue();
			} else {
				if (ImageLogger.canInfo() == false) {
					return;
				}
				AssertException.assertNotNull(imageMemoryCacher);
				MemoryProfileHelper.infoHeapMemoryInfo("none");
				ImageLogger.info(imageMemoryCacher);
				ImageLogger.info(imageFileCacher);
			}
		}
	};

	private int delayBeforeTimer = DEFAULT_DELAY_BEFORE_DEBUG;

	/**
	 * Returns false only when the view is already bound to a task for this same url, so the caller
	 * starts no duplicate. A bound task for another url, or with a null url, is cancelled and true
	 * returned, as it is when no task is bound.
	 */
	private boolean cancelPotentialDownload(String url, ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			final String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				cancelTask(bitmapDownloaderTask);
			} else {
				ImageLogger.debug("url is already being downloaded : "
						+ url);
				return false;
			}
		}
		return true;
	}

	public ImageDownloaderImpl() {
		imageMemoryCacher = new ImageMemoryCacherImpl();
	}

	/**
	 * hardCacheCapacity is handed to the memory cache; the no-argument constructor leaves that
	 * cache at its own default.
	 */
	public ImageDownloaderImpl(int hardCacheCapacity) {
		imageMemoryCacher = new ImageMemoryCacherImpl(hardCacheCapacity);
	}

	public void setImageFileCacher(ImageFileCacher imageFileCacher) {
		this.imageFileCacher = imageFileCacher;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	public void setBackgroundImageDownloader(
			BackgroundImageDownloader backgroundImageDownloader) {
		this.backgroundImageDownloader = backgroundImageDownloader;
	}

	public void setOnDownloadExceptionListener(
			OnDownloadExceptionListener onExceptionListener) {
		this.onExceptionListener = onExceptionListener;
	}

	public void setAdditionalOption(AdditionalOption additionalOption) {
		this.additionalOption = additionalOption;
	}

	/**
	 * Each shorter download overload fills missing arguments from the fields set by the setters
	 * and ends in the six-argument form.
	 */
	public void download(String url, ImageView imageView) {
		download(url, imageView, onLoadListener);
	}

	/**
	 * After notifying the listener, resumes background downloading once no task waits in the
	 * queue, pairing with holdBackgroundDownload at the start of each network fetch.
	 */
	protected void executeOnLoadCompletedListener(String url,
			OnLoadCompletedListener onLoadListener, ImageView iv,
			boolean success, SafeBitmap safeBitmap) {
		if (onLoadListener != null) {
			onLoadListener.onLoadCompleted(iv, success, safeBitmap);
		}
		if (taskQueue.isEmpty() && null != backgroundImageDownloader) {
			backgroundImageDownloader.resume();
		}
	}

	public void download(String url, ImageView imageView,
			OnLoadListener onLoadListener) {
		download(url, imageView, onLoadListener, additionalOption,
				onExceptionListener);
	}

	@Override
	public void download(String url, ImageView imageView,
			OnLoadListener onLoadListener, AdditionalOption additionalOption,
			OnDownloadExceptionListener exceptionListener) {
		download(url, imageView, onLoadListener, additionalOption,
				exceptionListener, null);
	}

	/**
	 * Starts an asynchronous download of the specified image and binds it to
	 * the provided ImageView.
	 * 
	 * @param url
	 *            The URL of the image to download.
	 * @param imageView
	 *            The ImageView to bind the downloaded image to.
	 */
	private void forceDownload(String url, ImageView imageView,
			OnLoadListener onLoadListener, AdditionalOption additionalOption,
			OnDownloadExceptionListener exceptionListener,
			ImageBuilder imageBuilder) {
		// If the view already waits for this very url, nothing new is queued and onPreReserved is
		// not called.
		if (cancelPotentialDownload(url, imageView)) {
			if (onLoadListener != null) {
				onLoadListener.onPreReserved(imageView, url);
			}
			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView,
					url, onLoadListener, additionalOption, exceptionListener,
					imageBuilder);
			// Binding before queueing lets a later download or cancel on the same view find and
			// cancel this task, and lets markTaskCompleted drop the result if the view was rebound
			// meanwhile.
			bindImageViewAndTask(imageView, task);
			pushTaskIntoQueue(task);
		}
	}

	private void bindImageViewAndTask(ImageView imageView,
			BitmapDownloaderTask task) {
		if (this.useCustomBindingForImageViewAndTask) {
			imageView.setTag(this.customBindingTagId, new WeakReference<BitmapDownloaderTask>(task));
		} else {
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task, this.imageViewBackgroundColor);
			imageView.setImageDrawable(downloadedDrawable);
		}
	}
	
	/**
	 * Any id other than -1 turns tag binding on and -1 turns it off. After a switch,
	 * getBitmapDownloaderTask looks only in the new place, so tasks bound the other way are no
	 * longer found.
	 */
	public void setCustomBindingTagIdForImageViewAndTask(int tagId) {
		this.customBindingTagId = tagId;
		this.useCustomBindingForImageViewAndTask = (tagId != -1);
	}

	/**
	 * Also resets the free-slot count to the new maximum, whatever tasks are already running.
	 */
	public void setMaxThreadCount(int maxCount) {
		maxThreadCount = maxCount;
		availableThreadCount = maxThreadCount;
	}

	/**
	 * The decision uses only availableThreadCount; the difference from runningThreadCount is
	 * computed just for a debug message when more tasks run than the maximum allows.
	 */
	private boolean isThreadAvailable() {
		int actualAvailalbeThreadCount = maxThreadCount
				- runningThreadCount.get();
		if (actualAvailalbeThreadCount < 0 && ImageLogger.canDebug()) {
			ImageLogger.debug(String.format(
					"** actualAvailalbeThreadCount (%d),  availableThreadCount(%d) > 0 ",
					actualAvailalbeThreadCount, availableThreadCount));
		}
		return availableThreadCount > 0;
	}

	/**
	 * Called as a task starts: lowers the free-slot count by one, never below zero.
	 */
	private void incrementThreadCount() {
		availableThreadCount--;
		if (availableThreadCount < 0) {
			availableThreadCount = 0;
		}
	}

	/**
	 * Called as a task ends: raises the free-slot count, capped at maxThreadCount so a late
	 * callback after reset or setMaxThreadCount cannot exceed the maximum.
	 */
	private void decrementThreadCount() {
		availableThreadCount++;
		if (availableThreadCount > maxThreadCount) {
			availableThreadCount = maxThreadCount;
		}
	}

	/**
	 * Cancelled and already-run tasks are dropped. A task whose key is now in the memory cache is
	 * completed here without a thread, and one whose key another task is downloading is parked.
	 * Parked tasks are revisited after the loop.
	 */
	void handleQueue() {
		while (isThreadAvailable()) {
			BitmapDownloaderTask task = taskQueue.poll();
			if (task == null) {
				break;
			}
			if (task.cancelled()) {
				continue;
			}
			if (task.executedOnce()) {
				ImageLogger.warn("task is already executed once : " + task);
				continue;
			}
			SafeBitmap safeBitmap = imageMemoryCacher
					.getSafeBitmapFromCache(task.keyUrl);
			// A hit here means another task cached this key while this one waited, so the result
			// is applied without starting a thread.
			if (safeBitmap != null) {
				ImageView iv = task.getImageViewSafely();
				cancelPotentialDownload(task.url, iv);
				downloadingHolder.completed(task.keyUrl);
				task.markTaskCompleted(safeBitmap);
				continue;
			}
			if (downloadingHolder.isInProgress(task.keyUrl)) {
				if (ImageLogger.canDebug()) {
					ImageLogger.debug("* duplicated url : " + task.keyUrl);
				}
				duplicatedTaskSet.add(task);
				continue;
			}
			// executeOnExecutor calls onPreExecute synchronously, which takes a slot and registers
			// the key, so the next loop pass already sees this task in the slot count and the
			// duplicate check.
			executeTaskSafely(task);
		}
		handleDuplicatedTask();
	}

	private void executeTaskSafely(BitmapDownloaderTask task) {
		try {
			if (ImageLogger.canDebug()) {
				ImageLogger.debug("* execute " + task);
			}
			// From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread
			// pool executor is named to let tasks run concurrently; older versions already run
			// them in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} catch (RejectedExecutionException e) {
			ImageLogger.warn("RejectedExecutionException occurred : ", e);
			task.onPostExecutedSafely();
			taskQueue.clear();
		} catch (Exception e) {
			ImageLogger.warn("can not execute task : ", e);
			task.onPostExecutedSafely();
		}
	}

	/**
	 * Runs after each queue pass. Parked tasks whose key has finished are removed from the set,
	 * and if any went back into the queue one retry is posted, replacing a retry still pending.
	 */
	private void handleDuplicatedTask() {

		if (duplicatedTaskSet.size() == 0) {
			return;
		}

		if (ImageLogger.canDebug()) {
			ImageLogger.debug(String.format(
					"handleDuplicatedTask (duplicatedTaskSet = %s, maxThreadCount = %d)",
					duplicatedTaskSet, maxThreadCount));
		}
		boolean retryFlag = false;
		ArrayList<BitmapDownloaderTask> completedTaskList = new ArrayList<ImageDownloaderImpl.BitmapDownloaderTask>();
		retryFlag = processDuplicatedTask(completedTaskList);

		for (BitmapDownloaderTask task : completedTaskList) {
			duplicatedTaskSet.remove(task);
		}
		if (retryFlag) {
			handler.removeCallbacks(retryHandleQueue);
			handler.post(retryHandleQueue);
		}
		if (ImageLogger.canDebug()) {
			ImageLogger.debug("duplicatedTaskSet.size : "
					+ duplicatedTaskSet.size());
		}
	}

	/**
	 * Iterates over a snapshot, since completion listeners may start downloads that change the
	 * set; a task being handed off leaves the set before it is handled. Tasks whose key is still downloading stay
	 * parked; finished keys either hit the memory cache or are queued for a fresh download (for
	 * example when the first download failed).
	 */
	private boolean processDuplicatedTask(
			ArrayList<BitmapDownloaderTask> completedTaskList) {

		boolean retryFlag = false;
		for (BitmapDownloaderTask task : new ArrayList<BitmapDownloaderTask>(duplicatedTaskSet)) {
			if (!duplicatedTaskSet.contains(task)) {
				continue;
			}
			// Cancelled or view-less tasks are dropped without touching the cache.
			if (task.cancelled() || task.getImageViewSafely() == null) {
				completedTaskList.add(task);
				continue;
			}
			if (downloadingHolder.isInProgress(task.keyUrl)) {
				continue;
			}
			// Listed in completedTaskList too, so the caller's removal pass covers it as well.
			completedTaskList.add(task);
			duplicatedTaskSet.remove(task);

			SafeBitmap safeBitmap = imageMemoryCacher
					.getSafeBitmapFromCache(task.keyUrl);
			if (safeBitmap == null) {
				taskQueue.add(task);
				retryFlag = true;
			} else {
				task.markTaskCompleted(safeBitmap);
			}

		}
		return retryFlag;
	}

	/**
	 * Queues at the tail and drains at once, so with a free slot the task starts within this call.
	 */
	private void pushTaskIntoQueue(BitmapDownloaderTask task) {
		if (ImageLogger.canDebug()) {
			ImageLogger.debug("pushTaskIntoQueue : " + task);
		}
		taskQueue.add(task);
		handleQueue();
	}

	/**
	 * Removes the task from the queue, then cancels it with interruption; the resulting
	 * onCancelled callback returns a slot only if onPreExecute had taken one.
	 */
	private void cancelTask(BitmapDownloaderTask bitmapDownloaderTask) {
		if (ImageLogger.canDebug()) {
			ImageLogger.debug("cancelTask " + bitmapDownloaderTask);
		}
		try {
			while (taskQueue.remove(bitmapDownloaderTask))
				;
		} catch (Exception e) {
			ImageLogger.warn(e);
		}
		bitmapDownloaderTask.cancel(true);
	}

	/**
	 * Same effect as cancelDownload.
	 */
	public void onMovedToScrapHeap(ImageView imageView) {
		ImageLogger.debug("onMovedToScrapHeap");
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		if (bitmapDownloaderTask != null) {
			cancelTask(bitmapDownloaderTask);
		}
	}

	@Override
	public void cancelDownload(ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		if (bitmapDownloaderTask != null) {
			cancelTask(bitmapDownloaderTask);
		}
	}

	/**
	 * Reads the binding made in bindImageViewAndTask; returns null when the view is null, holds no
	 * binding of the current kind, or the weakly held task was collected.
	 */
	private BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			if (this.useCustomBindingForImageViewAndTask) {
				Object tagObj = imageView.getTag(this.customBindingTagId);
				if (tagObj instanceof WeakReference) {
					// Any WeakReference stored under this tag id is taken to point to a task.
					WeakReference<BitmapDownloaderTask> weakRef = (WeakReference<BitmapDownloaderTask>)tagObj;
					return weakRef.get();
				}
			} else {
				Drawable drawable = imageView.getDrawable();
				if (drawable instanceof DownloadedDrawable) {
					DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
					return downloadedDrawable.getBitmapDownloaderTask();					
				}
			}
		}
		return null;
	}

	/**
	 * @see BitmapFactory.Options
	 */
	public void setBitmapOptions(BitmapFactory.Options options) {
		this.options = options;
	}
	
	/**
	 * Always returns a SafeBitmap and logs errors instead of throwing. The SafeBitmap(url) made
	 * first is returned as is for a malformed url, a status other than 200 or a caught error, and
	 * is released when the task was cancelled. The HTTP client is closed in every case.
	 */
	SafeBitmap downloadBitmap(String url, CancelledAware task, AdditionalOption additionalOption,
			OnDownloadExceptionListener onExceptionListener) {
		// Resuming happens later in executeOnLoadCompletedListener, once the queue is empty.
		holdBackgroundDownload();
		if (ImageLogger.canDebug()) {
			ImageLogger.debug(String.format("downloadBitmap (%s)", url));
		}
		AssertException.assertNotNull(task);
		SafeBitmap safeBitmap = new SafeBitmap(url);
		final HttpGet getRequest;
		try {
			getRequest = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			ImageLogger.warn("IllegalArgumentException from " + url, e);
			return safeBitmap;
		}
		if (additionalOption != null) {
			// Lets the option change the request before it is sent.
			additionalOption.onPreRequest(getRequest);
		}
		final HttpClient client = AndroidHttpClient.newInstance();

		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				ImageLogger.warn("Error " + statusCode
						+ " while retrieving bitmap from " + url);
				return safeBitmap;
			}

			safeBitmap = buildSafeBitmap(url, task, safeBitmap, response);
		} catch (OutOfMemoryError ex) {
			ImageLogger.warn("Got oom exception", ex);
			imageMemoryCacher.handleOutOfMemory(ex);
		} catch (Exception e) {
			// Aborting releases the request's connection after a failed read.
			getRequest.abort();
			ImageLogger.warn("Error while retrieving bitmap from " + url, e);
			if (onExceptionListener != null) {
				onExceptionListener.onException(e);
			}
		} finally {
			if ((client instanceof AndroidHttpClient)) {
				((AndroidHttpClient) client).close();
			}
		}
		// A bitmap decoded for a task cancelled meanwhile is released here rather than handed on.
		if (task.cancelled()) {
			safeBitmap.release();
		}
		return safeBitmap;
	}

	/**
	 * Decodes the response body through a CancelableFlushedInputStream tied to the task, with the
	 * options from setBitmapOptions, where null means decoder defaults. The stream is closed and
	 * the entity consumed even if decoding throws; with no entity the passed SafeBitmap comes back
	 * unchanged.
	 */
	private SafeBitmap buildSafeBitmap(String url, CancelledAware task, SafeBitmap safeBitmap,
			HttpResponse response) throws IOException {
		final HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream inputStream = null;
			try {
				inputStream = entity.getContent();
				safeBitmap = new SafeBitmap(BitmapFactory.decodeStream(
						new CancelableFlushedInputStream(inputStream, task),
						null, this.options), url);
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				entity.consumeContent();
			}
		}
		return safeBitmap;
	}

	private void holdBackgroundDownload() {
		if (null != backgroundImageDownloader) {
			backgroundImageDownloader.hold();
		}
	}

	public void setDownloadableToFileCacheFactory(
			DownloadableToFileCacheFactory factory) {
		this.downloadableToFileCacheFactory = factory;
	}

	/**
	 * The actual AsyncTask that will asynchronously download the image.
	 */

	class BitmapDownloaderTask extends AsyncTask<Void, Void, SafeBitmap>
			implements CancelledAware {
		/**
		 * Kept on the task so onCancelled can release whatever doInBackground produced.
		 */
		SafeBitmap safeBitmapForResult;
		/**
		 * True between onPreExecutedSafely and onPostExecutedSafely, so a slot is taken and
		 * returned at most once per run even when several paths call these methods.
		 */
		boolean threadCounted = false;
		/**
		 * Set once the slot is returned; handleQueue skips such tasks because an AsyncTask can be
		 * executed only once.
		 */
		boolean executed = false;
		public final String url;
		/**
		 * Cache and duplicate-detection key derived from url; tasks with different urls but an
		 * equal keyUrl share one download.
		 */
		public final String keyUrl;
		/**
		 * Weak so a queued task does not keep a discarded view alive; once the view is collected
		 * the task counts as cancelled.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private final OnLoadListener onLoadListener;
		private final ImageBuilder imageBuilder;
		private final AdditionalOption additionalOption;
		private final OnDownloadExceptionListener exceptionListener;

		public BitmapDownloaderTask(ImageView imageView, String url,
				OnLoadListener onLoadListener,
				AdditionalOption additionalOption,
				OnDownloadExceptionListener exceptionListener,
				ImageBuilder imageBuilder) {
			this.url = url;
			this.keyUrl = ImageDownloaderHelper.getKeyUrlFromUrl(url);
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			this.onLoadListener = onLoadListener;
			this.imageBuilder = imageBuilder;
			this.additionalOption = additionalOption;
			this.exceptionListener = exceptionListener;
		}

		/**
		 * Get image view safely. Can be null
		 */
		public ImageView getImageViewSafely() {
			return imageViewReference == null ? null : imageViewReference.get();
		}

		public boolean executedOnce() {
			return executed;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("imageView : ")
					.append(imageViewReference.get()).append(", cancelled : ")
					.append(cancelled()).append(", task : ").append(url);
			return builder.toString();
		}

		private void onPreExecutedSafely() {
			if (!threadCounted) {
				threadCounted = true;
				incrementThreadCount();
				downloadingHolder.register(keyUrl);
			}
		}

		/**
		 * Returns the slot, frees the key and drains the queue so waiting and parked tasks can
		 * start; does nothing if no slot is held.
		 */
		public void onPostExecutedSafely() {
			if (threadCounted) {
				threadCounted = false;
				executed = true;
				decrementThreadCount();
				downloadingHolder.completed(keyUrl);
				if (ImageLogger.canDebug()) {
					ImageLogger
							.debug(String
									.format("=== onPostExecutedSafely (used = %d, free  = %d, capacity = %d) ===",
											(maxThreadCount - availableThreadCount),
											availableThreadCount,
											maxThreadCount));
				}
				handleQueue();
			}
		}

		@Override
		protected void onPreExecute() {
			onPreExecutedSafely();
			if (imageViewReference != null) {
				final ImageView imageView = imageViewReference.get();
				if (onLoadListener != null) {
					onLoadListener.onPreExecute(imageView);
				}
			}
		}

		/**
		 * A task whose view has been garbage collected counts as cancelled even if cancel was
		 * never called.
		 */
		public boolean cancelled() {
			return getImageViewSafely() == null ? true : super.isCancelled();
		}

		@Override
		protected SafeBitmap doInBackground(Void... params) {
			safeBitmapForResult = new SafeBitmap(url);
			try {
				if (onLoadListener != null) {
					onLoadListener.onBeginOfTask(getImageViewSafely(), url);
				}
				// Counted only while on the worker thread; the timer compares this count with the
				// free slots.
				runningThreadCount.incrementAndGet();
				safeBitmapForResult = downloadImage(url, keyUrl,
						additionalOption, exceptionListener);
			} catch (Exception e) {
				ImageLogger.warn(e);
				safeBitmapForResult.release();
			} finally {
				if (cancelled()) {
					safeBitmapForResult.release();
				}
				runningThreadCount.decrementAndGet();
				if (onLoadListener != null) {
					onLoadListener.onEndOfTask(getImageViewSafely(), url);
				}
			}
			return safeBitmapForResult;
		}

		/**
		 * With a file cache, a cached file bitmap is returned if present; otherwise the factory's
		 * object fetches into the file cache and, when it reports success, the file is read back.
		 * A FileNotFoundException from that fetch falls back to direct HTTP. Without a file cache
		 * the image is fetched and decoded directly.
		 */
		protected SafeBitmap downloadImage(String url, String keyUrl,
				AdditionalOption additionalOption,
				OnDownloadExceptionListener exceptionListener) {
			SafeBitmap safeBitmap = new SafeBitmap(url);
			if (cancelled()) {
				return safeBitmap;
			}
			if (imageFileCacher != null) {
				safeBitmap = imageFileCacher.getNotNullSafeBitmapFromCache(
						keyUrl, this, imageBuilder);
				if (safeBitmap.getBitmap() != null) {
					return safeBitmap;
				}

				// Background downloading is held before the network fetch, as downloadBitmap does
				// on its own path.
				holdBackgroundDownload();
				try {
					boolean fetched = downloadableToFileCacheFactory
							.getNewInstance(url, imageFileCacher, this,
									exceptionListener, additionalOption,
									imageBuilder).execute();
					if (fetched) {
						safeBitmap = imageFileCacher
								.getNotNullSafeBitmapFromCache(keyUrl, this,
										imageBuilder);
					}
				} catch (FileNotFoundException e) {
					// If file not found, download directly from the url
					return downloadBitmap(url, this, additionalOption,
							exceptionListener);
				}
			} else {
				safeBitmap = downloadBitmap(url, this, additionalOption,
						exceptionListener);
			}
			return safeBitmap;
		}

		@Override
		protected void onCancelled() {
			if (safeBitmapForResult != null) {
				if (ImageLogger.canDebug()) {
					ImageLogger.debug("BitmapDownloaderTask.onCancelled "
							+ safeBitmapForResult);
				}
				safeBitmapForResult.release();
			}
			onPostExecutedSafely();
		}

		@Override
		protected void onPostExecute(SafeBitmap safeBitmap) {
			try {
				if (safeBitmap == null) {
					safeBitmap = new SafeBitmap();
				}

				if (cancelled()) {
					safeBitmap.release();
					return;
				}

				// If another task already cached this key, that bitmap is used and this one
				// released, so the cache keeps one bitmap per key.
				SafeBitmap existingSafeBitmap = imageMemoryCacher
						.getSafeBitmapFromCache(keyUrl);
				if (existingSafeBitmap != null) {
					if (ImageLogger.canInfo()) {
						ImageLogger
								.info("* duplicated bitmap loaded (it will be discarded) : "
										+ safeBitmap.toString());
					}
					safeBitmap.release();
					safeBitmap = existingSafeBitmap;
				} else {
					imageMemoryCacher.addSafeBitmapToCache(keyUrl, safeBitmap);
				}

				markTaskCompleted(safeBitmap);
			} finally {
				// In finally so a listener exception still returns the slot and drains the queue.
				onPostExecutedSafely();
			}
		}

		/**
		 * Shows the bitmap only if the view is alive and still bound to this task; a view rebound
		 * to a newer download drops this result. On success the SafeBitmap stays unreleased
		 * because the view displays it; with no bitmap, the view is cleared, the listener is told
		 * of failure and the SafeBitmap released.
		 */
		public void markTaskCompleted(SafeBitmap safeBitmap) {
			ImageView imageView = getImageViewSafely();
			if (ImageLogger.canDebug()) {
				ImageLogger.debug("markTaskCompleted : " + this);
			}
			if (imageView == null) {
				safeBitmap.release();
				return;
			}
			final BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
			if (this != bitmapDownloaderTask) {
				safeBitmap.release();
				return;
			}

			imageView.setImageBitmap(safeBitmap.getBitmap());
			if (safeBitmap.getBitmap() != null) {
				executeOnLoadCompletedListener(url, onLoadListener, imageView,
						true, safeBitmap);
				return;
			} else {
				executeOnLoadCompletedListener(url, onLoadListener, imageView,
						false, null);
			}
			safeBitmap.release();
		}
	}

	/**
	 * A fake Drawable that will be attached to the imageView while the download
	 * is in progress.
	 * 
	 * <p>
	 * Contains a reference to the actual download task, so that a download task
	 * can be stopped if a new binding is required, and makes sure that only the
	 * last started download process can bind its result, independently of the
	 * download finish order.
	 * </p>
	 */
	private static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		/**
		 * The placeholder shows the color set by setImageViewBackgroundColor while the download
		 * runs.
		 */
		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask, int color) {
			super(color);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	void infoStatus() {
		if (ImageLogger.canInfo() == false) {
			return;
		}
		ImageLogger.info(this);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(String
				.format("runningThreadCount : %d, availableThreadCount / maxThreadCount : %d / %d\n",
						runningThreadCount.get(), availableThreadCount,
						maxThreadCount, taskQueue.size()))
				.append(String
						.format("taskQueue : %s\nduplicatedTaskSet : %s\ndownloadingHolder : %s",
								taskQueue, duplicatedTaskSet, downloadingHolder));
		return builder.toString();
	}

	/**
	 * Removing before posting keeps at most one pending timer and pushes its run back by
	 * delayBeforeTimer on each call.
	 */
	private void resetTimer() {
		handler.removeCallbacks(timer);
		handler.postDelayed(timer, delayBeforeTimer);
	}

	/**
	 * Key URLs currently being downloaded. A set holds each key once, and completed on any task
	 * with that key removes it.
	 */
	public static class DownloadingHolder {
		HashSet<String> keyUrlSetInDownloading = new HashSet<String>();

		public void register(String keyUrl) {
			keyUrlSetInDownloading.add(keyUrl);
		}

		public void completed(String keyUrl) {
			keyUrlSetInDownloading.remove(keyUrl);
		}

		public boolean isInProgress(String keyUrl) {
			return keyUrlSetInDownloading.contains(keyUrl);
		}

		@Override
		public String toString() {
			return keyUrlSetInDownloading.toString();
		}

		public void clear() {
			keyUrlSetInDownloading.clear();
		}
	}

	@Override
	public int getMaxThreadCount() {
		return maxThreadCount;
	}

	@Override
	public ImageFileCacher getImageFileCacher() {
		return this.imageFileCacher;
	}

	@Override
	public void  setImageMemoryCacher(ImageMemoryCacherImpl imageMemoryCacher){
		AssertException.assertNotNull(imageMemoryCacher);
		this.imageMemoryCacher = imageMemoryCacher;
	}
	
	@Override
	public ImageMemoryCacherImpl getImageMemoryCacher() {
		return imageMemoryCacher;
	}

	/**
	 * Drops waiting and parked tasks and forgets in-flight keys and slot usage; running tasks go
	 * on, and their later slot returns are capped at maxThreadCount.
	 */
	@Override
	public void clearTasks() {
		if (ImageLogger.canInfo()) {
			ImageLogger.info("=== clearTasks ===");
		}
		taskQueue.clear();
		reset();
	}

	private void reset() {
		duplicatedTaskSet.clear();
		downloadingHolder.clear();
		availableThreadCount = maxThreadCount;
	}

	@Override
	public void download(String url, ImageView imageView,
			ImageBuilder imageBuilder) {
		download(url, imageView, onLoadListener, imageBuilder);
	}

	@Override
	public void download(String url, ImageView imageView,
			OnLoadListener onLoadListener, ImageBuilder imageBuilder) {
		download(url, imageView, onLoadListener, additionalOption,
				onExceptionListener, imageBuilder);
	}

	/**
	 * A blank url reports failure at once. A memory-cache hit is shown synchronously and reported
	 * as success; a miss goes through forceDownload. Each non-blank call also postpones the status
	 * timer.
	 */
	@Override
	public void download(String url, ImageView imageView,
			OnLoadListener onLoadListener, AdditionalOption additionalOption,
			OnDownloadExceptionListener exceptionListener,
			ImageBuilder imageBuilder) {

		AssertException.assertNotNull(imageView);

		if (StringUtils.isBlank(url)) {
			executeOnLoadCompletedListener(url, onLoadListener, imageView,
					false, null);
			return;
		}
		resetTimer();
		SafeBitmap safeBitmap = imageMemoryCacher
				.getSafeBitmapFromCache(ImageDownloaderHelper
						.getKeyUrlFromUrl(url));
		if (safeBitmap == null) {
			forceDownload(url, imageView, onLoadListener, additionalOption,
					exceptionListener, imageBuilder);
		} else {
			// In tag-binding mode setImageBitmap leaves an older task bound, so a task for another
			// url is cancelled here; otherwise it could still set its own bitmap when it finishes.
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(safeBitmap.getBitmap());
			executeOnLoadCompletedListener(url, onLoadListener, imageView,
					true, safeBitmap);
			return;
		}
	}

	/**
	 * Only used for the placeholder drawable in the default binding mode.
	 */
	public void setImageViewBackgroundColor(int color) {
		this.imageViewBackgroundColor = color;
	}
}
