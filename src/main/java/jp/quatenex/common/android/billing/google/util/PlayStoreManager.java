package jp.quatenex.common.android.billing.google.util;

import android.content.Context;

/**
 * PlayStore 앱 유틸리티
 * 
 */
public class PlayStoreManager {
	
	 public static final String PACKAGE_PLAYSTORE = "com.android.vending";
	 
	/**
	 * Only one checker exists at a time; starting a new check stops the previous one.
	 */
	private static ProcessChecker pc = null;
	
	 // 스토어 프로세스가 죽은 것을 확인한 후 이벤트를 보내기까지의 지연시간(밀리초)
	private static long processCheckDelayTime = 10 * 1000;
	
	/**
	 * play store process를 체크한다.
	 * @param context
	 * @param listener
	 */
	public static void startMarketCheck(Context context, ProcessChecker.ProcessCheckListener listener) {
		if (pc != null) {
			stopMarketCheck();
		}
		pc = new ProcessChecker(context);
		// After the store process dies, the listener is notified 10000 ms later.
		pc.start(PlayStoreManager.PACKAGE_PLAYSTORE, listener, processCheckDelayTime);
	}
	
	/**
	 * play store process를 체크중지한다.
	 */
	public static void stopMarketCheck() {
		if (pc != null) {
			pc.stop();
			pc = null;			
		}
	}
}
