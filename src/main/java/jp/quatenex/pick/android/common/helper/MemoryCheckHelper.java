/*
 * Reports whether memory is left, unless a flag forces the answer to false for testing.
 */
package jp.quatenex.pick.android.common.helper;

import android.os.Debug;

public class MemoryCheckHelper
{

	private static boolean emulateInsufficientMemoryFlag = false;

	public static void setEmulateInsufficientMemoryFlag(boolean emulateInsufficientMemoryFlag)
	{
		MemoryCheckHelper.emulateInsufficientMemoryFlag = emulateInsufficientMemoryFlag;
	}

	public static boolean hasEnoughMemory()
	{
		// Native heap plus Java heap must stay under the Java limit: 20 MB native plus 30 MB total
		// against a 64 MB max gives true.
		return (emulateInsufficientMemoryFlag == false && (Debug.getNativeHeapAllocatedSize() + Runtime.getRuntime().totalMemory() < Runtime.getRuntime()
				.maxMemory()));
	}

}
