/*
 * Keeps an internal and an external storage folder in static fields, worked out from
 * ExternalStorageChecker's list. The first entry becomes internal and the second external.
 * initCheckStoragePath computes them only on its first call, while refresh recomputes them every
 * time. On API 19 and later, external storage is reported as unavailable, so getStoragePath gives
 * "" for External.
 */
package jp.quatenex.pick.android.camera.common.util;

import android.content.Context;
import android.os.Build;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.camera.common.preference.SavePreference;

public class StoragePathUtil {

  private static boolean inited = false;

  /**
   * 처음 1번만 저장소 경로를 확인합니다. 다시 확인하려면 refresh를 호출합니다.
   */
  public static void initCheckStoragePath(Context context) {
    if (!inited) {
      refreshStoragePath(context);
      inited = true;
    }
  }

  public static void refresh(Context context) {
    refreshStoragePath(context);
  }

  /**
   * True on API 19 and later, regardless of what storage was found.
   */
  public static boolean isExternalStorageBlocked() {
    return Build.VERSION.SDK_INT >= 19;
  }

  public static boolean isExternalStorageAvailable() {
    if (isExternalStorageBlocked()) {
      return false;
    }
    return StringUtils.isNotBlank(externalStoragePath);
  }

  /**
   * The storage folder for the chosen location; blank when that storage is not there.
   */
  public static String getStoragePath(SavePreference.SaveLocationType saveLocationType) {
    if (SavePreference.SaveLocationType.External.equals(saveLocationType)) {
      return isExternalStorageAvailable() ? externalStoragePath : "";
    }
    return internalStoragePath;
  }

  private static String internalStoragePath;
  private static String externalStoragePath;

  /**
   * Both fields are reset to "" first, so an empty result from the checker leaves both blank.
   */
  private static void refreshStoragePath(Context context) {
    internalStoragePath = "";
    externalStoragePath = "";

    String[] paths = new ExternalStorageChecker(context).determineStorageOptions();
    if (paths.length == 0) {
      return;
    }

    internalStoragePath = paths[0];
    if (paths.length > 1) {
      externalStoragePath = paths[1];
    }

    // On API 19 and later the external folder is never offered, so the duplicate check below is
    // skipped.
    if (isExternalStorageBlocked()) {
      return;
    }

    // When the second entry matches the first, the first later entry that differs is used instead.
    // For example, [/a, /a, /b] gives external /b. If none differs, external stays equal to
    // internal.
    if (internalStoragePath.equals(externalStoragePath)) {
      if (paths.length > 2) {
        for (int i = 2; i < paths.length; i++) {
          if (!internalStoragePath.equals(paths[i])) {
            externalStoragePath = paths[i];
            return;
          }
        }
      }
      return;
    }
  }
}
