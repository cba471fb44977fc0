/*
 * Builds one filtered thumbnail per FilterType on a background thread and delivers each to the
 * ImageView waiting for it. changeBitmap scales a new original and starts the thread once; the
 * thread waits, makes a rotated/flipped copy, queues every type, then loops: take a type, filter
 * the rotated copy, cache it under a URI key. Each result is posted to the Handler, whose
 * notifyThumbnailReady finds the ImageView registered by getThumbnail and sets the bitmap.
 * SafeBitmaps are reference counted, so each use is bracketed by increase and release.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.EnumMap;
import java.util.concurrent.LinkedBlockingQueue;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.deco.listener.OnThumbnailListener;

public class ThumbnailMakerImpl implements ThumbnailMaker, Runnable {

	/**
	 * Milliseconds the worker sleeps before its first pass; the rotation delay is not read here.
	 */
	static final int FILTER_THUMBNAIL_INITIAL_DELAY = 500;
	final static int ROTATION_DELAY = 200;

	static final String ORIG_BITMAP_URI = "thumbnail_original";
	static final String ROTATED_BITMAP_URI = "rotated_thumbnail_original";

	private Thread thread;

	private SafeBitmap origSafeBitmap = new SafeBitmap(ORIG_BITMAP_URI);
    private SafeBitmap rotatedSafeBitmap = new SafeBitmap(
			ROTATED_BITMAP_URI);

	private final CancelledAware owner;
	private final FilterParamAware filterParam;
	private OnThumbnailListener onThumbnailListener;

	private final Handler handler;
	private final OnLoadListener onLoadListener = new OnLoadListenerImpl();

	/**
	 * Pending filter types for the worker; reserve keeps each type in it at most once.
	 */
	LinkedBlockingQueue<FilterType> queue = new LinkedBlockingQueue<FilterType>();
    /**
     * One waiting ImageView per type; registering a second view for the same type replaces the
     * first.
     */
    EnumMap<FilterType, ImageView> filterTypeToImageViewMap = new EnumMap<FilterType, ImageView>(
			FilterType.class);
    /**
     * Room for one cached thumbnail per FilterType plus two more entries.
     */
    private final ImageMemoryCacherImpl thumbailImageMemoryCacher = new ImageMemoryCacherImpl(
			FilterType.values().length + 2);

	public ThumbnailMakerImpl(CancelledAware owner, FilterParamAware filterParam,
			OnThumbnailListener onThumbnailListener) {
		// A Handler made here posts to this thread's Looper, so posted callbacks touch views on
		// this thread rather than the worker.
		this.handler = new Handler();
		this.owner = owner;
		this.filterParam = filterParam;
		this.onThumbnailListener = onThumbnailListener;
	}

	private SafeBitmap getOrigSafeBitmap() {
		return origSafeBitmap;
	}

	private SafeBitmap getRotatedSafeBitmap() {
		return rotatedSafeBitmap;
	}

	/**
	 * A null source bitmap leaves the original wrapping null, which notifyTransformed then logs
	 * and skips.
	 */
	private void initSafeBitmap(SafeBitmap safeBitmap) {

		Bitmap thumbnail = safeBitmap.getBitmap();
		if (thumbnail != null) {
			thumbnail = FilterHelper.makeThumbnailFromOriginal(thumbnail);
		}

		final SafeBitmap old = origSafeBitmap;
		this.origSafeBitmap = new SafeBitmap(thumbnail,
				ORIG_BITMAP_URI);
		old.release();

		// The worker starts on the first call only; later calls just swap the original.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Removing first moves an already queued type to the tail instead of queueing it twice; the
	 * queue is unbounded, so put does not wait.
	 */
	void reserve(FilterType filterType) {

		queue.remove(filterType);

		try {
			queue.put(filterType);
		} catch (InterruptedException e) {
			ImageLogger.warn(e);
		}
	}

	/**
	 * Holds a reference on both bitmaps for the duration, so neither is freed while in use.
	 */
	public synchronized void notifyTransformed(FilterType filterType) {

		final SafeBitmap orig = getOrigSafeBitmap();
		orig.increase();

		final SafeBitmap oldRotated = getRotatedSafeBitmap();
		oldRotated.increase();

        try {

			final Bitmap origBitmap = orig.getBitmap();
			if (origBitmap == null) {
				ImageLogger.warn("ThumbnailMakerThread.notifyTransformed bitmap is null");
				return;
			}

			final Matrix matrix = new Matrix();
			matrix.preRotate(filterParam.getRotatedDegrees());
			// Rotation is applied first, then a horizontal mirror when flipped.
			matrix.postScale(filterParam.isFlipped() ? -1 : 1, 1);

			Bitmap rotated =
					Bitmap.createBitmap(origBitmap, 0, 0,
					origBitmap.getWidth(), origBitmap.getHeight(), matrix, true);

			rotated = ImageUtils.get32bitBitmap(rotated);
			// createBitmap and get32bitBitmap can return their input, so a copy keeps the rotated
			// and original SafeBitmaps from wrapping the same Bitmap.
			if (origBitmap == rotated) {
				rotated = origBitmap.copy(origBitmap.getConfig(), true);
			}

			// Drops the field's reference to the old rotated bitmap; the release in finally pairs
			// with the increase above.
			oldRotated.release();
           	rotatedSafeBitmap = new SafeBitmap(rotated, ROTATED_BITMAP_URI);

			// Cached thumbnails came from the old rotation, so they are dropped and the queue
			// rebuilt with filterType first and every other type after it.
			thumbailImageMemoryCacher.clearCache(true);
			queue.clear();
			reserve(filterType);

			for (FilterType f: FilterType.values()) {
				if (!f.equals(filterType)) {
					reserve(f);
				}
			}

		} finally {
			oldRotated.release();
			orig.release();
		}
	}

	public void notifyUpdated(FilterType filterType) {
		// just reserve the next task
		reserve(filterType);
	}

	public void getThumbnail(ImageView image, FilterType filterType) {

		final SafeBitmap safeBitmap = getRotatedSafeBitmap();

		if (safeBitmap != null) {
			final String thumbnailUri =
					FilterHelper.getURIFromResource(safeBitmap, filterType);

			// Shows the unfiltered rotated thumbnail as a placeholder until the filtered one is
			// ready.
			onLoadListener.onPreLoaded(image, thumbnailUri, safeBitmap);
			FilterHelper.linkImageViewAndFilterType(image, filterType);

			reserveNotification(image, filterType);

			// An already cached result completes at once; otherwise notifyThumbnailReady will do
			// it when the worker finishes this type.
			SafeBitmap cached = thumbailImageMemoryCacher.getSafeBitmapFromCache(thumbnailUri);
			if (cached != null) {
				onLoadListener.onLoadCompleted(image, true, cached);
			}
		}
	}

	public void run() {

		if (ImageLogger.canInfo()) {
			ImageLogger.info("=== ThumbnailMakerThread started ===");
		}

		SystemClock.sleep(FILTER_THUMBNAIL_INITIAL_DELAY);

		try {

			notifyTransformed(FilterType.ORIGINAL);
			checkQueue();

		} catch (Exception e) {
			ImageLogger.warn(e);
		}

		if (ImageLogger.canInfo()) {
			ImageLogger.info("=== ThumbnailMakerThread terminated ===");
		}
	}

	/**
	 * An interrupt from release ends the loop through take's InterruptedException; any other
	 * exception is logged so one failing type does not stop the rest.
	 */
	private void checkQueue() {

		while (!Thread.currentThread().isInterrupted()) {
			try {

				FilterType filterType = queue.take();
				final FilterTypeHolder holder = new FilterTypeHolder(
					filterParam.getFilterTypeHolder(filterType));

				doFilter(getRotatedSafeBitmap(), holder);

				// Runs on the Handler's thread, after the result has already been cached.
				handler.post(new Runnable() {
					public void run() { notifyThumbnailReady(holder.filterType); } });

			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
                ImageLogger.warn(e);
            }
		}
	}

	private void doFilter(SafeBitmap thumbBitmap, FilterTypeHolder filterTypeHolder) {

		thumbBitmap.increase();

		try {
			final String thumbnailUri = FilterHelper
					.getURIFromResource(thumbBitmap, filterTypeHolder.filterType); // 썸네일의 필터링된 비트맵 메모리 캐시용 키.

			doFilter(thumbBitmap, filterTypeHolder, thumbnailUri);

		} finally {
			thumbBitmap.release();
		}
	}

	/**
	 * A new filter object per call, so the worker shares no blend helper with other callers.
	 */
	private void doFilter(SafeBitmap thumbBitmap, FilterTypeHolder filterTypeHolder, final String thumbnailUri) {

		final HandyFilter handyFilter = new HandyFilterImpl();

		final Bitmap bitmap = thumbBitmap.getBitmap();
		final Bitmap result = handyFilter.doFilterWithHolder(bitmap, filterTypeHolder);

		final SafeBitmap filtered;
		// When the filter changed nothing it returns the same Bitmap, so the thumbnail is copied
		// under the filtered URI to give the cache its own SafeBitmap.
		if (bitmap == result)  {
			filtered = thumbBitmap.copy(thumbnailUri);
		} else {
            filtered = new SafeBitmap(result, thumbnailUri);
		}

		thumbailImageMemoryCacher.addSafeBitmapToCache(thumbnailUri, filtered);
		// Drops this method's reference once the cache has been handed the bitmap.
		filtered.release();
	}

	void reserveNotification(ImageView image, FilterType filterType) {
		 filterTypeToImageViewMap.put(filterType, image);
	}

	void notifyThumbnailReady(final FilterType filterType) {

		// After the owner is cancelled, results are discarded and the cache is emptied.
		if (owner.cancelled()) {
			thumbailImageMemoryCacher.clearCache(true);
			return;
		}

		final ImageView image = filterTypeToImageViewMap.get(filterType);
		if (image == null) {
			return;
		}

		// The view is updated only if FilterHelper still reports it linked to this type, so a view
		// linked to another type since getThumbnail keeps its content.
		if (FilterHelper.isImageViewLinkedWithFilterType(image, filterType)) {
			executeOnLoadCompleted(image, filterType);
		}

		if (onThumbnailListener != null) {
			onThumbnailListener.onThumbnailCompleted(filterType);
		}
	}

	void executeOnLoadCompleted(ImageView image, FilterType filterType) {
		final SafeBitmap safeBitmap = getRotatedSafeBitmap();

		final String thumbnailUri = FilterHelper.getURIFromResource(safeBitmap, filterType);

		SafeBitmap filtered = thumbailImageMemoryCacher
				.getSafeBitmapFromCache(thumbnailUri);

		if (filtered != null) {
			image.setImageBitmap(filtered.getBitmap());
			onLoadListener.onLoadCompleted(image, true, filtered);

		} else {

			image.setImageBitmap(null);
			onLoadListener.onLoadCompleted(image, false, null);
		}

	}

	/**
	 * Falls back to the unfiltered rotated thumbnail, taking a reference on it that the caller is
	 * then left holding.
	 */
	public SafeBitmap getThumbnail(FilterType filterType) {

		final SafeBitmap safeBitmap = getRotatedSafeBitmap();
		if (safeBitmap == null) return null;

		final String thumbnailUri = FilterHelper.getURIFromResource(safeBitmap, filterType);

		SafeBitmap filtered = thumbailImageMemoryCacher
				.getSafeBitmapFromCache(thumbnailUri);

		if (filtered == null) {
			filtered = safeBitmap;
			safeBitmap.increase();
		}

		return filtered;
	}

	public void changeBitmap(SafeBitmap safeBitmap) {
		initSafeBitmap(safeBitmap);
	}

	void cleanUp(boolean releaseBitmap) {

		thumbailImageMemoryCacher.clearCache(releaseBitmap);

		if (releaseBitmap) {
			origSafeBitmap.release();
			rotatedSafeBitmap.release();
		}
	}

	/**
	 * Empties the cache without releasing the bitmaps; the original and rotated thumbnails stay
	 * usable.
	 */
	public void cleanUpMemory() {
		cleanUp(false);
	}

	/**
	 * Interrupting the worker stops its loop; the cache and both source bitmaps are then released.
	 */
	public void release() {

		if (thread != null) {
			thread.interrupt();
		}

		cleanUp(true);
	}

}
