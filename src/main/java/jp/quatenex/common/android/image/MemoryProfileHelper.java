/*
 * Logs Java heap and native heap figures, gated on the logger level so no text is built when
 * logging is off. Each status string reports native allocation growth since the previous status
 * string through the shared static lastAllocated, which starts at its value when the class loads.
 */
package jp.quatenex.common.android.image;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.text.DecimalFormat;

// memory 확인용
public class MemoryProfileHelper
{
	/**
	 * Overwritten by every getMemoryStatusStr call, so each diff covers only the span since the
	 * last report.
	 */
	static long lastAllocated = Debug.getNativeHeapAllocatedSize();

	public static void debugNativeHeapMemoryInfo(String action)
	{
		if (ImageLogger.canDebug()) {
			ImageLogger.debug(getMemoryStatusStr(action));
			ImageLogger.debug(SafeBitmap.getRemainedInMemoryStr());
		}
	}
	public static void infoHeapMemoryInfo() {
		infoHeapMemoryInfo(null);
	}
	public static void infoHeapMemoryInfo(String action)
	{
		if (ImageLogger.canInfo()) {
			ImageLogger.info(getMemoryStatusStr(action));
			ImageLogger.info(SafeBitmap.getRemainedInMemoryStr());
		}
	}
	// 사용가능한 메모리 크기 알아내기
	public static void infoBasicMemoryInfo(Context con) {
		if (ImageLogger.canInfo()) {
			ActivityManager activityManager = (ActivityManager)con.getSystemService(Context.ACTIVITY_SERVICE);
			ImageLogger.info("* MemoryClass (in MB) " + activityManager.getMemoryClass());
			// getLargeMemoryClass exists only from Honeycomb on, so older devices log just the
			// memory class.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ImageLogger.info("* LargeMemoryClass (in MB) " + activityManager.getLargeMemoryClass());
			}
		}
	}

	public static String getMemoryStatusStr(String action)
	{
		long currAllocated = Debug.getNativeHeapAllocatedSize();
		DecimalFormat df = new DecimalFormat("#,###");
		// The percentage is integer math, e.g. 30,000,000 allocated of a 40,000,000 native heap
		// gives 75.
		String str = String.format("action [%s]\n  heap   [max : %s, total : %s, free : %s]\n  native [size : %s, allocated : %s, free : %s, diff : %s, used : %d percent]\n  etc    [heap.total + native.allocated : %s]", 
				action, 
				df.format(Runtime.getRuntime().maxMemory()),
				df.format(Runtime.getRuntime().totalMemory()), 
				df.format(Runtime.getRuntime().freeMemory()), 
				df.format(Debug.getNativeHeapSize()),
				df.format(currAllocated),
				df.format(Debug.getNativeHeapFreeSize()), 
				df.format(currAllocated - lastAllocated),
				currAllocated * 100 / Debug.getNativeHeapSize(),
				df.format(Runtime.getRuntime().totalMemory() + currAllocated)
				);
		lastAllocated = currAllocated;
		return str;
	}
	
	/**
	 * True while native allocation plus the current Java heap size stays below the Java heap
	 * maximum.
	 */
	public static boolean isEnoughMemory() {
		if (Debug.getNativeHeapAllocatedSize() + Runtime.getRuntime().totalMemory() < Runtime.getRuntime().maxMemory()) {
			return true;
		} else {
			return false;
		}
	}

}
