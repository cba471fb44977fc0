/*
 * Process-wide timing helper: tick and tock drive one shared static profiler and do nothing unless
 * AppConfig reports a debug build.
 */
package jp.quatenex.pick.android.camera.common.helper;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

public class GlobalProfileHelper {
	
	protected static final LogObject LOG = new LogObject("njapp_global");
	static HandyProfiler profiler = new HandyProfiler(LOG);

	public static void tick()
	{
		if(AppConfig.isDebug())
		{
			profiler.tick();
		}
	}

	public static void tock(String msg)
	{
		if(AppConfig.isDebug())
		{
			profiler.tockWithInfo(msg);
		}
	}
}
