package jp.quatenex.common.android.image;

import java.util.concurrent.ConcurrentLinkedQueue;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.StringUtils;

/**
 * 다수의 큐를 순서대로 확인하는 multiQ 형태 구현
 */
public class BackgroundImageDownloaderWithMultiQueue extends
		BackgroundImageDownloaderImpl implements BackgroundImageDownloaderEx {
	
	/**
	 * Workers sleep on this when every queue is empty; each reservation notifies it.
	 */
	Object notifiableIfTakable = new Object();
	
	ConcurrentLinkedQueue<ReserveItem>[] queueList;	
	
	
	@SuppressWarnings("unchecked")
	public BackgroundImageDownloaderWithMultiQueue(int queueCount) {
		// Queue 0 has the highest priority, because take scans the queues in index order.
		queueList = new ConcurrentLinkedQueue[queueCount];
		
		for (int iter=0; iter < queueCount; iter++){
			queueList[iter] = new ConcurrentLinkedQueue<ReserveItem>();
		}
	}

	
	@Override
    	public void reserveDownload(String reserveFilePath, int cacherIdx) {
		// Defaults to queue 0, with no file-cache reservation and always downloaded.
		reserveDownload(reserveFilePath, cacherIdx, 0, false, true);
	}
	
	/**
	 * 예약리스트에 추가하고 다운로드 작업을 수행한다.
	 * @param reserveFilePath
	 * @throws AssertException if queueIdx exceeds the maximum -_- 
	 */
	@Override
	public void reserveDownload(String reserveFilePath, int cacherIdx, int queueIdx, boolean reserveFileCache, boolean reload) {
		
		if (StringUtils.isEmpty(reserveFilePath)) return;
		
		// Throws for an index outside 0 to queueList.length - 1.
		AssertException.assertTrue(queueIdx < queueList.length && (queueIdx >= 0));

		ConcurrentLinkedQueue<ReserveItem> currentQueue;
		
		if (reserveFileCache){
			fileCacherArray[cacherIdx].reserveCachedFileMap(reserveFilePath);
			
			// check already cached -_-
			if (!reload) {
				if (fileCacherArray[cacherIdx].existsAsFile(reserveFilePath))
					return;
			}
		}
		
		if (ImageLogger.canDebug())
			ImageLogger.debug(String.format("reserveDownload (cacherIdx : %d, queueIdx : %d, %s)", cacherIdx, queueIdx, reserveFilePath));
		
		currentQueue = queueList[queueIdx];

		// The cacher's AdditionalOption is not passed here, so queued items carry none.
		currentQueue.add(new ReserveItem(reserveFilePath, cacherIdx));
		//나와 같이 큐를 바라보고 있는 동료들의 갯수 증가
		remainedCount.incrementAndGet();
		
		// notify to take thread if being sleeping..-_-
		synchronized (notifiableIfTakable) {
			notifiableIfTakable.notifyAll();
		}
	}

	
	
	/**
	 * 지금까지 예약하고 수행한 리스트를 모두 삭제한다.
	 */
	public void clearReservation() {
		// Q clear: only the removed items are uncounted; items still running are decremented by
		// their workers.
		for(ConcurrentLinkedQueue<ReserveItem> cur : queueList)
			while (cur.poll() != null)
				remainedCount.decrementAndGet();
		
		if (ImageLogger.canInfo())
			ImageLogger.info("clearReservation()");
	}
	
	
	/**
	 * @throws AssertException if the queueIdx exeeds the maximum -_-
	 */
	public void clearReservation(int queueIdx) {
		AssertException.assertTrue(queueIdx < queueList.length && (queueIdx >= 0));
		
		// remainedCount is not reduced here, so waitUntilCompleted can keep waiting for removed
		// items.
		queueList[queueIdx].clear();
		
		if (ImageLogger.canDebug())
			ImageLogger.debug("clearReservation " + queueIdx);
	}
	
	
	
	/**
	 * 앞쪽 큐부터 순서대로 꺼내고, 모두 비어 있으면 다음 예약까지 기다린 뒤 null을 돌려준다.
	 * @return
	 * @throws InterruptedException
	 */
	@Override
	ReserveItem take() throws InterruptedException {
		for(ConcurrentLinkedQueue<ReserveItem> currentQ : queueList) {
			try {
				ReserveItem currentItem = currentQ.poll();
				if (currentItem != null)
					return currentItem;
			}
			catch (Exception ex) {
				ImageLogger.warn(ex);
			}
		}
		
		// wait until reserve() function is called by other thread 
		synchronized (notifiableIfTakable) {
			for (ConcurrentLinkedQueue<ReserveItem> q : queueList)
				if (!q.isEmpty()) return null;
			notifiableIfTakable.wait();
		}

		// will be retried next step of caller :)
		return null;
	}

}
