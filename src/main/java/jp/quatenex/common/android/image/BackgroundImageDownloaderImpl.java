package jp.quatenex.common.android.image;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.helper.AdditionalOption;

/**
 * Worker threads block on a shared queue. remainedCount counts items reserved but not yet
 * finished, and waitUntilCompleted polls it.
 */
public class BackgroundImageDownloaderImpl implements BackgroundImageDownloader {
	
	static final int CHECK_INTERVAL = 100;
	int threadSize = 3;
	private ExecutorService pool;
	
	AtomicInteger remainedCount = new AtomicInteger();
	/**
	 * Monitor that suspended workers wait on; resume notifies it.
	 */
	Object waitableIfSuspended = new Object(); 
	
	DownloadableToFileCacheFactory downloadableToFileCacheFactory = new DownloadableToFileCacheFactoryDefaultImpl();
	
	OnDownloadExceptionListener onExceptionListener;
	
	volatile boolean suspended = false;
		
	DirectDownloadSupportFileCacher[] fileCacherArray;
	
	LinkedBlockingQueue<ReserveItem> reservedList;

	// Created immediately before ThreadPool was started.
	// See start() Method.
	CountDownLatch latchForTermination;
	
	AdditionalOption additionalOption;
	
	@SuppressWarnings("serial")
	class ReserveItem {
		String url;
		int cacherIdx;
		AdditionalOption additionalOption;
		public ReserveItem(String url, int cacherIdx) {
			super();
			this.url = url;
			this.cacherIdx = cacherIdx;
		}
		public ReserveItem(String url, int cacherIdx, AdditionalOption option) {
			this(url,cacherIdx);
			this.additionalOption = option;
		}
		
		
	}
	
	public BackgroundImageDownloaderImpl() {
		this.reservedList = new LinkedBlockingQueue<ReserveItem>();
		// Only stores the size. No threads exist until start is called.
		setThreadSize(this.threadSize);
	}
	/**
	 * TaskList의 Thread 개수를 다시 설정한다. -_-;
	 * @param size
	 */
	public void setThreadSize(int size) {
		// Takes effect only for the next start call, since the pool size is read there.
		this.threadSize = size;
	}
	
	public void setImageFileCacherImpl(DirectDownloadSupportFileCacher fileCacherImpl) {
		this.fileCacherArray = new DirectDownloadSupportFileCacher[1];
		this.fileCacherArray[0] = fileCacherImpl;
	}
	
	public void setImageFileCacherArray(ImageFileCacherImpl[] fileCacherArray) {
		this.fileCacherArray = fileCacherArray;
	}
	
	public void setOnDownloadExceptionListener(OnDownloadExceptionListener listener) {
		this.onExceptionListener = listener;
	}
	
	public void setAdditionalOption(AdditionalOption option) {
		additionalOption = option;
	}
	
	@Override
	public void reserveDownload(String reserveFilePath) {
		reserveDownload(reserveFilePath, 0);
	}
	
	/**
	 * 예약리스트에 추가하고 다운로드 작업을 수행한다.
	 * @param reserveFilePath
	 */
	public void reserveDownload(String reserveFilePath, int cacherIdx) {
		reserveDownload(reserveFilePath, cacherIdx, additionalOption);
	}
	
	
	@Override
	public void reserveDownload(String reserveFilePath, int cacherIdx, AdditionalOption optionx) {
		
		if (StringUtils.isEmpty(reserveFilePath)) return;
		
		// Counted only after the item is queued. Empty paths are dropped and not counted.
		reservedList.add(new ReserveItem(reserveFilePath, cacherIdx, optionx));
		//나와 같이 큐를 바라보고 있는 동료들의 갯수 증가
		remainedCount.incrementAndGet();
	}
	
	/**
	 * 지금까지 예약하고 수행한 리스트를 모두 삭제한다.
	 */
	public void clearReservation() {
		// Q clear
		int removed = reservedList.drainTo(new ArrayList<ReserveItem>());
		// Only the removed items are uncounted; items still running are decremented by their
		// workers.
		remainedCount.addAndGet(-removed);
		if (ImageLogger.canInfo())
			ImageLogger.info("clearReservation()");
	}
	
	
	/**
	 * Thread 작업을 시작한다.
	 */
	public void start() {
		
		// The latch is sized before threads are created so every worker's final countDown has a
		// latch to hit.
		latchForTermination = new CountDownLatch(this.threadSize);
		
		this.pool = Executors.newFixedThreadPool(threadSize);
		
		for (int i = 0; i < threadSize; ++i) {
			pool.execute(new FileDownloader());
		}
	}
	
	/**
	 * 지금까지 예약된 작업이 모두 완료될때까지 기다린다.
	 */
	public void waitUntilCompleted() {
		
		// Polls every 100 ms instead of blocking, so it returns only when the count is exactly
		// zero.
		while (remainedCount.get() != 0) {
			long waitTime = CHECK_INTERVAL;

			SystemClock.sleep(waitTime);
		}
	}
	
	/**
	 * 지금 쉬라고 한다. -_- 
	 */
	public void hold() {
		
		// Workers only check the flag before taking the next item, so downloads already in
		// progress finish first.
		if (!this.suspended) {
			this.suspended = true;
			if (ImageLogger.canDebug())
				ImageLogger.info("=== hold ===");

		}
	}
	
	/**
	 * 예약된 항목이 생길 때까지 기다렸다가 꺼낸다.
	 * @return
	 * @throws InterruptedException
	 */
	ReserveItem take() throws InterruptedException {
		return reservedList.take();
	}
	
	public boolean isSuspended() {
		return this.suspended;
	}
	
	class FileDownloader implements Runnable, CancelledAware {
		
		
		public void run() {
			
			if(ImageLogger.canInfo())
				ImageLogger.info("=== FileDownloaderThread started ===");
			
			try {
				
				// Exits when interrupted, e.g. by shutdownNow in stop, or when take throws
				// InterruptedException.
				while(!Thread.currentThread().isInterrupted()) {
					waitIfSuspended();
					ReserveItem wantToWork = take();
					// A null item means nothing was taken, so the loop retries without touching
					// the count.
					if (wantToWork != null) {
						try {
							downloadableToFileCacheFactory
									.getNewInstance(
											wantToWork.url,
											fileCacherArray[wantToWork.cacherIdx],
											this, onExceptionListener,
											wantToWork.additionalOption, null)
									.execute();
						} catch (Exception e) {
							ImageLogger.warn("download exception", e);
						} finally {
							// Decremented even on failure so waitUntilCompleted cannot hang on a
							// failed download.
							remainedCount.decrementAndGet();
						}
					}
				}
			}
			catch (InterruptedException e) {
				if(ImageLogger.canDebug())
					ImageLogger.debug(e);
			}
			if(ImageLogger.canInfo())
				ImageLogger.info("=== FileDownloaderThread terminated ===");
			
			// downCountLatch created before created ThreadPool.
			latchForTermination.countDown();
		}
			
		private void waitIfSuspended() throws InterruptedException {

			synchronized (waitableIfSuspended) {
				// A single check, not a loop: one notify or wakeup lets the worker proceed.
				if(suspended)
					waitableIfSuspended.wait();
			}
		}
		
		public String toString() {
			return "BackgroundImageDownloader";
		}

		// UI에 업데이트하는 구조가 아니므로, 의미 없다 -_- 
		@Override
		public boolean cancelled() {
			return false;
		}
	}
	
	/**
	 * 예약을 모두 지우고 Thread pool을 종료시킨다.
	 */
	public void stop() {
		// Clears first so interrupted workers do not pick up leftover items.
		this.clearReservation();
		// Interrupted to threads which are being waiting
		if (pool != null)
			pool.shutdownNow();
	}
	
	/**
	 * Stop이 호출되어 모든 Thread가 종료될때까지 기다린다.
	 */
	public void waitUntilTerminated() {
		try {
			// Requires start to have been called, since the latch is created there.
			latchForTermination.await();
		}
		catch (InterruptedException e) {
			ImageLogger.warn("waitUntilTerminated", e);
		}
	}
	
	/**
	 * 지금 쉬고 있을 경우 주어진 예약을 다시 시작한다. hold 대신 stop을 불렀을 경우 start 부터 시작 -_- 
	 */
	public void resume() {

		// Flag change and notifyAll happen under the same monitor as waitIfSuspended, so a worker
		// cannot check the flag and then miss the wakeup.
		synchronized (waitableIfSuspended) {
			if (!suspended)
				return;
			
			suspended = false;
			
			waitableIfSuspended.notifyAll();
		}
		if (ImageLogger.canDebug())
			ImageLogger.info("=== resume ===");

	}
	public void setDownloadableToFileCacheFactory(DownloadableToFileCacheFactory factory) {
		this.downloadableToFileCacheFactory = factory;
	}
}
