package jp.quatenex.pick.android.camera.push;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.activity.CameraActivity;
import jp.quatenex.pick.android.camera.activity.HomeActivity;
import jp.quatenex.pick.android.camera.activity.ProxyActivity;

/**
 * Short-lived service that, whenever it is started or bound, records whether the intent asked to
 * open the stamp shop, launches the app's entry activity in a new task and then stops itself. The
 * request is kept in a static flag, which later code reads and clears through
 * getStartStampShopFlagAndReset. The flag is kept only when every running task topped by this app
 * shows the camera or home screen; otherwise it is cleared before the launch.
 */
public class StartActivityDispatchService extends Service {
    private static final LogObject LOG = PushUtilities.LOG;
    /**
     * Boolean intent extra that requests the stamp shop; a missing extra means false.
     */
    public final static String PARAM_START_STAMPSHOP_FLAG = "startStampShopFlag";
    /**
     * Static so it outlives this service, which stops right after dispatching.
     */
    private static boolean startStampShopFlag = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        dispatchStartActivity(intent);
        stopSelf();
        // The service is not restarted after being killed, and a lost start is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        dispatchStartActivity(intent);
        stopSelf();
        // No binder is offered; binding only triggers the dispatch.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        dispatchStartActivity(intent);
        stopSelf();
    }

    /**
     * Read-and-clear, so a shop request is acted on once and a second call returns false.
     */
    public static boolean getStartStampShopFlagAndReset() {
        boolean res = startStampShopFlag;
        resetStartStampShopFlag();
        return res;
    }

    public static void resetStartStampShopFlag() {
        startStampShopFlag = false;
    }

    private void dispatchStartActivity(Intent intent) {
        if (intent != null) {
            // A null intent keeps the previous flag value; the else branch clears it unless the
            // shop check passes.
            startStampShopFlag = intent.getBooleanExtra(PARAM_START_STAMPSHOP_FLAG, false);
        }

        boolean needToLaunchShop = needToLaunchShop();
        if (AppConfig.isDebug()) {
            LOG.warn("=== needToLaunchShop " + needToLaunchShop);
        }

        if (startStampShopFlag && needToLaunchShop) {
            // 스탬프 상점 flag를 유지한 채 카메라를 오픈한다.
            // flag는 getStartStampShopFlagAndReset()으로 읽으면서 꺼진다.
            startCameraMainActivity();
        } else {
            // 그 외의 경우 flag를 끄고 그냥 카메라를 오픈
            resetStartStampShopFlag();
            startCameraMainActivity();
        }
    }

    private boolean needToLaunchShop() {
        boolean result = false;
        ComponentName[] receivedActivityNames = new ComponentName[] {
                new ComponentName(this, CameraActivity.class), new ComponentName(this, HomeActivity.class) };
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 20 running tasks.
        List<ActivityManager.RunningTaskInfo> taskinfo = mActivityManager.getRunningTasks(20);
        for (ActivityManager.RunningTaskInfo task : taskinfo) {
            ComponentName topActivity = task.topActivity;
            // 이 앱의 top activity가 CameraActivity, HomeActivity 중에 없으면 false
            boolean isPickProcess = topActivity.getPackageName().equals(getPackageName());
            if (isPickProcess) {
                boolean isTopActivityIn = isTopActivityInCompoenentNames(topActivity, receivedActivityNames);
                // Any task of this app topped by another activity makes the result false; when no
                // task of this app is listed, the result is true.
                if (!isTopActivityIn) {
                    return result;
                }
            }
        }

        result = true;
        return result;
    }

    private boolean isTopActivityInCompoenentNames(ComponentName topActivity, ComponentName[] componentNames) {
        boolean result = false;
        for (ComponentName componentName : componentNames) {
            // ComponentName equality compares both the package and the class name.
            if (topActivity.equals(componentName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private void startCameraMainActivity() {
        Intent startIntent = makeMainActivityIntent();
        startActivity(startIntent);
    }

    private Intent makeMainActivityIntent() {
        ComponentName mainActivity = new ComponentName(this, ProxyActivity.class);
        Intent startIntent = new Intent(Intent.ACTION_MAIN);
        startIntent.setComponent(mainActivity);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required to start an activity from a Service context.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startIntent;
    }
}
