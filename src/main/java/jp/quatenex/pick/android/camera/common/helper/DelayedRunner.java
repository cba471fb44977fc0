package jp.quatenex.pick.android.camera.common.helper;

import android.os.Handler;

/**
 * 이 runner에 job을 넘기면 THREADING_DELAY 만큼 기다린 후에 실행합니다.
 */
public class DelayedRunner {

	/**
	 * Delay in milliseconds.
	 */
	public static final int THREADING_DELAY = 500;
	
	/**
	 * Bound to the looper of the thread that loads this class. Delayed jobs run on that thread.
	 */
	static Handler handler = new Handler();
	
	
	public static void runDelayed(Runnable runnable) {
		runDelayed(runnable, THREADING_DELAY);
	}
	
	public static void runDelayed(Runnable runnable, int delay) {
		handler.postDelayed(runnable, delay);
	}
}
