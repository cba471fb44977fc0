/*
 * Inspects the app's running processes through ActivityManager to tell whether the app is in the
 * foreground and which process type the current process is, and to kill a named process when it is
 * in the background. The static context set through setContext is shared by the static and
 * instance methods and must be set before any of them is called. The process type comes from the
 * suffix of the current process name, with ":gallery" meaning MAIN.
 */
package jp.quatenex.gallery.android.helper;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

import jp.quatenex.android.common.exception.AssertException;

public class ProcessHelper {
    
    static Context context;
    
    public static void setContext(Context _context) {
        context = _context;
    }
    
    //if background return false
    public static boolean isForeground()
    {
        ActivityManager actvityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
        List<RunningAppProcessInfo> processInfoList = actvityManager.getRunningAppProcesses();
        
        boolean isForground = true;
        
        // Scans processes whose name contains the package name. The first foreground or visible
        // one ends the loop with true; otherwise the last match decides. With no match at all, the
        // result stays true.
        for (RunningAppProcessInfo process : processInfoList) {
            if (process.processName.contains(context.getPackageName())) {
                if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                        process.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    isForground = true;
                } else {
                    isForground = false;
                }
                
                if (isForground) {
                    break;
                }
            }
        }
        
        return isForground;
    }
    
    public enum ProcessType {
        MAIN(":gallery"),
        UNKNOWN("");
        
        String name;
        
        ProcessType(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
        
        /**
         * Suffix match against the full process name, so a name like "pkg:gallery" ends with
         * ":gallery" and yields MAIN.
         */
        static ProcessType getProcessType(String name) {
            for (ProcessType t : values()) {
                if (name.endsWith(t.getName())) {
                    return t;
                }
            }
            
            return UNKNOWN;
        }
    }
    
    public void killBackgroundProcess(String processName) {
        AssertException.assertNotNull(context);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> list = am.getRunningAppProcesses();

        // This is a substring match, so only the first process whose name contains processName is
        // considered, and it is killed only when it is neither foreground nor visible.
        for(RunningAppProcessInfo i : list) {
            // 넘겨진 Process Name이 존재하는지 확인한다.
            if (i.processName.indexOf(processName) <= -1) {
                continue;
            }
            
            
            // background에 있는 경우에만 kill 한다.
            if (!isForeground(i)) {
                android.os.Process.killProcess(i.pid);
            }
            
            break;
        }
    }
    
    private boolean isForeground(RunningAppProcessInfo i) {
        return i.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                i.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
    
    public void killProcessSafely(ProcessType processType) {
        killBackgroundProcess(processType.getName());
    }
    
    /**
     * Same test as isMainProcess: true only when the current process name ends with ":gallery".
     */
    public boolean isUIProcess() {
        ProcessType p = getProcessType();
        return p.equals(ProcessType.MAIN);
    }
    
    public boolean isMainProcess() {
        return getProcessType().equals(ProcessType.MAIN);
    }
    
    /*
     * detect process Type
     */
    public ProcessType getProcessType() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> list = am.getRunningAppProcesses();

        // Finds this process by pid. If it is absent from the running list, UNKNOWN is returned.
        for(RunningAppProcessInfo i : list) {
            if (i.pid == android.os.Process.myPid()) {
                return ProcessType.getProcessType(i.processName);
            }
        }
        
        return ProcessType.UNKNOWN;
    }
}
