/*
 * Reads package metadata through the Context's PackageManager. It can return an app's version name
 * or report whether a package is installed.
 */
package jp.quatenex.pick.android.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DeviceUtils {

    public static String LINECAMERA_PACKAGE_NAME = "jp.quatenex.linecamera.android";

    public static String getAppVersionName(Context context, String strAppPackage) {
        // A null package name falls back to the calling app's own package.
        if (strAppPackage == null)
            strAppPackage = context.getPackageName();
        PackageManager manager = context.getPackageManager();
        String app_ver = "";
        // Any failure, including an unknown package, is printed and leaves the empty string as the
        // result.
        try {
            PackageInfo info = manager.getPackageInfo(strAppPackage, 0);
            app_ver = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return app_ver;
    }

    /**
     * 判断是否安装了某个应用
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only NameNotFoundException decides the answer; the GET_ACTIVITIES flag widens the
            // fetched info but not the result.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
