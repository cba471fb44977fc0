package jp.quatenex.pick.android.camera.common.util;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;
import jp.quatenex.pick.android.common.attribute.Cancelable;
import jp.quatenex.pick.android.common.helper.ThreadHelper;

/**
 * Funnels DownloadableItem reservations into the shared BackgroundImageDownloaderEx from the bean
 * container; each item decides what it reserves.
 */
public class BackgroundScheduler
{
	static final int MAX_RESERVATION_AT_A_TIME = 100;
	static final int SLEEP_TIME = 100;
	
	public static void runBackgroundDownload(DownloadableItem item)
	{
		BeanContainer container = BeanContainerImpl.instance();
        BackgroundImageDownloaderEx backgroundDownloader = container.getBean(BackgroundImageDownloaderEx.class);

        // Single item: full image (isThumbnail false), queue 0, treated as not reserved on the UI
        // thread.
        item.reserveBackgroundDownload(backgroundDownloader, false, 0, false);
	}

	
	//reservedOnUiThread=true시에는 ThreadHelper.raiseCancelledIfInterrupted()를 호출하지 않음.
	public static void runBackgroundDownload(ArrayList<? extends DownloadableItem> downloadableItems)
	{
		if (downloadableItems == null || downloadableItems.isEmpty())
		{
			return;
		}
		HandyProfiler profiler =  new HandyProfiler(ImageLogger.LOG);

        BeanContainer container = BeanContainerImpl.instance();
        BackgroundImageDownloaderEx backgroundDownloader = container.getBean(BackgroundImageDownloaderEx.class);
        // Clears every queue before reserving, so a new list replaces what an earlier call queued.
        backgroundDownloader.clearReservation();
        
        // Thumbnails go to queue 0 first and full images to queue 2 afterwards, so all thumbnails
        // are reserved before any full image.
        reserve(backgroundDownloader, downloadableItems, true, 0);
        reserve(backgroundDownloader, downloadableItems, false, 2);

        profiler.tockWithInfo("BackgroundScheduler.runBackgroundDownload");
	}

	
	/**
	 * Frames and stamps in one reservation: frames first, then stamps.
	 */
	public static void runBackgroundDownload(List<? extends DownloadableItem> frameItems, List<? extends DownloadableItem> stampItems)
	{
		ArrayList<DownloadableItem> items = new ArrayList<DownloadableItem>();
		if (frameItems != null) {
			items.addAll(frameItems);
		}
		if (stampItems != null) {
			items.addAll(stampItems);
		}
		runBackgroundDownload(items);
	}

	//raiseCancelledIfInterrupted()가 호출되지 않으므로 청크 단위로 이 메소드를 호출하지 않도록 주의!!.
	public static void reserveBackgroundOnUiThread(List<? extends DownloadableItem> items, int start, int end)
	{
		// Returns silently unless 0 <= start <= end <= size; a negative start still reaches
		// subList and throws.
		if (items == null || !((start <= end) && (items.size() >= end)))
		{
			return;
		}

        BeanContainer container = BeanContainerImpl.instance();
        BackgroundImageDownloaderEx backgroundDownloader = container.getBean(BackgroundImageDownloaderEx.class);
        // Only queue 1 is cleared here, leaving the thumbnail and full-image queues from
        // runBackgroundDownload in place.
        backgroundDownloader.clearReservation(1);
        
        // A full-range request passes the list itself instead of a subList view.
        if (start == 0 && end == items.size())
        {
        	reserve(backgroundDownloader, items, false, 1, true);
        }
        else
        {
        	List<? extends DownloadableItem> chunkedList = items.subList(start, end);
        	reserve(backgroundDownloader, chunkedList, false, 1, true);
        }
	}
	
	
	
	public static void clear(Cancelable task)
	{
		ImageLogger.info("=== clear reserved task ===");
		if (task != null)
		{
			task.cancel();
		}
		
        BeanContainer container = BeanContainerImpl.instance();
        BackgroundImageDownloaderEx backgroundDownloader = container.getBean(BackgroundImageDownloaderEx.class);
        backgroundDownloader.clearReservation();
	}
	
	private static void reserve(BackgroundImageDownloaderEx backgroundDownloader, List<? extends DownloadableItem> items, boolean isThumbnail, int queueIdx)
	{
		reserve(backgroundDownloader, items, isThumbnail, queueIdx, false);
	}
	private static void reserve(BackgroundImageDownloaderEx backgroundDownloader, List<? extends DownloadableItem> items, boolean isThumbnail, int queueIdx, boolean reservedOnUiThread)
	{
		// Counts null items too, so the pause interval is by position, not by reservations made.
		int revervedCount = 0;
		for (DownloadableItem item : items)
		{
			revervedCount++;
			// On the UI thread there is neither an interrupt check nor a sleep, so it never blocks
			// or throws.
			if (!reservedOnUiThread)
			{
				ThreadHelper.raiseCancelledIfInterrupted();

				// Off the UI thread, sleeps 100 ms after every 100th item, e.g. after items 100,
				// 200 and 300 of 350.
				if (revervedCount % MAX_RESERVATION_AT_A_TIME == 0)
				{
					SystemClock.sleep(SLEEP_TIME);
				}
			}
			
			if (item == null)
			{
				continue;
			}

			item.reserveBackgroundDownload(backgroundDownloader, isThumbnail, queueIdx, reservedOnUiThread);
		}
	}
	
		
}
