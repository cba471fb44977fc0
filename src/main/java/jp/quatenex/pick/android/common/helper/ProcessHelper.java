/*
 * Asks ActivityManager about the app's running processes to tell which one the caller is in,
 * whether the app is in view, and to kill processes by name. setContext must run first, because it
 * stores the context that every query uses and the package name from which the ProcessType names
 * are built. A static counter, kept by increase and release, gates killProcessSafely for the main
 * process, which is skipped while the count is above zero.
 */
package jp.quatenex.pick.android.common.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class ProcessHelper {
	protected static final LogObject LOG = new LogObject("njapp");

	/**
	 * Set only by setContext; every ActivityManager lookup here dereferences it.
	 */
	static Context context;

	static String packageName;

	private static AtomicInteger refCount = new AtomicInteger();

	public static void setContext(Context context) {
		ProcessHelper.context = context;

		packageName = context.getPackageName();
	}


	public static boolean isForeground() {

		ActivityManager actvityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfoList = actvityManager.getRunningAppProcesses();
		// Starts true, so an empty process list, or one with no process containing the package
		// name, reports foreground.
		boolean result = true;
		for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
			if (!info.processName.contains(context.getPackageName())) {
				continue;
			}
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
				result = true;
			} else {
				result = false;
			}

			// Stops at the first matching process that is foreground or visible; otherwise the
			// answer comes from the last matching process, so a single background match gives
			// false.
			if (result) {
				break;
			}

		}
		return result;
	}


	/**
	 * Names are computed once, when the enum is first loaded, from packageName; using ProcessType
	 * before setContext fixes them with a null package name.
	 */
	public enum ProcessType {
		MAIN(packageName),

		SERVICE(packageName + ":service"),

		DECO_SUB(packageName + ":deco.sub"),

		UNKNOWN("");

		String name;
		ProcessType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Exact string match against each constant's name, falling back to UNKNOWN when nothing
		 * matches.
		 */
		static ProcessType getProcessType(String name) {
			for (ProcessType type : values()) {
				if (type.name.equals(name)) {
					return type;
				}
			}
			return UNKNOWN;
		}
	}


	public void killBackgroundProcess(String targetProcessName) {
		AssertException.assertNotNull(context);

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo info : list) {
			// String.matches uses the running process name as the regular expression and the
			// target as the input, requiring a whole-string match; dots in a process name match
			// any character.
			if (targetProcessName.matches(info.processName)) {
				LOG.debug(String.format("process info -> name : %s,  importance : %d", info.processName, info.importance));
				if (!isForeground(info)) {
					LOG.debug("kill background process safely : " + info.processName);
					Process.killProcess(info.pid);
				}
				// Only the first matching process is examined; a foreground or visible one is left
				// alive and the loop still ends.
				break;
			}
		}

	}

	public void killProcess(ProcessType processType) {
		AssertException.assertNotNull(context);

		if (AppConfig.isDebug()) {
			LOG.debug("=== kill process " + processType);
		}

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo info : list) {
			// Unlike killBackgroundProcess, this kills the first match whatever its importance.
			if (processType.getName().matches(info.processName)) {
				Process.killProcess(info.pid);
				break;
			}
		}
	}

	private boolean isForeground(ActivityManager.RunningAppProcessInfo info) {
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				|| info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}


	public void killProcessSafely(ProcessType procType) {

		// On API 8 and later only MAIN is handled, through killBackgroundProcesses with the
		// package name, and other types do nothing there. Below API 8 any type goes to the manual
		// path, which spares foreground and visible processes.
		if (Build.VERSION.SDK_INT >= 8) {
			if (procType.equals(ProcessType.MAIN)) {
				if (!isKillable()) {
					return;
				}
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				am.killBackgroundProcesses(procType.name);
			}
		} else {
			killBackgroundProcess(procType.name);
		}

	}

	public boolean isUIProcess() {
		ProcessType processType = getProcessType();
		// The camera process (DECO_SUB) counts as a UI process alongside MAIN.
		return processType.equals(ProcessType.MAIN) || isCameraProcess();
	}

	public boolean isCameraProcess() {
		ProcessType processType = getProcessType();
		return processType.equals(ProcessType.DECO_SUB);
	}
	
	public boolean isMainProcess() {
		return getProcessType().equals(ProcessType.MAIN) ? true : false;
	}

	public ProcessType getProcessType() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

		Iterator<ActivityManager.RunningAppProcessInfo> i = list.iterator();

		while ( i.hasNext() ) {
			ActivityManager.RunningAppProcessInfo item = i.next();

			// pid를 비교하여 현재 프로세스를 찾는다.

			if( item.pid == Process.myPid() ) {
				// The name is mapped to a type; a name matching no constant gives UNKNOWN, as does
				// a pid that is absent from the list.
				return ProcessType.getProcessType(item.processName);
			}
		}

		return ProcessType.UNKNOWN;
	}


	/**
	 * 여러 process에서 쓸 수 있다면, 각각 따로 관리해야 한다. static이면 의미가 없어진다.
	 */
	private static boolean isKillable() {
		// For example, two increase calls and one release leave 1, so killProcessSafely(MAIN)
		// returns without killing.
		return refCount.get() == 0;
	}


	/**
	 * Each increase needs a matching release; AtomicInteger keeps the count consistent across
	 * threads within this process.
	 */
	public static void increase() {
		refCount.incrementAndGet();
	}

	public static void release() {

		refCount.decrementAndGet();

	}

}
