/*
 * Gathers the application id and version, the protocol version, the OS release, the locale, the
 * device model and the build id once, at construction, into public mutable fields that subclasses
 * and callers may overwrite afterwards. Context lookups that throw fall back to defaults and log a
 * warning instead of failing construction.
 */
package jp.quatenex.android.commons.nstat;

import java.util.Locale;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import jp.quatenex.android.commons.PrivateConst;

/**
 * What the statistics and the User-Agent tell about the application and the device.
 */
public class Session {

    public String appId;

    public String appVer;

    public String osVer;

    public Locale locale;

    public String deviceName;

    public String buildId;

    /** Version of the statistics protocol the application speaks. */
    public int nstatVersion;

    /**
     * Reads the application version, the locale and the device from the context.
     */
    public Session(Context context, String appId, int nstatVersion) {
        this.appId = appId;
        this.nstatVersion = nstatVersion;
        this.appVer = appVersion(context);
        this.osVer = Build.VERSION.RELEASE;
        this.locale = locale(context);
        this.deviceName = Build.MODEL;
        this.buildId = Build.ID;
    }

    private static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            PrivateConst.COMMONS_CORE_LOG_OBJECT.warn(e);
            // Any failure, e.g. a missing package, yields "1.0"; a package that declares no
            // versionName yields null.
            return "1.0";
        }
    }

    private static Locale locale(Context context) {
        try {
            return context.getResources().getConfiguration().locale;
        } catch (Exception e) {
            PrivateConst.COMMONS_CORE_LOG_OBJECT.warn(e);
            // Falls back to the JVM default locale when the resources cannot be read.
            return Locale.getDefault();
        }
    }

    @Override
    public String toString() {
        return "Session[appId=" + appId + ", appVer=" + appVer + ", osVer=" + osVer + ", locale=" + locale
                + ", deviceName=" + deviceName + ", buildId=" + buildId + ", nstatVersion=" + nstatVersion + "]";
    }
}
