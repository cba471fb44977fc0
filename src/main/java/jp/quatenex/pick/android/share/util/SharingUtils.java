/*
 * Shares a saved picture with another app, but only after checking that the file exists and that
 * the target package is installed at or above a minimum version. shareWithLine runs that path: it
 * calls isShareFileExist, then isShareAvaliable. isShareAvaliable reads the installed versionName
 * and splits it into major and minor numbers through getAppMagerVersion, getAppMinorVersion and
 * getVersionPart. The class also decodes a fixed temporary photo from internal storage, and it
 * detects or strips chars that fall in a numeric range. Every public method is static.
 */
package jp.quatenex.pick.android.share.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.share.listener.DialogHandler;

public class SharingUtils {

    public static final int DEFAULT_COMPRESSION_RATE = 90;

    /**
     * Package name that shareWithLine passes to PackageManager.
     */
    public static final String LINE = "jp.quatenex.line.android";

    public static final String PICK = "jp.quatenex.pick";

    private static final LogObject LOG = new LogObject(SharingUtils.class.getSimpleName());

    private static final int UNICODE_MAX_RANGE_FOR_EMOTICONS = 61439;

    private static final int UNICODE_MIN_RANGE_FOR_EMOTICONS = 55296;

    /**
     * Together with LINE_MIN_MINOR_VERSION, this requires the installed version to be 1.6 or
     * later.
     */
    private static final int LINE_MIN_MAGER_VERSION = 1;

    private static final int LINE_MIN_MINOR_VERSION = 6;

    private SharingUtils() {

    }

    /**
     * A missing file stops early with the load-failure dialog. Each of these ends in
     * showLineShareUnavaliableAlert: a status of APP_NOT_INSTALLED, a status of LOW_APP_VERSION,
     * or any exception while starting the activity.
     */
    public static void shareWithLine(Activity activity,
            String savedFilePath, DialogHandler dialogHandler) {

        if (!SharingUtils.isShareFileExist(savedFilePath)) {
            showPictureLoadFailDialog(dialogHandler);
            return;
        }

        ShareAvaliableStatus link = SharingUtils.isShareAvaliable(activity.getApplicationContext(),
                SharingUtils.LINE, LINE_MIN_MAGER_VERSION, LINE_MIN_MINOR_VERSION);

        if (link == ShareAvaliableStatus.SHAREABLE) {
            try {
                // Uri.fromFile gives a file-scheme Uri for the saved path, which is handed to
                // IntentStarter.startLineActivity.
                File file = new File(savedFilePath);
                Uri fileUri = Uri.fromFile(file);
                IntentStarter.startLineActivity(activity, fileUri);
            } catch (Exception e) {
                // The catch takes every Exception, so a launch failure is logged and reported here
                // instead of reaching the caller.
                LOG.warn(e);
                showLineShareUnavaliableAlert(activity);
            }
        } else {
            showLineShareUnavaliableAlert(activity);
        }
    }

    private static void showLineShareUnavaliableAlert(Activity activity) {
    }

    public static void shareWithPick(Activity activity,
            String savedFilePath, DialogHandler dialogHandler) {
    }

    /**
     * Both dialog calls pass straight through to dialogHandler. The effect of the icon, the false
     * flag and the 3000 value is decided there.
     */
    private static void showPictureLoadFailDialog(DialogHandler dialogHandler) {
        // 사진 로딩 실패
        dialogHandler.showStatusChangeDialog(R.string.failed_to_load_picture_cannot_proceed_share,
                R.drawable.camera_alert_icon_exclam, false, 3000);
        dialogHandler.dismissStatusChangeDialog();
    }

    /**
     * Returns false for a null, empty or blank path, or for a path with no file behind it, and
     * logs the path in both cases. Only existence is checked, not whether the file can be read.
     */
    public static boolean isShareFileExist(String savedFilePath) {
        boolean taken = true;
        if (StringUtils.isBlank(savedFilePath)) {
            taken = false;
        } else {
            File file = new File(savedFilePath);
            if (file == null || !file.exists()) {
                taken = false;
            }
        }
        if (!taken) {
            LOG.warn("file not found in " + savedFilePath);
        }
        return taken;
    }

    /**
     * Decodes the file tmp_combined_photo under PlatformUtils.getInternalFilesDir().
     * BitmapFactory.decodeFile returns null when the file is absent or cannot be decoded, so
     * callers must check for null. An OutOfMemoryError from a large image propagates to the
     * caller.
     */
    public static Bitmap getBitmapFormPickCamera(Context context) throws FileNotFoundException,
            OutOfMemoryError {
        return BitmapFactory.decodeFile(PlatformUtils.getInternalFilesDir().getAbsolutePath()
                + "/tmp_combined_photo", getBitmapOptions());
    }

    /**
     * inPurgeable lets the system reclaim the decoded pixels and decode them again when needed.
     * inInputShareable lets that later decode keep a reference to the input rather than a copy.
     */
    private static BitmapFactory.Options getBitmapOptions() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        return opts;
    }

    /**
     * Compares the first dot-separated number as major and the second as minor, so "1.6" passes
     * 1/6, "2.0" passes on major alone, and "1.10" is read as minor 10.
     */
    public static ShareAvaliableStatus isShareAvaliable(Context appContext,
            String packageName, int minMagerVersion, int minMinorVersion) {
        // This starting value is always replaced, either by one of the two version branches or by
        // the catch.
        ShareAvaliableStatus status = ShareAvaliableStatus.SHAREABLE;
        PackageManager manager = appContext.getApplicationContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            String appVersion = info.versionName;
            int magerVersion = getAppMagerVersion(appVersion);
            int minorVersion = getAppMinorVersion(appVersion);
            // With a minimum of 1/6, "1.5" gives major 1 and minor 5, so neither side of the test
            // holds and the status is LOW_APP_VERSION. "0.9" fails on major alone.
            if ((magerVersion > minMagerVersion)
                    || (magerVersion == minMagerVersion && minorVersion >= minMinorVersion)) {
                status = ShareAvaliableStatus.SHAREABLE;
            } else {
                status = ShareAvaliableStatus.LOW_APP_VERSION;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // For a package that is not installed, getPackageInfo throws NameNotFoundException
            // instead of returning.
            status = ShareAvaliableStatus.APP_NOT_INSTALLED;
            LOG.debug(e.getMessage(), e.getCause());
        }
        return status;
    }

    /**
     * Reads the leading digits before the first dot, so "10.2" gives major 10; a null versionName
     * is caught and gives 0.
     */
    private static int getAppMagerVersion(String appVersion) {
        int magerVersion = 0;
        try {
            if (appVersion.length() >= 1) {
                magerVersion = getVersionPart(appVersion, 0);
            }
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e.getCause());
        }
        return magerVersion;
    }

    /**
     * Reads the leading digits after the first dot, so "1.10" gives minor 10; shorter strings
     * give 0.
     */
    private static int getAppMinorVersion(String appVersion) {
        int minorVersion = 0;
        try {
            if (appVersion.length() >= 3) {
                minorVersion = getVersionPart(appVersion, 1);
            }
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e.getCause());
        }
        return minorVersion;
    }

    /**
     * Splits on literal dots, then builds a number from the leading decimal digits of the
     * requested segment and stops at the first non-digit. "12b.3" gives 12 for part 0. "-1" and
     * "beta" give 0. "1..6" gives an empty part 1 and so 0. A segment past the end also gives 0.
     */
    private static int getVersionPart(String appVersion, int part) {
        String[] parts = appVersion.split("\\.");
        if (part >= parts.length) {
            return 0;
        }
        String segment = parts[part];
        int number = 0;
        for (int i = 0; i < segment.length() && Character.isDigit(segment.charAt(i)); i++) {
            number = number * 10 + Character.digit(segment.charAt(i), 10);
        }
        return number;
    }

    /**
     * Result of isShareAvaliable. shareWithLine treats every value other than SHAREABLE the same
     * way.
     */
    public enum ShareAvaliableStatus {
        SHAREABLE,
        APP_NOT_INSTALLED,
        LOW_APP_VERSION
    }

    /**
     * Checks the UTF-16 chars one at a time and returns true at the first one isEmoticon accepts.
     * An empty string gives false.
     */
    public static boolean hasEmoji(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (isEmoticon(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both bounds are inclusive, so chars 55296 and 61439 themselves match.
     */
    private static boolean isEmoticon(char c) {
        return c >= UNICODE_MIN_RANGE_FOR_EMOTICONS && c <= UNICODE_MAX_RANGE_FOR_EMOTICONS;
    }

    /**
     * Removes each matching char by joining the substrings before and after it. A string with no
     * match is returned unchanged.
     */
    public static String deleteEmoticons(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!isEmoticon(str.charAt(i))) continue;
            String prefix = str.substring(0, i);
            String postfix = str.substring(i + 1);
            str = prefix.concat(postfix);
            // Stepping i back re-checks the char that slid into the removed slot. For "a", two
            // matching chars, then "b", the removal at index 1 leaves the second match at index 1.
            // The next pass removes it too, giving "ab".
            i--;// 제거한 글자 만큼 index조정
        }
        return str;
    }
}
