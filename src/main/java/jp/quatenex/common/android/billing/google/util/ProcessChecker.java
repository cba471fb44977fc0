/*
 * Watches a named process on a background thread and tells a listener, on the thread that called
 * start, once that process has gone. The thread polls every 100 ms until the process appears, then
 * every 500 ms until it disappears, then waits the given delay before messaging CheckHandler.
 * Every loop checks the shared checkState flag, so stop can end them.
 */
package jp.quatenex.common.android.billing.google.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;

/**
 * 프로세스를 체크한다.
 */
public class ProcessChecker {

	private Context context;
	private boolean checkState = false;
	private Thread thread = null;
	
	public ProcessChecker(Context context) {
		this.context = context;
	}
	
    public void start(String packageName, ProcessCheckListener listener, long delayTime) {
    	// The 100 ms sleep gives the earlier thread's loops time to see checkState turn false
    	// before it is set true again.
    	if (thread != null) {
    		stop();
    		// 잠시 기다려준다.
    		try { Thread.sleep(100); } catch (InterruptedException e) {/*nop*/}
    	}
    	
    	checkState = true;
    	// The CheckHandler is created on the caller's thread, so it binds to that thread's Looper
    	// and the listener runs there.
    	thread = new Thread(new ProcessCheckRunnable(new CheckHandler(listener), packageName, delayTime));
    	thread.start();
    }
    
    public void stop() {
    	checkState = false;
    	if (thread != null) {
    		thread = null;
    	}
    }
	
	
    /**
     * 체크 핸들러
     */
    public class CheckHandler extends Handler {
    	private ProcessCheckListener listener;
    	public CheckHandler(ProcessCheckListener listener) {
    		this.listener = listener;
    	}
    	
    	public void handleMessage(Message msg) {
			listener.onProcessKilled();
			// 체크를 종료한다.
			checkState = false;
			thread = null;
    		super.handleMessage(msg);
    	}
    }
    
    public interface ProcessCheckListener {
    	public void onProcessKilled();
    }
    
    /**
     * 프로세스 체크
     */
    public class ProcessCheckRunnable implements Runnable {
    	CheckHandler handler;
    	String packageName;
    	long delayTime;
    	
    	public ProcessCheckRunnable(CheckHandler handler, String packageName, long delayTime) {
    		this.handler = handler;
    		this.packageName = packageName;
    		this.delayTime = delayTime;
    	}
    	
    	@Override
    	public void run() {
    		
    		// a.시작까지 기다린다.
    		while (checkState) {
    			ActivityManager.RunningAppProcessInfo rapi = getRunningProcessInfo(context, packageName);
    			if (rapi != null) {
    				// 플레이 스토어 프로세스 시작확인. 시작메스지 발행안함
    				break;
    			}
    			try { Thread.sleep(100); } catch (InterruptedException e) {/*nop*/}
    		}
    		// b.끝날때까지 기다린다.
    		while (checkState) {
    			ActivityManager.RunningAppProcessInfo rapi = getRunningProcessInfo(context, packageName);
    			// While the process is listed the loop sleeps; the first poll that does not find
    			// it counts as the process having ended.
    			if (rapi != null) {
    				try { Thread.sleep(500); } catch (InterruptedException e) {/*nop*/}
    			} else {
    				// 플레이 스토어 프로세스 사망확인
    				delayAndSendEvent();
    				break;
    			}
    		}
    	}
    	
    	/**
    	 * 딜레이 후 이벤트 송신
    	 */
    	public void delayAndSendEvent() {
    		// 시작주기 지연주기 만큼 잰다
    		long startTime = System.currentTimeMillis();
    		while (checkState) {
    			// With a 10000 ms delay, the event is sent on the first 100 ms poll after more
    			// than 10 s have passed; if checkState is cleared first, nothing is sent.
    			if (System.currentTimeMillis() - startTime <= delayTime) {
    				try { Thread.sleep(100); } catch (InterruptedException e) {/*nop*/}
    			} else {
        			// 플레이 스토어 died and restart 메스지	 송신
    				handler.sendEmptyMessage(0);
    				break;
    			}
    		}
    	}    	
    }
	
    /**
     * 
     * @param context
     * @param packageName
     * @return
     */
	public static ActivityManager.RunningAppProcessInfo getRunningProcessInfo(Context context, String packageName) {
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
    	
    	for (ActivityManager.RunningAppProcessInfo appinfo : appList) {
    		// The process name must equal the package name exactly; returning null means no such
    		// process is running now.
    		if (packageName.equals(appinfo.processName)) {
    			return appinfo;
    		}
    	}
    	
    	return null;
	}
    
}
