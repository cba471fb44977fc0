/*
 * Schedules image jobs onto three pools of long-lived worker threads, each fed by its own bounded
 * blocking queue: foreground download, background download and bitmap decode. prepareLoading sends
 * DOWNLOAD and BITMAPLOAD jobs to the foreground queue and BG_DOWNLOAD jobs to the background
 * queue. Once a download thread has fetched or found the file, the bitmap jobs waiting on that URL
 * are decoded on that thread or pushed to the decode queue. Results travel in pooled
 * BitmapLoadResult or DownloadResult objects to resultHandler, whose looper thread delivers the
 * job callbacks. A map from ImageView to its latest job, pruned on that looper, lets detached
 * AdapterView rows be released. An idle timer on a separate sub_msg looper runs upkeep once work
 * has drained.
 */
package jp.quatenex.pick.android.imagefactory.provider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jp.quatenex.pick.android.api.helper.CookieStoreChecker;
import jp.quatenex.pick.android.imagefactory.Adjust;
import jp.quatenex.pick.android.imagefactory.annotation.CallbackOnUiThread;
import jp.quatenex.pick.android.imagefactory.annotation.RunOnUiThread;
import jp.quatenex.pick.android.imagefactory.provider.BitmapCollector.SafeBitmap;
import jp.quatenex.pick.android.imagefactory.provider.ImageLoader.OPERATION;
import jp.quatenex.pick.android.imagefactory.provider.ImageProvider.Job;
import jp.quatenex.pick.android.imagefactory.provider.net.AndroidHttpClient;
import jp.quatenex.pick.android.imagefactory.provider.net.AndroidHttpUrlConnection;
import jp.quatenex.pick.android.imagefactory.provider.pool.Chunk;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.StoreUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class TaskManager {
    private static final String TAG = "TaskManager";
    /**
     * Each worker thread is named from one of these prefixes plus a 1-based index, e.g. the second
     * foreground thread becomes "fore_2".
     */
    public static final String BITMAP_LOAD_THREAD_NAME = "load";
    public static final String FOREGROUND_THREAD_NAME = "fore";
    public static final String BACKGROUND_THREAD_NAME = "back";

    // Job 파라미터에 따라 다음 3가지 큐로 나뉘어서 처리한다.
    private static volatile BitmapLoadLoopThread[] bitmapLoadTaskThreads = null;
    /**
     * Like the decode array above, these are created once, lazily, inside the synchronized add
     * methods and never replaced. A null array means no job of that kind has been queued yet, so
     * the matching discard method skips it.
     */
    private static volatile DownloadLoopThread[] foregroundTaskThreads = null;
    private static volatile DownloadLoopThread[] backgroundTaskThreads = null;

    /**
     * Maps each adapter-managed ImageView to the BITMAPLOAD job most recently requested for it; a
     * newer request for the same view replaces the entry, and isValidAdapterView treats the
     * presence of a key as validity.
     */
    @RunOnUiThread
    static volatile AdaterViewJobMap adapterViewJobFilter = new AdaterViewJobMap();

    // BlockingQueue를 사용하므로 thread-safe하다.
    private static volatile BlockingQueue<Job> bitmapLoadTaskQueue = new LinkedBlockingQueue<Job>(Adjust.BITMAP_LOAD_QUEUE_SIZE);
    /**
     * All three queues are bounded by their Adjust sizes; when one is full, addTaskLoop makes room
     * by dropping its head rather than blocking the caller.
     */
    private static volatile BlockingQueue<Job> foregroundTaskQueue = new LinkedBlockingQueue<Job>(Adjust.FOREGROUND_DOWNLOAD_QUEUE_SIZE);
    private static volatile BlockingQueue<Job> backgroundTaskQueue = new LinkedBlockingQueue<Job>(Adjust.BACKGROUND_DOWNLOAD_QUEUE_SIZE);

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, here
     * whichever thread first initializes TaskManager; every result, retry, sweep and listener
     * callback in this class runs on that thread.
     */
    static ResultHandler resultHandler = new ResultHandler();
    
    /**
     * visibleTaskCallbackRunnable reads this list on resultHandler's thread and the list has no
     * locking, so add and remove are marked to run on the UI thread too.
     */
    @RunOnUiThread
    private static ArrayList<OnTaskListener> onTaskListeners = new ArrayList<OnTaskListener>();
    
    @RunOnUiThread
    public static void addOnTaskListener(OnTaskListener onTaskListener){
        // Null is ignored and duplicates are not checked, so a listener added twice receives every
        // onRunning call twice.
        if(null != onTaskListener){
            onTaskListeners.add(onTaskListener);
        }
    }

    @RunOnUiThread
    public static void removeOnTaskListener(OnTaskListener onTaskListener){
        if(null != onTaskListener){
            // ArrayList.remove drops one occurrence only, so a listener that was added twice stays
            // registered once.
            onTaskListeners.remove(onTaskListener);
        }
    }
    
    /**
     * Hosts subMsgHandler, which is used only to schedule idleTimerTask; it has no handler until
     * initializeInMainThread starts it and its run method has prepared the looper.
     */
    static LooperThread subMsgThread = new LooperThread();

	/**
	 * Always posted after removeCallbacks, so several jobs registered during one pass of the
	 * looper collapse into a single sweep.
	 */
	private static Runnable clearInvalidAdapterViewJobRunnable = new Runnable() {
	    public void run() {
	        clearInvalidAdapterViewJob();
	    }
	};
	
    static void initializeInMainThread() {
    	// On a second call start throws IllegalThreadStateException, which is caught and printed,
    	// so repeated initialization still leaves exactly one sub_msg thread running.
    	try {
	    	subMsgThread.setName("sub_msg");
	    	subMsgThread.start();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        resultHandler.getLooper();
    }
    
    static int getRunningTaskCount() {
        // Counts visible worker threads currently between take and the end of a pass, not queued
        // jobs; background download threads never add to it.
        return visibleRunningCount.get();
    }

    static int getBitmapLoadTaskQueueSize() {
        return bitmapLoadTaskQueue == null ? 0 : bitmapLoadTaskQueue.size();
    }

    static int getForegroundTaskQueueSize() {
        return foregroundTaskQueue.size();
    }

    static int getBackgroundTaskQueueSize() {
        return backgroundTaskQueue.size();
    }

    //////////////////////////////////////////////////////////////
    // 실제 다운로드를 시작하는 부분

    static void prepareLoading(Job job) {
        // Registers adapter-managed bitmap jobs first. Both DOWNLOAD and BITMAPLOAD go to the
        // foreground download queue, because the decode queue receives jobs only from runTask once
        // the file path is known. Any operation other than the three listed is not queued. This is
        // also the re-entry point for jobs handed back by DownloadLoopThread and by
        // WHAT_RETRY_LOAD.
        checkAdapterViewJob(job);
        OPERATION operation = job.getOperation();
        switch (operation) {
        case DOWNLOAD:
        case BITMAPLOAD:
            addForegroundLoad(job);
            break;
        case BG_DOWNLOAD:
            addBackgroundLoad(job);
            break;
        }
    }

    
    /**
     * Synchronized on TaskManager.class, so the pool is created only once and enqueueing is
     * serialized with the other add and discard methods. Threads are started before the first
     * offer and each one blocks in take until work arrives.
     */
    private static synchronized void addBitmapLoad(Job job) {
        if (bitmapLoadTaskThreads == null) {
            bitmapLoadTaskThreads = new BitmapLoadLoopThread[Adjust.BITMAP_LOAD_THREAD_COUNT];
            for (int i = 0; i < bitmapLoadTaskThreads.length; i++) {
                bitmapLoadTaskThreads[i] = new BitmapLoadLoopThread(true, bitmapLoadTaskQueue);
                bitmapLoadTaskThreads[i].setName(BITMAP_LOAD_THREAD_NAME + "_" + (i + 1));
                bitmapLoadTaskThreads[i].start();
            }
        }
        addTaskLoop(bitmapLoadTaskThreads, bitmapLoadTaskQueue, job);
    }

    /**
     * Removes queued decode jobs of the group and aborts any in-flight one of that group; does
     * nothing before the decode threads exist.
     */
    static synchronized void discardBitmapLoad(int discardGroupId) {
        if (bitmapLoadTaskThreads != null) {
            discardTaskLoop(bitmapLoadTaskThreads, bitmapLoadTaskQueue, discardGroupId);
        }
    }

    /**
     * Foreground threads are created visible, so they move visibleRunningCount, notify listeners
     * and may trigger tryIdle after each job.
     */
    private static synchronized void addForegroundLoad(Job job) {
        if (foregroundTaskThreads == null) {
            foregroundTaskThreads = new DownloadLoopThread[Adjust.FOREGROUND_DOWNLOAD_THREAD_COUNT];
            for (int i = 0; i < foregroundTaskThreads.length; i++) {
                foregroundTaskThreads[i] = new DownloadLoopThread(true, foregroundTaskQueue);
                foregroundTaskThreads[i].setName(FOREGROUND_THREAD_NAME + "_" + (i + 1));
                foregroundTaskThreads[i].start();
            }
        }
        addTaskLoop(foregroundTaskThreads, foregroundTaskQueue, job);
    }

    static synchronized void discardForegroundLoad(int discardGroupId) {
        if (foregroundTaskThreads != null) {
            discardTaskLoop(foregroundTaskThreads, foregroundTaskQueue, discardGroupId);
        }
    }

    private static synchronized void addBackgroundLoad(Job job) {
        if (backgroundTaskThreads == null) {
            backgroundTaskThreads = new DownloadLoopThread[Adjust.BACKGROUND_DOWNLOAD_THREAD_COUNT];
            for (int i = 0; i < backgroundTaskThreads.length; i++) {
                // Background threads pass isVisible false, so their work never appears in
                // visibleRunningCount and never holds back the idle check.
                backgroundTaskThreads[i] = new DownloadLoopThread(false, backgroundTaskQueue);
                backgroundTaskThreads[i].setName(BACKGROUND_THREAD_NAME + "_" + (i + 1));
                backgroundTaskThreads[i].start();
            }
        }
        addTaskLoop(backgroundTaskThreads, backgroundTaskQueue, job);
    }

    static synchronized void discardBackgroundDownload(int discardGroupId) {
        if (backgroundTaskThreads != null) {
            discardTaskLoop(backgroundTaskThreads, backgroundTaskQueue, discardGroupId);
        }
    }

    ////////////////////////////////////////////////////////////
    // Adaptive Decoding(adapterViewJobFilter)를 위한 처리 부분
    //
    // AdapterView에서 관리되는 ImageView의 Job에만 적용한다.
    // 화면에서 떨어진 ImageView의 Job은 정리하여
    // 최대한 현재 화면에 해당하는 아이콘들만 처리할수 있도록 한다.

    private static void checkAdapterViewJob(Job newJob) {
        // Only BITMAPLOAD jobs that carry an ImageView and are flagged as adapter-managed are
        // tracked. Replacing the map entry returns the job previously tied to this view, possibly
        // null, which the loader then unwinds; a sweep for detached views is then scheduled on
        // resultHandler.
        ImageView imageView = newJob.getImageView();
        if (imageView != null && OPERATION.BITMAPLOAD == newJob.getOperation() && true == newJob.isManagedAdapterView()) {
            // 같은 imageView에 이전 Job이 있었다면 oldJob으로 반환된다.
            Job oldJob = adapterViewJobFilter.put(imageView, newJob);
            newJob.getLoader().unwindGarbage(oldJob);
            // Dropping any pending sweep before posting keeps at most one sweep queued, even when
            // many rows bind one after another.
            resultHandler.removeCallbacks(clearInvalidAdapterViewJobRunnable);
            resultHandler.postDelayed(clearInvalidAdapterViewJobRunnable, 0);
        }
    }
    
    // 메인 스레드에서 호출되는 것을 보장
    @RunOnUiThread
    private static void clearInvalidAdapterViewJob() {
        // Keys are collected first and removed afterwards, since removing entries while iterating
        // the entry set would throw ConcurrentModificationException; the list is allocated only if
        // some view is detached.
        List<ImageView> deleteImageViews = null;
        Set<Entry<ImageView, Job>> entries = adapterViewJobFilter.entrySet();
        for (Entry<ImageView, Job> entry : entries) {
            ImageView imageView = entry.getKey();
            if (true == isDetachedAdapterViewChild(imageView)) {
                if (deleteImageViews == null) {
                    deleteImageViews = new ArrayList<ImageView>();
                }
                deleteImageViews.add(imageView);
            }
        }
        if(deleteImageViews != null){
            for (ImageView iv : deleteImageViews) {
                Job deleteJob = adapterViewJobFilter.remove(iv);
                if(deleteJob != null){
                    detachImageViewJob(deleteJob, iv);
                }
            }
        }
    }

    private static void detachImageViewJob(Job job, ImageView iv){
        // Passes the view to the job's loader through bcDetach; a job with no loader is skipped.
        // Used for views pruned by the sweeps, the group and activity clears, and eviction from
        // the map.
        ImageLoader il = job.getLoader();
        if(il != null){
            il.bcDetach(iv);
        }
    }
    
    // 해당 imageView가 유효한 adapterView에 포함된 녀석인지 체크한다.
    public static boolean isValidAdapterView(ImageView imageView) {
        // A view counts as valid only while it still has an entry, so a sweep, a group or activity
        // clear, or eviction past 60 entries all make it invalid.
        Job job = adapterViewJobFilter.get(imageView);
        boolean used = job != null ? true : false;
        return used;
    }

    /**
     * Scratch buffer that getLocationOnScreen fills as [x, y]; it is shared across calls and used
     * only by the sweep running on resultHandler's thread.
     */
    private static final int[] locationOnScreen = new int[2];
    // 화면 좌표와 루트 뷰를 보고 ImageView가 화면에서 떨어졌는지 판단한다.
    private static boolean isDetachedAdapterViewChild(ImageView iview) {
        // A view at screen origin (0,0) with no window token is taken as off-window. Otherwise it
        // counts as detached when its topmost ancestor is not the activity's decor view, e.g. a
        // row that has been taken out of its list is its own topmost ancestor. The view's context
        // must be an Activity or the cast fails.
        iview.getLocationOnScreen(locationOnScreen);
        if(locationOnScreen[0] == 0 && locationOnScreen[1] == 0 &&  null == iview.getWindowToken()) {
            return true;
        }
        Activity activity = (Activity) iview.getContext();
        final View view = activity.getWindow().getDecorView();
        return !view.equals(getRootView(iview));
    }

    private static View getRootView(View v) {
        // Climbs getParent while the parent is a View and stops at the first non-View parent (the
        // object above a window's top view) or at null, returning the last View reached; a view
        // with no View parent returns itself.
        View root = v;
        View parent = v;
        while (parent != null) {
            root = parent;
            ViewParent viewParent = parent.getParent();
            if(viewParent instanceof View){
                parent = (View) viewParent;    
            }else{
                break;
            }
        }
        return root;
    }

    static void clearAllAdapterViewJob(int groupId) {
        // Same collect-then-remove pattern as the sweep, matching on group id; entries of other
        // groups, or with a null job, stay mapped.
        ArrayList<ImageView> deleteImageViews = null;
        Set<Entry<ImageView, Job>> entries = adapterViewJobFilter.entrySet();
        for (Entry<ImageView, Job> entry : entries) {
            Job job = entry.getValue();
            if (job != null && groupId == job.getGroupId()) {
                if (deleteImageViews == null) {
                    deleteImageViews = new ArrayList<ImageView>();
                }
                deleteImageViews.add(entry.getKey());
            }
        }
        if(deleteImageViews != null){
            for (ImageView iv : deleteImageViews) {
                Job deleteJob = adapterViewJobFilter.remove(iv);
                if(deleteJob != null){
                    detachImageViewJob(deleteJob, iv);
                }
            }
        }
    }

    /**
     * Matches by comparing the activity with the context of the job's own ImageView, then removes
     * by map key; entries whose job has no ImageView are kept.
     */
    static void clearAllAdapterViewJob(Activity activity) {
        ArrayList<ImageView> deleteImageViews = null;
        Set<Entry<ImageView, Job>> entries = adapterViewJobFilter.entrySet();
        for (Entry<ImageView, Job> entry : entries) {
            Job job = entry.getValue();
            if (job != null) {
                ImageView imageView = job.getImageView();
                if (imageView != null && true == activity.equals(imageView.getContext())) {
                    if (deleteImageViews == null) {
                        deleteImageViews = new ArrayList<ImageView>();
                    }
                    deleteImageViews.add(entry.getKey());
                }
            }
        }
        if(deleteImageViews != null){
            for (ImageView iv : deleteImageViews) {
                Job deleteJob = adapterViewJobFilter.remove(iv);
                if(deleteJob != null){
                    detachImageViewJob(deleteJob, iv);
                }
            }
        }
    }
    
    
    //////////////////////////////////////////////////////////////
    // 실제 다운로드를 처리하는 스레드부분
    //
    // 큐에서 Job을 꺼내 다운로드와 비트맵 로드를 진행한다.
    // 결과 콜백은 resultHandler에 쌓여 메인 스레드에서 처리된다.

    private static class BitmapLoadLoopThread extends LoopThread {

        /**
         * Written by doJob on this thread and by abort from producer threads. currentGroupId lets
         * a discard cancel only the decode that belongs to the discarded group.
         */
        private volatile AtomicBoolean isAborted = new AtomicBoolean(false);
        private volatile AtomicInteger currentGroupId = new AtomicInteger(0);

        public BitmapLoadLoopThread(boolean isVisible, BlockingQueue<Job> taskQueue) {
            super(isVisible, taskQueue);        
        }

        @Override
        public void doJob(Job job) {
            // Each job starts un-aborted; an abort that lands after this reset still stops the job
            // at either of the checks below.
            isAborted.set(false);
            currentGroupId.set(job.getGroupId());
            
            // 디스크에 있는 파일을 메모리로 로드하는 부분
            if (true == isAborted.get() || false == job.isValidRequestFromImageView()) {
                return;
            }
            
            ImageLoader imageLoader = job.getLoader();
            // Decodes from the path set by the download stage. Every non-null SafeBitmap returned
            // here must later reach unwindSafeBitmap, either right below on cancel or after the
            // main-thread callback in BitmapLoadResult.
            SafeBitmap resultSafeBitmap = imageLoader.windupSafeBitmap(job, job.alreadyExistDownloadedPath);
            if (true == isAborted.get() || false == job.isValidRequestFromImageView()) {
                // 취소되었거나 해당하는 ImageView가 다른 Job으로 대체된 상태에서 동작중인 Job이라면
                // 장전한 SafeBitmap을 끄고 종료처리.
                if(resultSafeBitmap != null){
                    imageLoader.unwindSafeBitmap(job, resultSafeBitmap);
                }
                return;
            }
            
            // The holder comes from the shared pool; sendResult passes it to resultHandler's
            // thread inside the message.
            BitmapLoadResult loadingResult = bitmapLoadResultChunk.get();
            loadingResult.init(imageLoader, job.getUrl());
            loadingResult.setResult(job, job.alreadyExistDownloadedPath, resultSafeBitmap);
            loadingResult.sendResult();
        }

        /**
         * Returns false only when already aborted. Otherwise it returns true whether or not the
         * group matched, and sets the flag only on a match: with group 7 running, a discard of
         * group 3 returns true and leaves the job running.
         */
        @Override
        public boolean abort(int discardGroupId) {
            if (true == isAborted.get()) {
                return false;
            } else if ( discardGroupId == currentGroupId.get()) {
                isAborted.set(true);
            }
            return true;
        }
        
        /**
         * Unconditional cancel used by addTaskLoop on queue overflow; returning true tells
         * addTaskLoop this thread took the abort, so no further thread is cancelled.
         */
        @Override
        public boolean abort() {
            if (true == isAborted.get()) {
                return false;
            } else {
                isAborted.set(true);
            }
            return true;
        }
    }

    /**
     * Each thread owns its own DownloadTaskProcessor, so connection and abort state never mix
     * between download threads.
     */
    private static class DownloadLoopThread extends LoopThread {

        private final DownloadTaskProcessor taskProcessor = new DownloadTaskProcessor();
        /**
         * When true, a job whose URL is not yet on disk is handed back to prepareLoading instead
         * of being downloaded; it starts as false.
         */
        private boolean loadFileCacheOnly = false;

        public DownloadLoopThread(boolean isVisible, BlockingQueue<Job> taskQueue) {
            super(isVisible, taskQueue);
        }

        public void setLoadFileCacheOnly(boolean loadFileCacheOnly) {
            this.loadFileCacheOnly = loadFileCacheOnly;
        }

        @Override
        public void doJob(Job job) {
            ImageLoader imageLoader = job.getLoader();
            String url = job.getUrl();
            // Re-queuing goes through prepareLoading, so the job lands on the foreground or
            // background queue by its operation and, if that queue is full, pushes out its oldest
            // job.
            String downloadedExistPath = imageLoader.getDownloadedExistPath(url);
            if(downloadedExistPath == null && loadFileCacheOnly){
                // 캐시가 없으면 다시 큐에 넣는다.
                TaskManager.prepareLoading(job);
            }else {
                // 캐시가 있거나 loadFileCacheOnly가 아니면 처리함
                taskProcessor.initializeTask(job);
                // initializeTask must come first: it clears the abort flags, takes a fresh
                // DownloadResult from the pool and records the group that abort(int) compares
                // against.
                taskProcessor.run();
            }                
        }
        
        @Override
        public boolean abort(int discardGroupId) {
            return taskProcessor.abort(discardGroupId);
        }
        
        @Override
        public boolean abort() {
            return taskProcessor.abort();
        }
    }

    /**
     * Base consumer loop: each instance takes from one shared queue forever, so several threads
     * drain a queue concurrently in take order. Subclasses supply doJob for the work and both
     * abort forms for cancellation from other threads.
     */
    public abstract static class LoopThread extends Thread {
        private BlockingQueue<Job> taskQueue;
        private boolean isVisible = true;

        public LoopThread(boolean isVisible, BlockingQueue<Job> taskQueue) {
            this.taskQueue = taskQueue;
            this.isVisible = isVisible;
        }

        @Override
        public void run() {
            while (true) {
                Job job = null;
                try {
                    try {
                        // Blocks until a job is available; a job already marked invalid is
                        // dropped, and an interrupted take also leaves job null.
                        job = taskQueue.take();
                        if (true == job.isInvalid()) {
                            job = null;
                        }
                    } catch (Exception e) {
                        Log.w("TaskManager", "takeJob exception:" + e.getMessage());
                    }
                    // The count rises even for a dropped or null job and falls again in finally,
                    // so every pass leaves it balanced; each change posts a listener update to
                    // resultHandler.
                    if (true == isVisible) {
                        visibleRunningCount.incrementAndGet();
                        resultHandler.post(visibleTaskCallbackRunnable);
                    }

                    if (job != null) {
                        doJob(job);
                        if ( true == isVisible) {
                            // Called while this thread still counts as running, which is why
                            // isIdleAvailable accepts a running count of one.
                            tryIdle();
                        }
                    }
                } catch (Exception e) {
                    Log.w("TaskManager", "run exception:" + e.getMessage());
                } finally {
                    if (true == isVisible) {
                        visibleRunningCount.decrementAndGet();
                        resultHandler.post(visibleTaskCallbackRunnable);
                    }
                }
            }
        }

        public abstract void doJob(Job job);

        public abstract boolean abort(int discardGroupId);
        
        public abstract boolean abort();
        
        /**
         * Logs a one-line snapshot of the loader's bitmap counts, the adapter map, the running
         * count, the three queue lengths and the pool sizes, then device memory; all values are
         * read without locking from the calling thread.
         */
        public static void logDebug(ImageLoader loader){
            Log.d(TAG,
                    String.format(
                            "csm %s/%s bmp-%d(wnd-%d) adpt-%d, task-%d, loadQ-%d, foreQ-%d, backQ-%d, jobCnk-%d, queuCnk-%d, bmRstCnk-%d, dnRstCnk-%d",
                            loader.name,
                            Thread.currentThread().getName(),
                            loader.bitmapCollector.size(),
                            loader.windupSafeBitmaps.size(),
                            TaskManager.adapterViewJobFilter.size(),
                            TaskManager.getRunningTaskCount(), 
                            TaskManager.getBitmapLoadTaskQueueSize(), 
                            TaskManager.getForegroundTaskQueueSize(), 
                            TaskManager.getBackgroundTaskQueueSize(),
                            ImageProvider.jobChunk.size(), 
                            ImageLoader.subEnqueueChunk.size(), 
                            TaskManager.bitmapLoadResultChunk.size(),
                            TaskManager.downloadResultChunk.size()
                            ));
            DeviceUtils.logMemoryInfo();
        }
    }
    
    /**
     * When offer fails on a full queue, the head job is removed and discarded, the first thread
     * whose abort() accepts is cancelled, and the offer is retried. Example: a capacity-3 queue
     * holding A, B, C; adding D polls A, aborts one running job and retries, leaving B, C, D. The
     * dropped job gets no callback here.
     */
    private static void addTaskLoop(LoopThread[] taskThreads, BlockingQueue<Job> taskQueue, Job newJob) {
        try {
            while(true != taskQueue.offer(newJob)){
                taskQueue.poll();
                for(int i = 0, I = taskThreads.length ; i < I; i++){
                    if(true == taskThreads[i].abort()){
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "addTask exception:" + e.getMessage());
        }
    }

    /**
     * Drains the whole queue, setting aside jobs of other groups, then asks every thread to abort
     * its current job if it is in the group, and finally re-offers the kept jobs in their original
     * order. Example: queue [g1, g2, g1] discarding g1 ends as [g2]. An exception stops the drain;
     * jobs already set aside are still re-added.
     */
    private static void discardTaskLoop(LoopThread[] taskThreads, BlockingQueue<Job> taskQueue, int discardGroupId) {
        List<Job> retryQueue = null;
        while(true){
            try {
                if(taskQueue.size() > 0){
                    // 큐에서 지우기전에 그룹정보를 확인한다.
                    Job jobNotEnqueued = taskQueue.poll();
                    if (discardGroupId != jobNotEnqueued.getGroupId()) {
                        if(retryQueue == null){
                            retryQueue = new ArrayList<Job>();
                        }
                        retryQueue.add(jobNotEnqueued);
                    }
                }else{
                    break;
                }
            } catch (Exception e) {
                Log.w(TAG, "discardTask retry exception:" + e.getMessage());
                break;
            }
        }
        
        for (LoopThread thread : taskThreads) {
            thread.abort(discardGroupId);
        }

        if(retryQueue != null){
            for(Job job : retryQueue){
                addTaskLoop(taskThreads, taskQueue, job);
            }
        }

    }

    /**
     * Insertion-ordered (accessOrder false), so putting an existing view again keeps its first
     * position, and eviction removes the view registered earliest rather than the least recently
     * used.
     */
    public static class AdaterViewJobMap extends LinkedHashMap<ImageView, Job> {
        public AdaterViewJobMap() {
            super(60, LOAD_FACTOR, false);
        }

        private static final float LOAD_FACTOR = 1f;
        private static final long serialVersionUID = -1803092270859606290L;

        /**
         * LinkedHashMap calls this after each insert; when a put makes 61 entries the eldest is
         * dropped, holding the map at 60, and its job is detached from the view if it is
         * adapter-managed.
         */
        @Override
        protected boolean removeEldestEntry(Entry<ImageView, Job> eldest) {
            boolean result = false;
            if (60 < size()) {
                result = true;
                ImageView imageView = eldest.getKey();
                Job job = eldest.getValue();
                if(imageView != null && job != null && true == job.isManagedAdapterView()){
                    detachImageViewJob(job, imageView);
                }
            }
            return result;
        }
    }

    /**
     * Per-thread download state: initializeTask resets it for one job, run downloads the job's URL
     * through the loader's enqueueLoading and dequeueLoading, and abort may be called from another
     * thread at any time. The live connection or request is published under this object's lock so
     * abort can snapshot it.
     */
    private static class DownloadTaskProcessor {
        
        private static final String URL_PREFIX = "http";
        /**
         * A single executor shared by every processor, so disconnects issued by aborts run one at
         * a time, in submission order, on one background thread.
         */
        private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        
        private HttpURLConnection httpURLConnection = null;
        private HttpUriRequest httpRequest = null;
        /**
         * Content length of the last HttpClient response, used by saveDownloaded when no
         * HttpURLConnection is open.
         */
        private long httpClientContentLength = 0;

        private volatile AtomicBoolean endOfRunTask = new AtomicBoolean(false);
        /**
         * Set by abort from producer threads and read on this thread between download steps and
         * between redirect hops.
         */
        private volatile AtomicBoolean isAborted = new AtomicBoolean(false);
        private volatile AtomicInteger currentGroupId = new AtomicInteger(0);

        private Job currentJob = null;
        private String downloadedPath = null;
        private DownloadResult loadingResult = null;
        /**
         * Reset before each download in downloadUrlToPathIfNotExist and incremented by
         * isRedirectRetry for each Location value it accepts.
         */
        private int redirectCount;

        public void initializeTask(Job job) {
            endOfRunTask.set(false);
            isAborted.set(false);
            downloadedPath = null;
            loadingResult = downloadResultChunk.get();
            loadingResult.init(job.getLoader(), job.getUrl());
            currentGroupId.set(job.getGroupId());
            currentJob = job;
        }

        public void run() {
            // Invalid jobs are skipped before registering with the loader; only when
            // enqueueLoading returns true is the download run, and any exception is logged so the
            // worker loop continues.
            if (null == currentJob || true == currentJob.isInvalid()) {
                return;
            }
            ImageLoader loader = currentJob.getLoader();
            if(true == loader.enqueueLoading(currentJob)){
                try {
                    runTask(currentJob);
                } catch (Exception e) {
                    Log.w(TAG, "runTask exception:" + e.getMessage());
                }
            }
        }

        private void runTask(Job job) {
            // Checked both before and after the network step: a cancel or invalidation at either
            // point hands the other jobs for this URL back to prepareLoading through
            // WHAT_RETRY_LOAD instead of reporting a result.
            if (true == isAborted.get() || true == job.isInvalid()) {
                loadingResult.ignoreJobAndRetryOthers(job);
                return;
            }

            downloadedPath = downloadUrlToPathIfNotExist(job);
            // A null path, meaning the download failed, is still recorded and reported as failure
            // by DownloadResult.onResult.
            loadingResult.setResult(downloadedPath);

            if (true == isAborted.get() || true == job.isInvalid()) {
                // 취소되었거나 무효화된 Job은 빼고 나머지 Job은 다시 시도한다.
                loadingResult.ignoreJobAndRetryOthers(job);
                return;
            }
            
            // ENQUEUED Job 중에서 arrayList 안에 들어있는 Job들은 Bitmap load에 바로 들어가면 된다. (job들이 같은 다운로드 url을 가지고 있기 때문)
            ArrayList<Job> jobs = loadingResult.dequeueNotNullJobs();
            // A BITMAPLOAD sibling is picked only while its ImageView still expects it, and
            // receives the downloaded path so the decode step reads the file without touching the
            // network.
            ArrayList<Job> bitmapLoadJobs = null;
            for(Job siblingJob : jobs){
                // 다운로드 받은 Job들중 bitmap load가 필요한 녀석들을 추려낸다.
                if(OPERATION.BITMAPLOAD == siblingJob.getOperation() && 
                        true == siblingJob.isValidRequestFromImageView()){
                    if(bitmapLoadJobs == null){
                        bitmapLoadJobs = new ArrayList<Job>();
                    }
                    siblingJob.alreadyExistDownloadedPath = downloadedPath;
                    bitmapLoadJobs.add(siblingJob);
                }                        
            }
            
            if(bitmapLoadJobs != null){
                // Either decoded right here on the download thread or queued to the decode pool;
                // in both cases the job is removed from jobs, so DownloadResult reports only the
                // remaining ones.
                if(true == Adjust.DIRECT_BITMAP_LOAD_FROM_DOWNLOAD_THREAD.get()){
                    for(Job bitmapJob : bitmapLoadJobs){
                        loadBitmap(bitmapJob);
                        jobs.remove(bitmapJob);
                    }
                }else{
                    // bitmapJob queue에 적재한다.
                    for(Job bitmapJob : bitmapLoadJobs){
                        addBitmapLoad(bitmapJob);
                        jobs.remove(bitmapJob);
                    }
                }
            }
            
            // bitmapLoadJobs에 사용되고 남은 Job이 있으면 다운로드한 결과를 처리한다.
            loadingResult.sendResult();
        }
        
        /**
         * Same steps as the decode thread's doJob, but checks this processor's abort flag, so
         * aborting the download also discards a bitmap decoded afterwards.
         */
        private void loadBitmap(Job job){
            ImageLoader imageLoader = job.getLoader();
            job.alreadyExistDownloadedPath = downloadedPath;
            SafeBitmap resultSafeBitmap = imageLoader.windupSafeBitmap(job, job.alreadyExistDownloadedPath);

            if (true == isAborted.get() || false == job.isValidRequestFromImageView()) {
                if(resultSafeBitmap != null){
                    imageLoader.unwindSafeBitmap(job, resultSafeBitmap);
                }
                return;
            }
            
            BitmapLoadResult loadingResult = bitmapLoadResultChunk.get();
            loadingResult.init(imageLoader, job.getUrl());
            loadingResult.setResult(job, job.alreadyExistDownloadedPath, resultSafeBitmap);
            loadingResult.sendResult();
        }

        /**
         * Returns an existing cached path without network access. Otherwise downloads to the
         * loader's target path; a null or empty target, any failure, or a rejected addFileCacheMap
         * all give null. Errors are caught as well as exceptions, so an OutOfMemoryError during
         * the download also becomes null.
         */
        private String downloadUrlToPathIfNotExist(Job job) {
            ImageLoader imageLoader = job.getLoader();
            String url = job.getUrl();
            String result = imageLoader.getDownloadedExistPath(url);
            if (result != null) {
                return result;
            }
            try {
                String targetPath = imageLoader.getUrlToPath(url);
                if (null != targetPath && 0 < targetPath.length()) {
                    redirectCount = 0;
                    result = downloadRedirectable(imageLoader, url, targetPath);
                    if (result != null) {
                        if (false == imageLoader.addFileCacheMap(url, result)) {
                            result = null;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "downloadUrlToPathIfNotExist:" + e.getMessage());
            } catch (Error er){
                Log.w(TAG, "downloadUrlToPathIfNotExist:" + er.getMessage());
            }
            return result;
        }

        /**
         * The string counts as a redirect when it is longer than four characters and starts with
         * "http" in any letter case, so saved file paths must not begin that way. The first two
         * Location values bring redirectCount to 1 and 2 and return true; the third makes it 3 and
         * returns false, so that Location string is returned as the result.
         */
        private boolean isRedirectRetry(String sourceUrl) {
            if (URL_PREFIX.length() < sourceUrl.length()) {
                String result_prefix = sourceUrl.substring(0, URL_PREFIX.length());
                if (URL_PREFIX.compareToIgnoreCase(result_prefix) == 0) {
                    redirectCount++;
                    if (3 > redirectCount) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Recurses on each Location while reusing the same target path; an abort noticed between
         * hops turns the result into null.
         */
        private String downloadRedirectable(ImageLoader imageLoader, String sourceUrl, String targetPath) {
            String result;
            if (Adjust.USE_HTTP_URL_CONNECTION) {
                result = downloadByHttpUrlConnection(imageLoader, sourceUrl, targetPath);
            } else {
                result = downloadByHttpClient(imageLoader, sourceUrl, targetPath);
            }
            if (result != null) {
                if (true == isRedirectRetry(result)) {
                    if (false == isAborted.get()) {
                        result = downloadRedirectable(imageLoader, result, targetPath);
                    } else {
                        result = null;
                    }
                }
            }
            
            return result;
        }

        private String downloadByHttpUrlConnection(ImageLoader imageLoader, String sourceUrl, String targetPath) {
            String result = null;
            InputStream inputStream = null;
            try {
                // Assigned under the lock so abort's snapshot sees either null or the connection
                // in use.
                synchronized (this) {
                    httpURLConnection = AndroidHttpUrlConnection.newInstance(imageLoader.getConnectTimeout(), imageLoader.getReadTimeout(), sourceUrl);
                }
                if (null == httpURLConnection) {
                    return result;
                }

                CookieStoreChecker.setCookieForHttpUrlConnection(httpURLConnection);
                httpURLConnection.connect();
                // The stream is opened before the status is read; for error statuses
                // HttpURLConnection throws here, which is caught and leaves the result null.
                inputStream = httpURLConnection.getInputStream();
                int statusCode = httpURLConnection.getResponseCode();
                switch (statusCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    // The Location value becomes the result so downloadRedirectable can follow it.
                    result = httpURLConnection.getHeaderField("Location");
                    break;
                case HttpURLConnection.HTTP_OK:
                    result = saveDownloaded(imageLoader, inputStream, targetPath);
                    break;
                default:
                    break;
                }

            } catch (Exception e) {
                Log.w(TAG, "download exception:" + e.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.w(TAG, "download inputStream exception:" + e.getMessage());
                    }
                }

                // saveDownloaded has already read the content length by now; clearing the field
                // means a later abort on this processor finds no connection to close.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                    httpURLConnection = null;
                }
            }
            return result;
        }

        @SuppressLint("SimpleDateFormat")
        private String downloadByHttpClient(ImageLoader imageLoader, String sourceUrl, String targetPath) {

            String result = null;
            AndroidHttpClient httpClient = null;
            InputStream inputStream = null;
            HttpEntity entity = null;
            try {
                // Published under the lock for abort's snapshot, as the connection is in the other
                // path.
                synchronized (this) {
                    httpRequest = new HttpGet(sourceUrl);
                }
                httpClient = AndroidHttpClient.newInstance(imageLoader.getConnectTimeout(), imageLoader.getReadTimeout());
                CookieStoreChecker.setCookieForHttpClient(httpRequest);
                HttpResponse response = httpClient.execute(httpRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                entity = response.getEntity();
                switch (statusCode) {
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_MOVED_TEMPORARILY:
                case HttpStatus.SC_SEE_OTHER:
                    Header[] header = response.getHeaders("Location");
                    if (header.length > 0) {
                        result = header[0].getValue();
                    }
                    break;
                case HttpStatus.SC_OK:
                    inputStream = entity.getContent();
                    // Stored before saving so saveDownloaded can size its cleanup from it.
                    httpClientContentLength = entity.getContentLength();
                    result = saveDownloaded(imageLoader, inputStream, targetPath);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                Log.w(TAG, "download exception:" + e.getMessage());
                // Aborting the request releases its connection before the field is cleared.
                if (httpRequest != null) {
                    httpRequest.abort();
                    httpRequest = null;
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.w(TAG, "download inputStream exception:" + e.getMessage());
                    }
                }

                if (entity != null) {
                    try {
                        // consumeContent drains the entity so its connection is released before
                        // the client is closed.
                        entity.consumeContent();
                    } catch (IOException e) {
                        Log.w(TAG, "download consumeContent exception:" + e.getMessage());
                    }
                }

                if (httpClient != null) {
                    httpClient.close();
                }
            }
            return result;
        }
        
        private String saveDownloaded(ImageLoader imageLoader, InputStream inputStream, String targetPath){
            // On a failed save the storage state is refreshed and the loader asked to free five
            // times the expected size, e.g. a 200,000-byte image reserves 1,000,000 bytes. The
            // length comes from the open HttpURLConnection when there is one, else from the last
            // HttpClient response.
            String result = StoreUtils.saveStreamToFile(inputStream, targetPath);
            if(result == null){
                // 다운로드 저장 실패시 외부 저장소 상태를 갱신한다.
                ImageProvider.updateExternalStorageState();
                // 다운로드 할 사이즈의 5배 정도의 공간을 확보하도록 정리한다.
                final long RESERVED_SIZE = (httpURLConnection != null ? httpURLConnection.getContentLength() : httpClientContentLength) * 5L;
                imageLoader.squeeze(RESERVED_SIZE);
            }
            return result;
        }

        /**
         * Aborts only when the current job belongs to the group; any other group returns false
         * without touching the download.
         */
        public boolean abort(int discardGroupId) {
            if ( discardGroupId == currentGroupId.get()) {
                return abort();
            }
            return false;
        }

        /**
         * Returns false once aborted, so repeated calls schedule at most one disconnect per job.
         * The connection and request are copied under the lock, then closed on the shared executor
         * while this call returns at once.
         */
        public boolean abort() {
            if (true == endOfRunTask.get() || true == isAborted.get()) {
                return false;
            }
            isAborted.set(true);

            // 스레드가 connect나 read에 걸려있을 수 있으므로 별도 스레드에서 연결을 끊는다.
            DisconnectRunnable disconnectRunnable;
            synchronized (this) {
                disconnectRunnable = new DisconnectRunnable(httpURLConnection, httpRequest);
            }
            singleThreadExecutor.execute(disconnectRunnable);
            
            return true;
        }

        /**
         * Holds the snapshot taken at abort time and closes whichever object matches
         * Adjust.USE_HTTP_URL_CONNECTION, the same switch downloadRedirectable uses; a null
         * snapshot does nothing and failures are only logged.
         */
        public static class DisconnectRunnable implements Runnable {
            private HttpURLConnection mHttpURLConnection = null;
            private HttpUriRequest mHttpRequest = null;

            public DisconnectRunnable(HttpURLConnection httpURLConnection, HttpUriRequest httpRequest) {
                mHttpURLConnection = httpURLConnection;
                mHttpRequest = httpRequest;
            }

            public void run() {
                try {
                    if (Adjust.USE_HTTP_URL_CONNECTION) {
                        if (mHttpURLConnection != null) {
                            mHttpURLConnection.disconnect();
                        }
                    } else {
                        if (mHttpRequest != null) {
                            mHttpRequest.abort();
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "download abort exception:" + e.getMessage());
                }
            }
        }

    }

    /**
     * lastIdleTime is when the idle check last succeeded; lockIdleTry lets only one caller
     * evaluate the check at a time; isIdleTaskRunning stops rescheduling while idleTimerTask
     * executes.
     */
    private static volatile AtomicLong lastIdleTime = new AtomicLong(System.currentTimeMillis());
    private static volatile AtomicBoolean lockIdleTry = new AtomicBoolean(false);
    private static volatile AtomicBoolean isIdleTaskRunning = new AtomicBoolean(false);
    /**
     * Debounces idle work: each qualifying call cancels the pending idleTimerTask and reposts it
     * one second later on the sub_msg looper, so it runs only after a quiet second. subMsgHandler
     * must already exist, so initializeInMainThread has to have started LooperThread.
     */
    private static void tryIdle(){
        if( true == Adjust.ENABLE_IDLE_TASK.get() && 
                false == isIdleTaskRunning.get() && 
                true == isIdleAvailable()){
            LooperThread.subMsgHandler.removeCallbacks(idleTimerTask);
            LooperThread.subMsgHandler.postDelayed(idleTimerTask, 1000L);
        }
    }
    
    /**
     * Idle means at most one visible thread running (the caller itself) and empty decode and
     * foreground queues; background work is ignored. getAndSet makes a concurrent caller return
     * false instead of waiting. A success stores the time, allowing at most one per second: with
     * lastIdleTime 5000, a call at 5800 fails and one at 6001 succeeds and stores 6001.
     */
    private static boolean isIdleAvailable(){
        boolean result = false;
        
        if(1 >= getRunningTaskCount()
                && 0 >= getBitmapLoadTaskQueueSize()
                && 0 >= getForegroundTaskQueueSize()
                && false == lockIdleTry.getAndSet(true)){
            long tempLastTime = lastIdleTime.get();
            long currentTimeMillis = System.currentTimeMillis();
            if (tempLastTime + 1000L  < currentTimeMillis) {
                lastIdleTime.set(currentTimeMillis);
                result = true;
            }
            lockIdleTry.set(false);
        }
        return result;
    }
    
    /**
     * Runs on the sub_msg looper and re-checks availability, so it fires only if work is still
     * drained a second after tryIdle. Because tryIdle's own check stored the time, the re-check
     * passes only when more than 1000 ms have passed since then.
     */
    private static volatile Runnable idleTimerTask = new Runnable() {
        @Override
        public void run() {
            isIdleTaskRunning.set(true);
            if (false != isIdleAvailable()) {
                final long currentTime = System.currentTimeMillis();
                lastIdleTime.set(currentTime);
                onTaskIdle(currentTime);
                ImageProvider.getInstance().onLoadersIdle(currentTime);
            }
            isIdleTaskRunning.set(false);
        }
    };

    /**
     * Runs from idleTimerTask while workers are quiet and calls prepare on the job, sub-enqueue
     * and both result pools.
     */
    private static void onTaskIdle(long currentTime) {
        ImageProvider.jobChunk.prepare();
        ImageLoader.subEnqueueChunk.prepare();
        bitmapLoadResultChunk.prepare();
        downloadResultChunk.prepare();
    }
    
    
    ////////////////////////////////////////////////////////////
    // Message 스레드에서 처리되는 부분

    static class BitmapLoadResult {
        /**
         * Carries one decoded bitmap from a worker to resultHandler's thread; init and setResult
         * must both run before sendResult, which reads job.
         */
        private ImageLoader imageLoader;
        private String url;
        private Job job;
        private String resultPath = null;
        private SafeBitmap resultSafeBitmap = null;
        /**
         * Monitor shared by the sending worker's timed wait and by the notify in onResult on
         * resultHandler's thread.
         */
        private volatile Object mainThreadAcknowledge = new Object();
        
        public void init(ImageLoader imageLoader, String url) {
            this.imageLoader = imageLoader;
            this.url = url;
        }

        public void setResult(Job job, String resultPath, SafeBitmap resultSafeBitmap) {
            this.job = job;
            this.resultPath = resultPath;
            this.resultSafeBitmap = resultSafeBitmap;
        }

        void sendResult(){
            // A job whose view no longer expects it gets no message. When the loader holds at
            // least BITMAP_ACKNOWLEDGE_WINDUP_COUNT wound-up bitmaps, the worker waits at most
            // BITMAP_ACKNOWLEDGE_INTERVAL ms; if onResult notifies before the wait begins, the
            // wait runs the full interval.
            if(false != job.isValidRequestFromImageView()) {
                Message msg = resultHandler.obtainMessage(ResultHandler.WHAT_BITMAP_LOAD_RESULT, this);
                resultHandler.sendMessage(msg);
                // 장전된 SafeBitmap이 많으면 메인 스레드가 결과를 처리할 때까지 잠시 기다린다.
                final int windupSize = imageLoader.getWindupSafeBitmapsSize();
                if (Adjust.BITMAP_ACKNOWLEDGE_WINDUP_COUNT <= windupSize) {
                    synchronized (mainThreadAcknowledge) {
                        try {
                            mainThreadAcknowledge.wait(Adjust.BITMAP_ACKNOWLEDGE_INTERVAL);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if(resultSafeBitmap != null){
                    // 현재 아이콘과 대응되지 않아서 더이상 used되지 않는 bitmap이면 바로 unused로 처리해줌.
                    imageLoader.unwindSafeBitmap(job, resultSafeBitmap);
                }
            }
        }
        
        /**
         * Runs on resultHandler's thread: wakes a waiting sender first, reports success as
         * resultSafeBitmap being non-null, and unwinds the bitmap only after the job's callback
         * returns.
         */
        public void onResult(){
            synchronized (mainThreadAcknowledge) {
                try {
                    mainThreadAcknowledge.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            switch (job.getOperation()) {
            case BITMAPLOAD:
                job.onResult(resultSafeBitmap != null, url, resultPath, resultSafeBitmap);
                break;
            }
            if(resultSafeBitmap != null){
                imageLoader.unwindSafeBitmap(job, resultSafeBitmap);
            }
        }
    }

    /**
     * Reports one URL's download to every job waiting on it; the waiting list is taken from the
     * loader the first time dequeueNotNullJobs runs and reused after that.
     */
    static class DownloadResult {

        private ImageLoader imageLoader;
        private String url;
        private String resultPath = null;
        private ArrayList<Job> jobs = null;

        public void init(ImageLoader imageLoader, String url) {
            this.imageLoader = imageLoader;
            this.url = url;
        }

        public void setResult(String resultPath) {
            this.resultPath = resultPath;
        }
        
        public ArrayList<Job> dequeueNotNullJobs(){
            // dequeueLoading may return null; an empty list replaces it so callers can always
            // iterate.
            if(jobs == null){
                jobs = imageLoader.dequeueLoading(url);
                if(jobs == null){
                    jobs = new ArrayList<Job>();
                }
            }
            return jobs;
        }

        /**
         * True when any job has a listener; otherwise sendResult sends no message and onResult is
         * never called.
         */
        private boolean needToSend(){
            boolean needToSend = false;
            for (Job job : jobs) {
                if(job.getListener() != null){
                    needToSend = true;
                }
            }
            return needToSend;
        }
        
        void sendResult(){
            dequeueNotNullJobs();
            if(true == needToSend()){
                Message msg = resultHandler.obtainMessage(ResultHandler.WHAT_DOWNLOAD_RESULT, this);
                resultHandler.sendMessage(msg);
            }
        }
        
        /**
         * Removes the cancelled job and posts the rest to resultHandler, where each goes back
         * through prepareLoading. The size is checked before removal, so a list holding only the
         * ignored job is still posted, empty.
         */
        void ignoreJobAndRetryOthers(Job ignoreJob){
            dequeueNotNullJobs();
            if(jobs.size() > 0){
                jobs.remove(ignoreJob);
                Message msg = resultHandler.obtainMessage(ResultHandler.WHAT_RETRY_LOAD, jobs);
                Log.d("obs", "TaskManager.resultHandler.sendMessage(message);");
                resultHandler.sendMessage(msg);
            }
        }
        
        /**
         * Success means a non-null path. Only DOWNLOAD and BG_DOWNLOAD jobs are called back here;
         * stale BITMAPLOAD jobs left in the list are skipped.
         */
        public void onResult(){
            for (Job job : jobs) {
                switch (job.getOperation()) {
                case BG_DOWNLOAD:
                case DOWNLOAD:
                    job.onResult(resultPath != null, url, resultPath, null);
                    break;
                }
            }
        }
        
    }

    /**
     * Runs worker results on its looper thread. No code in this class sends WHAT_SAFEBITMAP_DEATH;
     * on receipt it ends the SafeBitmap through death().
     */
    static class ResultHandler extends Handler {
        public final static int WHAT_DOWNLOAD_RESULT = 1;
        public final static int WHAT_BITMAP_LOAD_RESULT = 2;
        public final static int WHAT_RETRY_LOAD = 3;
        public final static int WHAT_SAFEBITMAP_DEATH = 4;

        @Override
        public void dispatchMessage(Message msg) {
            // dispatchMessage is overridden rather than handleMessage: super still runs posted
            // Runnables such as the listener and sweep callbacks, and those carry what 0, which
            // matches no case below.
            super.dispatchMessage(msg);
            switch (msg.what) {
            case WHAT_BITMAP_LOAD_RESULT:
                if (msg.obj instanceof BitmapLoadResult) {
                    BitmapLoadResult result = (BitmapLoadResult) msg.obj;
                    result.onResult();
                }
                break;
            case WHAT_DOWNLOAD_RESULT:
                if (msg.obj instanceof DownloadResult) {
                    DownloadResult result = (DownloadResult) msg.obj;
                    result.onResult();
                }
                break;
            case WHAT_RETRY_LOAD:
                if (msg.obj instanceof ArrayList) {
                    // Each retried job re-enters prepareLoading on this thread, so it may replace
                    // adapterViewJobFilter entries and push out older jobs if its queue is full.
                    ArrayList<Job> jobs = (ArrayList<Job>) msg.obj;
                    for (Job job : jobs) {
                        Log.d("obs", "TaskManager.prepareLoading(retryJob);");
                        TaskManager.prepareLoading(job);
                    }
                }
                break;
            case WHAT_SAFEBITMAP_DEATH:
                if (msg.obj instanceof SafeBitmap) {
                    SafeBitmap safeBitmapToDeath = (SafeBitmap) msg.obj;
                    safeBitmapToDeath.death();
                }
                break;
            }
        }
    }

    /**
     * A plain looper thread; subMsgHandler is assigned inside run, so it stays null until the
     * thread has started and prepared its looper.
     */
    static class LooperThread extends Thread {
        public static Handler subMsgHandler;
        @SuppressLint("HandlerLeak")
        @Override
        public void run() {
            Looper.prepare();
            // handleMessage does nothing, so only posted Runnables such as idleTimerTask do work
            // on this thread.
            subMsgHandler = new Handler() {
                public void handleMessage(Message msg) {

                }
            };
            Looper.loop();
        }
    }
    
    //////////////////////////////////////////////////////////////
    // View 표시 관련

    public static interface OnTaskListener {
        /**
         * Receives visibleRunningCount on resultHandler's thread each time a visible worker starts
         * or ends a pass.
         */
        @CallbackOnUiThread
        public void onRunning(int visibleTaskCount);
    }
    
    /**
     * Changed only by visible loop threads around each pass; read by the idle check, the debug log
     * and the listener runnable.
     */
    public static final AtomicInteger visibleRunningCount = new AtomicInteger(0);

    private static Runnable visibleTaskCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            // The count is read when the runnable runs, not when it was posted, so several queued
            // posts can report the same value.
            int runningCount = TaskManager.visibleRunningCount.get();
            // 등록된 리스너들에게 현재 실행 중인 작업 수를 알려주기만 한다.
            for(OnTaskListener onVisibleTaskListener : onTaskListeners){
                onVisibleTaskListener.onRunning(runningCount);
            }
        }
    };
    
    //////////////////////////////////////////////////////////////
    // Chunk 처리 관련 부분

    public static final Chunk<BitmapLoadResult> bitmapLoadResultChunk = new Chunk<BitmapLoadResult>() {
        // Pool of BitmapLoadResult holders sized by Adjust.BITMAPLOADRESULT_CHUNK_SIZE;
        // newInstance builds the pooled type, and onTaskIdle calls prepare on it and on the
        // download pool below.
        @Override
        public int getChunkSize() {
            return Adjust.BITMAPLOADRESULT_CHUNK_SIZE;
        }

        @Override
        public BitmapLoadResult newInstance() {
            return new BitmapLoadResult();
        }
    };
    
    public static final Chunk<DownloadResult> downloadResultChunk = new Chunk<DownloadResult>() {
        @Override
        public int getChunkSize() {
            return Adjust.DOWNLOAD_CHUNK_SIZE;
        }

        @Override
        public DownloadResult newInstance() {
            return new DownloadResult();
        }
    };
	
}
