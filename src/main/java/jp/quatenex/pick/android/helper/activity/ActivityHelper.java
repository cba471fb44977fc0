/*
 * Static helpers that inspect the running task through ActivityManager and restart the main screen
 * activity. The task-origin check and the three foreground checks each ask for only the single
 * most recent running task, then compare its base or top activity against this app's package or a
 * given class name. The start methods build an intent for the main screen activity, start it, and
 * then finish the calling activity; two of them first hand the caller's own intent back as an OK
 * result.
 */
package jp.quatenex.pick.android.helper.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.helper.LogoutRunnable;
import jp.quatenex.pick.android.util.DeviceUtils;

public class ActivityHelper {
    private static final LogObject LOG = new LogObject("ActivityHelper");
    
    /**
     * Shows the unauthorized message first, then runs the logout runnable directly on the calling
     * thread rather than posting it.
     */
    public static void onUnauthorizedException(Activity owner) {
        ToastUx.show(R.string.exception_unauthorized);
        new LogoutRunnable(owner, true).run();
    }
    
    @SuppressWarnings("deprecation")
    public static boolean isTaskFromPick(Context context) {
        // Starts as true, so a missing ActivityManager, an empty or null task list, or a null task
        // info all count as the task belonging to this app.
        boolean result = true;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);        
        if(activityManager != null) {
            List<RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
            if(taskInfos != null && !taskInfos.isEmpty()) {
                RunningTaskInfo taskInfo = taskInfos.get(0);
                if(taskInfo != null) {
                    // Uses the package of the task's base (root) activity, so a task rooted in
                    // another app reports false even when one of this app's activities is on top.
                    String taskBasePackageName = taskInfo.baseActivity.getPackageName();
                    result = taskBasePackageName.equals(context.getPackageName());
                }
            }
         }
        return result;
    }
    
    @SuppressWarnings("deprecation")
    public static boolean isForeground(Context context) {
        boolean isForeground = false;
        // Any exception is logged and leaves the result false; this includes a null
        // ActivityManager, and an empty task list, where get(0) throws.
        try {     
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
            List<RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            if(taskInfo != null && taskInfo.get(0) != null) {
                ComponentName cn = taskInfo.get(0).topActivity;
                String packageName = context.getPackageName();
                // True whenever the top activity of the most recent task belongs to this app's
                // package, whichever activity it is.
                if(packageName.equals(cn.getPackageName())) {
                    isForeground = true;
                }
            }       
        } catch (Exception e) {
            LOG.warn("checkForeground Error", e);
        }    
        return isForeground;
    }
    
    @SuppressWarnings("deprecation")
    public static boolean isForeground(Context context, String exceptActivity) {
        boolean isForeground = false;
        try {       
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
            List<RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            if(taskInfo != null && taskInfo.get(0) != null) {
                ComponentName cn = taskInfo.get(0).topActivity;
                String packageName = context.getPackageName();
                // Same as the one-argument check, but a top activity whose fully qualified class
                // name, as returned by getClassName, equals exceptActivity counts as not in the
                // foreground.
                if(packageName.equals(cn.getPackageName()) && !exceptActivity.equals(cn.getClassName())) {
                    isForeground = true;
                }
            }
        } catch (Exception e) {
            LOG.warn("checkForeground Error", e);
        }    
        return isForeground;
    }
    
    @SuppressWarnings("deprecation")
    public static boolean isForegroundActivity(Context context, String targetActivity) {
        boolean isForeground = false;
        try {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
            List<RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            if(taskInfo != null && taskInfo.get(0) != null) {
                ComponentName cn = taskInfo.get(0).topActivity;
                // Matches on the class name alone and does not check the package.
                if(true == targetActivity.equals(cn.getClassName())) {
                    isForeground = true;
                }
            }
        } catch (Exception e) {
            LOG.warn("checkForeground Error", e);
        }    
        return isForeground;        
    }

    /**
     * Builds an intent shaped like a home-screen launch, with the MAIN action and LAUNCHER
     * category, aimed explicitly at the main screen activity; NEW_TASK allows it to be started
     * from a context that is not an activity.
     */
    public static Intent buildLauncherIntent(Context context) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setComponent(new ComponentName(context, MainFrameFragmentActivity.class));
        
        return i;
    }
    
    // 現在のActivityより下流のActivitiesは生かす
    public static void startMainPreviouseStack(Activity activity) {
        Intent intent = buildLauncherIntent(activity);
        activity.startActivity(intent);
        
        // The caller's own incoming intent is returned as its result, so an activity that started
        // the caller for a result gets RESULT_OK along with the original extras; finish then
        // removes only the caller.
        Intent intentResult = activity.getIntent();
        activity.setResult(Activity.RESULT_OK, intentResult);
        activity.finish();
    }        

    // 現在のタスクをクリア
    @SuppressLint("InlinedApi")
	public static void startMainClearTaskNewTask(Activity activity) {
        Intent intent = new Intent(activity, MainFrameFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On Honeycomb and later, CLEAR_TASK empties the whole task before the main activity
        // starts. Older versions lack that flag, so CLEAR_TOP with BROUGHT_TO_FRONT is used
        // instead, which drops only the activities above an existing main instance.
        if (DeviceUtils.isHoneycombOrHigher()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        else {
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The tab index is passed under the "tabIdx" key and taken from the FRIENDS_NEW tab type.
        intent.putExtra("tabIdx", MainFrameFragmentActivity.TabType.FRIENDS_NEW.tabIdx);
        activity.startActivity(intent);
        
        Intent intentResult = activity.getIntent();
        activity.setResult(Activity.RESULT_OK, intentResult);
        activity.finish();
    }
    
    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing main activity instance in this task: the
     * activities above it are closed and the intent is delivered to it instead of recreating it.
     * Unlike the other two start methods, this one sets no result before finishing.
     */
    public static void startMainClearTopSingleTop(Activity activity) {
        Intent intent = new Intent(activity, MainFrameFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tabIdx", MainFrameFragmentActivity.TabType.FRIENDS_NEW.tabIdx);
        activity.startActivity(intent);
        activity.finish();
    }    
}
