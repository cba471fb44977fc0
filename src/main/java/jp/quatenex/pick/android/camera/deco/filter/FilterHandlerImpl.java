/*
 * Applies photo filters to an original bitmap on a single background worker thread and posts each
 * result to an ImageView through the UI Handler. Requests from the public methods are turned into
 * FilterRunnable tasks through reserveFilter and put into a queue that holds only the newest
 * pending task. The worker takes each task, holds a reference to the current original SafeBitmap
 * while the task runs, and releases it afterwards. Filter settings live in one FilterTypeHolder
 * per FilterType, and rotation and flip are shared atomics that the worker reads when it runs a
 * task. init must be called before any request is accepted; cleanUp undoes it.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressDialog;
import jp.quatenex.pick.android.camera.common.preference.FilterPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.util.ImageBlendHelper;
import jp.quatenex.pick.android.common.exception.CancelledException;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

/**
 * Also serves as the CancelledAware source; cancelled() reports the flag that cleanUp sets and
 * init clears.
 */
public class FilterHandlerImpl implements FilterHandler,
    CancelledAware {

  /**
   * Pause in milliseconds after every task from the queue, including tasks answered from the
   * cache.
   */
  static final int THREADING_DELAY_BETWEEN_TASK = 100;

  /**
   * Appended to a result's uri when the result has been blended for opacity or adjusted for
   * brightness, contrast and saturation, so it is not named like the plain filtered bitmap.
   */
  private static final String RESULT_BITMAP_URI_PREFIX = "_opacity_bcs";

  private final Context context;

  private final ImageBlendHelper imageBlendHelper;

  private final ImageView iv;

  /**
   * Starts as an empty SafeBitmap so the worker and cleanUp can call increase and release before
   * init has set a real bitmap.
   */
  private SafeBitmap origSafeBitmap = new SafeBitmap();

  Thread filterThreadWithQueue;

  /**
   * Indexed by FilterType.ordinal(); the constructor fills every slot in declaration order, so the
   * loop index and ordinal match.
   */
  FilterTypeHolder[] filterTypeHolders = new FilterTypeHolder[FilterType
      .values().length];

  HandyFilter handyFilter = new HandyFilterImpl();

  /**
   * Created without a Looper argument, so it posts to the Looper of the thread that runs the
   * constructor, normally the UI thread.
   */
  Handler handler = new Handler();

  /**
   * Unbounded, so put does not block; reserveFilter clears it first, so at most one task waits
   * while another runs.
   */
  LinkedBlockingQueue<FilterRunnable> queue = new LinkedBlockingQueue<FilterRunnable>();

  /**
   * Written by cleanUp and init on the caller's thread and read through cancelled(), hence
   * volatile.
   */
  volatile boolean cancelled = false;

  private OnStateChangedListener onStateChangedListener;
  /**
   * Gates every request through checkInited; init sets it, and cleanUp clears it after releasing
   * the original bitmap.
   */
  private volatile boolean inited = false;

  /**
   * Shared cache for filtered results, keyed by uri; bypassed when a task has ignoreMemCache set.
   */
  ImageMemoryCacherImpl imageMemoryCacher;

  /**
   * Read by the worker at the moment a task runs, not when it is reserved, so the newest rotate or
   * flip call wins.
   */
  AtomicInteger curDegrees = new AtomicInteger(0);
  AtomicBoolean curFlipped = new AtomicBoolean(false);

  /**
   * Builds every holder first, then starts the worker; requests reserved before the background
   * opacity load finishes use whatever opacity the holders had at construction.
   */
  public FilterHandlerImpl(ImageView iv,
      OnStateChangedListener onStateChangedListener, final Context context,
      final boolean beautyMode) {
    this.iv = iv;
    this.onStateChangedListener = onStateChangedListener;
    this.context = context;
    this.imageBlendHelper = new ImageBlendHelper();

    int index = 0;
    for (FilterType ft : FilterType.values()) {
      this.filterTypeHolders[index++] = new FilterTypeHolder(ft);
    }

    // load the stored opacity of each filter in the background
    HandyExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Runs on another thread and writes opacity into the holders already created above;
        // beautyMode chooses which set of stored opacities is read.
        int index = 0;
        for (FilterType ft : FilterType.values()) {
          if (beautyMode) {
            filterTypeHolders[index++].opacity = FilterPreferenceAsyncImpl
                .instance().getBeautyFilterOpacity(ft);
          } else {
            filterTypeHolders[index++].opacity = FilterPreferenceAsyncImpl
                .instance().getFilterOpacity(ft);
          }
        }
      }
    });

    // Looked up by bean name from the shared container, so other users of the same bean see the
    // clearCache calls made here.
    this.imageMemoryCacher = BeanContainerImpl.instance().getBean(
        "bigImageMemoryCacher", ImageMemoryCacherImpl.class);

    // The worker blocks on queue.take until the first request, so starting it before init is
    // harmless.
    this.filterThreadWithQueue = new FilterThreadWithQueue();
    this.filterThreadWithQueue.start();
  }

  @Override
  public void replaceFilterTypeHolder(FilterType ft,
      FilterTypeHolder filterTypeHolder) {
    // Replaces the shared slot; tasks already reserved keep the holder copy they were built with.
    this.filterTypeHolders[ft.ordinal()] = filterTypeHolder;
  }

  @Override
public synchronized FilterTypeHolder getFilterTypeHolder(FilterType ft) {
    return this.filterTypeHolders[ft.ordinal()];
  }

  private Runnable updateUICallback;

  /**
   * Handed to every FilterResultUpdater created in updateUI; returns this so calls can be chained.
   */
  public FilterHandler setUpdateUICallback(Runnable updateUICallback) {
    this.updateUICallback = updateUICallback;
    return this;
  }

  /**
   * Uses the filter's ordinal as the linkId, so repeated requests for one filter share an id,
   * unlike changeBitmap, which uses a random one.
   */
  @Override
  public void reserveFilter(FilterType ft, boolean applyNewRandomFlag,
      FilterCallback callback) {
    reserveFilter(ft, applyNewRandomFlag, false, false, ft.ordinal(), false,
        callback);
  }

  void reserveFilter(FilterType ft, boolean applyNewRandomFlag,
      boolean rotated, boolean flipped, FilterCallback callback) {
    reserveFilter(ft, applyNewRandomFlag, rotated, flipped, ft.ordinal(),
        false, callback);
  }

  /**
   * Silently drops the request when init has not been called, after logging a warning.
   */
  void reserveFilter(FilterType type, boolean applyNewRandomFlag,
      boolean rotated, boolean flipped, int linkId, boolean ignoreMemCache,
      FilterCallback callback) {
    if (checkInited()) {
      FilterTypeHolder holder = getFilterTypeHolder(type);

      ImageLogger.info("=== reserveFilter " + holder.toString());

      // Ties the view to linkId before the task is queued; the same linkId travels through the
      // task to FilterResultUpdater.
      FilterHelper.linkImageViewAndLinkId(iv, linkId);
      // The task gets its own FilterTypeHolder built from the stored one instead of the stored
      // instance; showProgressIfNeeded is true for every queued request.
      reserveFilter(getNewRunnable(new FilterTaskParam(new FilterTypeHolder(
          holder), type, iv, applyNewRandomFlag, rotated, flipped, linkId,
          ignoreMemCache), true, callback));
    }
  }

  /**
   * Replaces whatever task is still waiting; a task already taken by the worker keeps running.
   * Example: three quick opacity changes while one filter runs leave only the third queued.
   */
  @Override
  public void reserveFilter(FilterRunnable runnable) {
    // only the latest request is kept in the queue
    queue.clear();
    try {
      queue.put(runnable);
    } catch (InterruptedException e) {
      ImageLogger.warn(e);
    }
  }

  @Override
  public void adjustBCS(FilterType ft, int brightness, int contrast,
      int saturation, FilterCallback callback) {
    getFilterTypeHolder(ft).setBCS(brightness, contrast, saturation);
    reserveFilter(ft, false, callback);
  }

  @Override
  public void setOpacity(FilterType ft, int opacity, FilterCallback callback) {
    getFilterTypeHolder(ft).setOpacity(opacity);
    reserveFilter(ft, false, callback);
  }

  /**
   * A holder for the ORIGINAL filter gets the auto-level, auto-white-balance and BCS path; every
   * other filter gets the normal filter, opacity and BCS path.
   */
  FilterRunnable getNewRunnable(FilterTaskParam param,
      boolean showProgressIfNeeded, FilterCallback callback) {
    return param.isOriginal() ? new OriginalFilterRunnable(param, callback)
        : new NormalFilterRunnable(param, showProgressIfNeeded, callback);
  }

  /**
   * With ignoreMemCache the result is kept out of the shared cache, so a one-off result never
   * replaces a cached one.
   */
  private void updateMemoryCacher(SafeBitmap safeBitmap, String uri,
      boolean ignoreMemCache) {
    if (ignoreMemCache) {
      return;
    } else {
      imageMemoryCacher.addSafeBitmapToCache(uri, safeBitmap);
    }
  }

  /**
   * Returns null when ignoring the cache, which callers treat as a miss.
   */
  private SafeBitmap getSafeBitmapFromMemCache(String uri, boolean ignoreMemCache) {
    if (ignoreMemCache) {
      return null;
    } else {
      return imageMemoryCacher.getSafeBitmapFromCache(uri);
    }
  }

  /**
   * A second call while inited is ignored, so the first bitmap stays until cleanUp.
   */
  @Override
  public void init(SafeBitmap originalSafeBitmap) {
    if (inited) {
      return;
    }

    // Cleared here so a handler reused after cleanUp reports as not cancelled again.
    cancelled = false;
    setSafeBitmap(originalSafeBitmap);
    inited = true;
  }

  @Override
  public SafeBitmap getOrigSafeBitmap() {
    return this.origSafeBitmap;
  }

  /**
   * Swaps in a copy of the given bitmap, keeping a reference to the old original so it stays alive
   * while cleanUp releases the handler's own reference.
   */
  @Override
  public void changeBitmap(SafeBitmap safeBitmap, FilterType ft,
      boolean chnageBitmapOnlyFlag, FilterCallback callback) {
    SafeBitmap oldSafeBitmap = getOrigSafeBitmap();
    oldSafeBitmap.increase();
    try {
      if (ImageLogger.canInfo())
        ImageLogger.info(String.format("changeBitmap (%s) BEGIN", safeBitmap));
      this.cleanUp(false);
      int linkId;
      // The timestamp makes each copy's uri distinct from earlier swapped bitmaps.
      SafeBitmap newBitmap = safeBitmap.copy("changed_bitmap_" + System.currentTimeMillis());
      this.init(newBitmap);
      // init added the handler's reference, so this drops the reference from copy and leaves the
      // handler as the only holder.
      newBitmap.release();
      // A random id so results of tasks reserved before the swap can be told apart from this one.
      linkId = generateLinkId();
      if (ImageLogger.canInfo())
        ImageLogger.info(String.format("changeBitmap (%s, %s, %d) END",
            newBitmap, ft, linkId));
      // With the flag set, only the bitmap is replaced and nothing is queued; otherwise the filter
      // is rerun without the cache.
      if (chnageBitmapOnlyFlag) {
        return;
      } else {
        reserveFilter(ft, false, false, false, linkId, true, callback);
      }
    } finally {
      oldSafeBitmap.release();
    }
  }

  /**
   * Any int, including negatives; the ordinal-based ids from reserveFilter use the same int space.
   */
  private int generateLinkId() {
    Random random = new Random();
    return random.nextInt();
  }

  private void cancel() {
    cancelled = true;
  }

  /**
   * When not inited, only the optional thread interrupt is done; otherwise the order is cancel,
   * clear cache, optional interrupt, release the original, then mark as not inited.
   */
  @Override
  public void cleanUp(boolean forceToRelease) {
    if (inited == false) {
      releaseIfForceToRelease(forceToRelease);
    } else {
      cancel();
      imageMemoryCacher.clearCache(false);
      releaseIfForceToRelease(forceToRelease);
      // Drops the reference taken in setSafeBitmap; the worker holds its own reference while a
      // task uses the bitmap.
      this.origSafeBitmap.release();
      inited = false;
    }
  }

  /**
   * Interrupting ends the worker loop for good; after cleanUp(true) no later request is processed.
   */
  private void releaseIfForceToRelease(boolean forceToRelease) {
    if (forceToRelease && filterThreadWithQueue != null) {
      filterThreadWithQueue.interrupt();
    }
  }

  /**
   * Takes a reference to the new bitmap; refused while inited, so it only works after cleanUp or
   * before the first init.
   */
  private void setSafeBitmap(SafeBitmap safeBitmap) {
    if (inited) {
      ImageLogger.warn("can not set safeBitmap");
      return;
    }
    safeBitmap.increase();
    AssertException.assertNotNull(safeBitmap);
    this.origSafeBitmap = safeBitmap;
  }

  @Override
  public boolean cancelled() {
    return cancelled;
  }

  /**
   * Takes ownership of newResultSafeBitmap: it is released here when the handler is not inited or
   * the post fails, otherwise FilterResultUpdater receives it.
   */
  void updateUI(SafeBitmap newResultSafeBitmap, FilterTypeHolder holder,
      ImageView iv, int linkId, FilterCallback callback) {
    // Returns before the callback and listener, so neither is told about a result that was
    // dropped.
    if (checkInited() == false) {
      newResultSafeBitmap.release();
      return;
    } else if (handler.post(new FilterResultUpdater(this, newResultSafeBitmap,
        iv, imageMemoryCacher, linkId, updateUICallback)) == false) {
      ImageLogger.error("==== message post error ===");
      newResultSafeBitmap.release();
    }
    // Runs on the thread that ran the task, the worker or the caller of changeBitmapSync, not the
    // UI thread, and also after a failed post.
    if (callback != null) {
      callback.filterDone(holder.filterType);
    }
    onStateChangedListener.onStateChanged();
  }

  /**
   * Told which filter finished once its result has been handed to updateUI.
   */
  public interface FilterCallback {
    void filterDone(FilterType filterType);
  }

  /**
   * Auto level and white balance are stored only in the ORIGINAL holder, so this always queues the
   * original filter.
   */
  @Override
  public void doAutoFilter(boolean autoLevel, boolean autoWB,
      FilterCallback callback) {
    FilterType type = FilterType.ORIGINAL;
    getFilterTypeHolder(type).setAutoLevelAndAutoWB(autoLevel, autoWB);
    reserveFilter(type, false, callback);
  }

  @Override
  public void reset(FilterType ft, FilterCallback callback) {
    getFilterTypeHolder(ft).reset();
    reserveFilter(ft, false, callback);
  }

  /**
   * rotated=true makes a random filter skip its cached result; the angle itself is read from
   * curDegrees when the task runs.
   */
  @Override
  public void rotate(FilterType type, int degrees, FilterCallback callback) {
    this.curDegrees.set(degrees);
    reserveFilter(type, false, true, false, callback);
  }

  @Override
  public void flip(FilterType type, boolean flip, FilterCallback callback) {
    this.curFlipped.set(flip);
    reserveFilter(type, false, false, true, callback);
  }

  @Override
  public void rotateAndFlip(FilterType type, int degrees, boolean flip,
      FilterCallback callback) {
    this.curDegrees.set(degrees);
    this.curFlipped.set(flip);
    reserveFilter(type, false, true, true, callback);
  }

  @Override
  public int getRotatedDegrees() {
    return this.curDegrees.get();
  }

  @Override
  public boolean isFlipped() {
    return this.curFlipped.get();
  }

  /**
   * Logs a warning each time it finds the handler not inited, then returns the flag.
   */
  private boolean checkInited() {
    if (inited == false) {
      ImageLogger.warn("not inited");
    }
    return inited;
  }

  @Override
  public int getQueueSize() {
    return this.queue.size();
  }

  /**
   * Unlike setSafeBitmap this does not check inited: it clears the cache, since cached uris belong
   * to the old bitmap, then swaps references.
   */
  private void setSafeBitmapWithCleanup(SafeBitmap safeBitmap) {
    this.imageMemoryCacher.clearCache(false);
    safeBitmap.increase();
    this.origSafeBitmap.release();
    AssertException.assertNotNull(safeBitmap);
    this.origSafeBitmap = safeBitmap;
  }

  /**
   * Filters on the calling thread instead of the queue, without a progress dialog or callback and
   * bypassing the cache; the worker may run a queued task at the same time.
   */
  @Override
  public void changeBitmapSync(SafeBitmap safeBitmap, FilterType filterType) {
    SafeBitmap oldSafeBitmap = getOrigSafeBitmap();
    oldSafeBitmap.increase();

    // Done before the runnable is built, because NormalFilterRunnable derives its uri from the
    // current original bitmap.
    setSafeBitmapWithCleanup(safeBitmap);

    int linkId = generateLinkId();

    FilterTypeHolder holder = getFilterTypeHolder(filterType);

    ImageLogger.info("=== changeBitmapSync " + holder.toString());

    FilterHelper.linkImageViewAndLinkId(iv, linkId);

    FilterRunnable filterRunnable = getNewRunnable(new FilterTaskParam(
        new FilterTypeHolder(holder), filterType, iv, false, false, false, linkId,
        true), false, null);
    // The given bitmap is passed directly; the reference that setSafeBitmapWithCleanup took
    // belongs to the handler.
    filterRunnable.run(safeBitmap);
    oldSafeBitmap.release();
  }

  private Runnable exitListener;

  @Override
  public void setExitListener(Runnable runnable) {
    this.exitListener = runnable;
  }

  /**
   * Immutable bundle of everything one request needs; holder is the task's own holder, not the
   * shared slot.
   */
  static class FilterTaskParam {
    public final FilterTypeHolder holder;
    public final FilterType type;
    public final ImageView iv;
    public final boolean applyNewRandomFlag;
    public final boolean rotated;
    public final boolean flipped;
    public final int linkId;
    public final boolean ignoreMemCache;

    public boolean isOriginal() {
      return this.holder.isOriginal();
    }

    public FilterTaskParam(FilterTypeHolder holder,
        FilterType type, ImageView iv, boolean applyNewRandomFlag,
        boolean rotated, boolean flipped, int linkId,
        boolean ignoreMemCache) {
      this.holder = holder;
      this.type = type;
      this.iv = iv;
      this.applyNewRandomFlag = applyNewRandomFlag;
      this.rotated = rotated;
      this.flipped = flipped;
      this.linkId = linkId;
      this.ignoreMemCache = ignoreMemCache;
    }
  }

  /**
   * run receives the original bitmap with a reference held by the caller; the task must take its
   * own reference for anything it keeps.
   */
  public interface FilterRunnable {
    public void run(SafeBitmap safeBitmap);
  }

  /**
   * Filter path for every filter except ORIGINAL: cache or random check, filtering with optional
   * rotation handling, cache update, opacity, BCS, then the UI.
   */
  class NormalFilterRunnable implements FilterRunnable {

    /**
     * Delay in milliseconds before the progress dialog appears; tasks that end sooner never show
     * it.
     */
    static final int TIME_TO_SHOW_PROGRESS = 500;

    FilterTypeHolder holder;
    String uri;
    ImageView iv;
    boolean newRandomFlag;
    private boolean rotated;
    private boolean flipped;
    int linkId;
    SimpleProgressDialog progressDialog;
    private boolean ignoreMemCache;

    /**
     * Posted with a delay to the UI Handler, so the dialog is created on the Handler's thread.
     */
    Runnable showProgressRunnable = new Runnable() {

      @Override
      public void run() {
        progressDialog = new SimpleProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.show();
      }
    };

    private final boolean showProgressIfNeeded;
    private final FilterCallback callback;

    public NormalFilterRunnable(FilterTaskParam request,
        boolean showProgressIfNeeded, FilterCallback callback) {
      holder = request.holder;
      // The cache key depends on the original bitmap and the filter type, and is fixed when the
      // task is built.
      uri = FilterHelper.getURIFromResource(getOrigSafeBitmap().getBitmap(), holder.filterType);
      iv = request.iv;
      newRandomFlag = request.applyNewRandomFlag;
      rotated = request.rotated;
      flipped = request.flipped;
      linkId = request.linkId;
      ignoreMemCache = request.ignoreMemCache;
      this.showProgressIfNeeded = showProgressIfNeeded;
      this.callback = callback;
    }

    /**
     * Every path ends in hideProgressIfNeeded, including cache hits, cancellation and errors.
     */
    @Override
    public void run(SafeBitmap origSafeBitmap) {
      try {
        if (changeRandomIfNewRandomAndCheckCache(origSafeBitmap)) {
          return;
        }
        if (showProgressIfNeeded) {
          showProgressIfNeeded();
        }
        Bitmap filteredBitmap = doFilter(origSafeBitmap);
        // Without the cache the linkId is appended, so two uncached results for the same bitmap
        // and filter get different uris.
        SafeBitmap newResultSafeBitmap = new SafeBitmap(filteredBitmap,
            uri + (ignoreMemCache ? "_" + linkId : ""));
        // The plain filtered bitmap is what gets cached; opacity and BCS are applied again on
        // every hit, so changing only those settings reuses the cache.
        updateMemoryCacher(newResultSafeBitmap, uri, ignoreMemCache);
        applyOpacityBCS(holder, origSafeBitmap, newResultSafeBitmap, iv, uri,
            linkId);
        MemoryProfileHelper.infoHeapMemoryInfo(uri);
      } catch (CancelledException ce) {
        ImageLogger.warn("== FilterThread is cancelled ==", ce);
      } catch (Exception e) {
        ImageLogger.warn("FilterThread", e);
      } finally {
        hideProgressIfNeeded();
      }
    }

    private void showProgressIfNeeded() {
      handler.postDelayed(showProgressRunnable, TIME_TO_SHOW_PROGRESS);
    }

    /**
     * Posted rather than run directly, so the removal runs after a pending show on the same
     * Handler; a dialog already shown is hidden.
     */
    private void hideProgressIfNeeded() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          handler.removeCallbacks(showProgressRunnable);
          if (progressDialog != null) {
            progressDialog.hide();
            progressDialog = null;
          }
        }
      });
    }

    /**
     * Returns true when a cached result has already been sent to the UI and the filter must not
     * run; false means run it.
     */
    private boolean changeRandomIfNewRandomAndCheckCache(
        SafeBitmap safeBitmap) {
      if (holder.isRandom()) {
        if (newRandomFlag) {
          // Draws new random parameters and copies them back to the shared holder, so later
          // requests without the flag reuse them; the filter always runs in this case.
          holder.updateRandomParam();
          getFilterTypeHolder(holder.filterType)
              .setCurRandomParam(holder.getCurRandomParam());
            } else {
              // After a rotation or flip the cached random result is not used; otherwise a cache
              // hit ends the task.
              if (rotated || flipped || checkCacheAndProcess(safeBitmap) == false) {
                return false;
              } else {
                return true;
              }
        }
      } else if (checkCacheAndProcess(safeBitmap)) {
        return true;
      }
      return false; // the filter still has to be run
    }

    /**
     * On a hit the cached filtered bitmap goes through opacity and BCS with this task's settings
     * before reaching the UI.
     */
    private boolean checkCacheAndProcess(SafeBitmap safeBitmap) {
      SafeBitmap cachedSafeBitmap = getSafeBitmapFromMemCache(
          uri, ignoreMemCache);
      if (cachedSafeBitmap != null) {
        applyOpacityBCS(holder, safeBitmap, cachedSafeBitmap, iv, uri, linkId);
        return true;
      }
      return false;
    }

    /**
     * Checks the worker's interrupt status, not the cancelled flag; the given bitmap is recycled
     * before the throw because nothing else will use it.
     */
    void raiseExceptionIfCancelled(Bitmap bitmap) {
      if (Thread.currentThread().isInterrupted()) {
        ImageLogger.info("recycle raiseExceptionIfCancelled");
        bitmap.recycle();
        throw new CancelledException();
      }
    }

    /**
     * A null source bitmap gives a null result without calling the filter.
     */
    private Bitmap doFilter(SafeBitmap safeBitmap) {
      Bitmap bitmap = safeBitmap.getBitmap();
      Bitmap filteredBitmap;
      if (bitmap == null) {
        ImageLogger.warn("null bitmap");
        filteredBitmap = null;
      } else {
        int degrees = curDegrees.get();
        boolean flipped = curFlipped.get();
        // Only filters that report a direction are run on the transformed image. Example: degrees
        // 90 or flipped true goes through the transform path; degrees 0 or 360 without a flip does
        // not.
        if ((degrees % 360 != 0 || flipped == true)
            && this.holder.hasDirection()) {
          // direction-dependent filter: apply it on the rotated/flipped image
          filteredBitmap = doFilterWithTransform(bitmap, degrees, flipped);
        } else {
          filteredBitmap = handyFilter.doFilterWithParam(bitmap, holder);
        }
      }
      return filteredBitmap;
    }

    /**
     * Filters the image as the user sees it, then maps the result back to the orientation of the
     * original, so what is cached and blended stays aligned with the original.
     */
    private Bitmap doFilterWithTransform(Bitmap bitmap, int degrees,
        boolean flipped) {

      // filter the transformed image, then transform the result back
      Matrix matrix = new Matrix();
      // Rotation first, then a horizontal mirror when flipped.
      matrix.preRotate(degrees);
      matrix.postScale(flipped ? -1 : 1, 1);

      // Bitmap.createBitmap may return the source itself when nothing changes; the check below
      // handles that.
      Bitmap tramsformedBitmap = ImageUtils.get32bitBitmap(Bitmap.createBitmap(
          bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
          matrix, true));
      // Without this copy, recycling the transformed bitmap after filtering would recycle the
      // original owned by the SafeBitmap.
      if (bitmap == tramsformedBitmap) {
        ImageLogger.warn("=== bitmap created ===");
        tramsformedBitmap = bitmap.copy(bitmap.getConfig(), true);
      }

      raiseExceptionIfCancelled(tramsformedBitmap);
      Bitmap filteredBitmap = handyFilter.doFilterWithParam(tramsformedBitmap,
          holder);
      tramsformedBitmap.recycle();
      raiseExceptionIfCancelled(filteredBitmap);

      // Undoes the forward transform. Without a flip it rotates by minus degrees. With a flip,
      // rotating by plus degrees and then mirroring is the inverse, because mirroring reverses the
      // rotation direction: 90 with flip maps back with 90 and a mirror.
      Matrix inverseMatrix = new Matrix();
      inverseMatrix.preRotate(flipped ? degrees : -degrees);
      inverseMatrix.postScale(!flipped ? 1 : -1, 1);

      Bitmap resultBitmap = ImageUtils.get32bitBitmap(Bitmap
          .createBitmap(filteredBitmap, 0, 0, filteredBitmap.getWidth(),
              filteredBitmap.getHeight(), inverseMatrix, true));
      // Recycled only when a new bitmap was produced, so the returned bitmap is never recycled.
      if (resultBitmap != filteredBitmap) {
        filteredBitmap.recycle();
      }
      raiseExceptionIfCancelled(resultBitmap);
      return resultBitmap;
    }

    /**
     * Consumes filteredSafeBitmap: each intermediate SafeBitmap is released once a newer one
     * replaces it, and the final one is handed to updateUI.
     */
    private void applyOpacityBCS(FilterTypeHolder holder, SafeBitmap origSafeBitmap,
        SafeBitmap filteredSafeBitmap, ImageView iv,
        String uri, int linkId) {
      SafeBitmap resultSafeBitmap = applyOpacity(
    	  holder, origSafeBitmap, filteredSafeBitmap, uri);

      // Applied after opacity, so brightness, contrast and saturation act on the blended image.
      if (holder.isBCSChanged()) {
        Bitmap bcsBitmap = handyFilter.adjustBCS(resultSafeBitmap.getBitmap(),
            holder.brightness, holder.contrast, holder.saturation);
        resultSafeBitmap.release();
        resultSafeBitmap = new SafeBitmap(bcsBitmap, uri + RESULT_BITMAP_URI_PREFIX);
      }
      updateUI(resultSafeBitmap, holder, iv, linkId, this.callback);
    }

    /**
     * Returns the given SafeBitmap unchanged or releases it and returns a new blended one.
     */
    private SafeBitmap applyOpacity(FilterTypeHolder holder, SafeBitmap beforeSafeBitmap,
        SafeBitmap safeBitmap, String uri) {
      int opacity = holder.opacity;
      // 255 keeps the filtered bitmap as is; the ORIGINAL filter is never blended.
      if (opacity != 255 && holder.filterType != FilterType.ORIGINAL) {
        Bitmap resultBitmap = imageBlendHelper.blendBitmap(beforeSafeBitmap.getBitmap(),
            safeBitmap.getBitmap(), opacity);
        safeBitmap.release();
        safeBitmap = new SafeBitmap(resultBitmap, uri + RESULT_BITMAP_URI_PREFIX);
      }
      return safeBitmap;
    }
  }

  /**
   * Path for the ORIGINAL filter: optional auto level and white balance, cached by those two
   * flags, then optional BCS.
   */
  class OriginalFilterRunnable implements FilterRunnable {
    FilterType type = FilterType.ORIGINAL;
    FilterTypeHolder holder;
    String uri;
    ImageView iv;
    boolean rotated;
    boolean flipped;
    int linkId;
    private boolean ignoreMemCache;
    private final FilterCallback callback;

    public OriginalFilterRunnable(FilterTaskParam request,
        FilterCallback callback) {
      this.holder = request.holder;
      // The key depends only on the two auto flags, not on the bitmap; cleanUp and
      // setSafeBitmapWithCleanup clear the cache when the bitmap changes.
      this.uri = FilterHelper.getURI(holder.autoLevel, holder.autoWB);
      this.iv = request.iv;
      this.holder = request.holder;
      this.rotated = request.rotated;
      this.flipped = request.flipped;
      this.linkId = request.linkId;
      this.ignoreMemCache = request.ignoreMemCache;
      this.callback = callback;
    }

    @Override
    public String toString() {
      return this.holder.toString();
    }

    @Override
    public void run(SafeBitmap safeBitmap) {
      try {
        SafeBitmap resultSafeBitmap = new SafeBitmap(uri);
        Bitmap originalBitmap = safeBitmap.getBitmap();
        // With no setting changed, the input bitmap itself is shown; the extra reference covers
        // the one the worker releases in its finally block.
        if (this.holder.changed() == false) {
          resultSafeBitmap = safeBitmap;
          resultSafeBitmap.increase();
          updateUI(resultSafeBitmap, holder, iv, linkId, this.callback);
          return;
        }
        if (this.holder.isAutoChanged()) {
          resultSafeBitmap = getSafeBitmapFromMemCache(uri, ignoreMemCache);
          if (resultSafeBitmap == null) {
            Bitmap filterBitmap = handyFilter.doAutoFilter(originalBitmap,
                holder.autoLevel, holder.autoWB);
            resultSafeBitmap = new SafeBitmap(filterBitmap, uri);
            // Checks the interrupt after the auto filter so an interrupted worker neither caches
            // nor shows the result.
            if (Thread.currentThread().isInterrupted()) {
              // release the SafeBitmap created above
              resultSafeBitmap.release();
              return;
            }
            updateMemoryCacher(resultSafeBitmap, resultSafeBitmap.uri, this.ignoreMemCache);
          }
          originalBitmap = resultSafeBitmap.getBitmap();
        }
        // The auto-filtered result, or the input when auto is off, is the BCS source; the
        // SafeBitmap in resultSafeBitmap is released once the adjusted copy exists.
        if (holder.isBCSChanged()) {
          // apply the BCS settings
          Bitmap resultBitmap = handyFilter.adjustBCS(originalBitmap,
              holder.brightness, holder.contrast, holder.saturation);
          SafeBitmap withBCSSafeBitmap = new SafeBitmap(resultBitmap, uri + RESULT_BITMAP_URI_PREFIX);
          resultSafeBitmap.release();
          updateUI(withBCSSafeBitmap, holder, iv, linkId, this.callback);
        } else {
          updateUI(resultSafeBitmap, holder, iv, linkId, this.callback);
        }
        MemoryProfileHelper.infoHeapMemoryInfo(uri);
      } catch (Exception e) {
        ImageLogger.warn("FilterThread", e);
      }
    }
  }

  /**
   * Single consumer of the queue; it runs until interrupted and then calls the exit listener once.
   */
  class FilterThreadWithQueue extends Thread {
    @Override
    public void run() {
      ImageLogger.info("===== FilterThreadWithQueue BEGIN =====");
      while (!Thread.currentThread().isInterrupted()) {
        SafeBitmap safeBitmap = new SafeBitmap();
        try {
          // Blocks until a task arrives; an interrupt while waiting ends the loop.
          FilterRunnable runnable = queue.take();
          // The original is read after the task is taken, so a task waiting during a bitmap swap
          // runs on the new bitmap.
          safeBitmap = getOrigSafeBitmap();
          safeBitmap.increase();
          ImageLogger.info(String.format(
              "========== run filter (%s, %s) from queue ",
              safeBitmap.toString(), runnable));
          // Exceptions from the task other than InterruptedException reach the finally block and
          // then leave run, ending the worker.
          runnable.run(safeBitmap);
        } catch (InterruptedException e) {
          ImageLogger.debug("FilterThreadWithQueue is interrupted ");
          break;
        } finally {
          safeBitmap.release();
          // SystemClock.sleep does not throw on interrupt but keeps the flag, so the loop
          // condition sees a cleanUp(true) made during the pause.
          SystemClock.sleep(THREADING_DELAY_BETWEEN_TASK);
        }
      }
      // Called on the worker thread and cleared, so it fires at most once per listener set.
      if (exitListener != null) {
        ImageLogger.info("===== FilterThreadWithQueue exitListener =====");
        exitListener.run();
        exitListener = null;
      }
      ImageLogger.info("===== FilterThreadWithQueue END =====");
    }
  }

}
