/*
 * Works out the writable storage root folders on the device and a display label for each. On API
 * 19 and later it first asks the framework for the app's external files folders through
 * reflection. If that step does not succeed, it reads /proc/mounts and /system/etc/vold.fstab and
 * keeps only the mount points found in both. Either way the candidates build up in mMounts. Then
 * folders that are missing, not directories or not writable are dropped, mMounts is copied into
 * paths and labels and cleared, and on API 19 and later both arrays are cut to their first entry.
 */
package jp.quatenex.pick.android.camera.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Scanner;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class ExternalStorageChecker {

  private static final LogObject LOG = new LogObject("ExternalStorageChecker");

  /**
   * Set by setProperties from mMounts. labels holds one name for each entry of paths, in the same
   * order.
   */
  private String[] paths;
  private String[] labels;
  private Context context;

  public ExternalStorageChecker(Context context) {
    this.context = context;
  }

  private static void log(String msg) {
    if (msg != null) {
      LOG.debug(msg);
    }
  }

  /**
   * Runs the steps in a fixed order, because each step reads what the one before left in mMounts.
   * The result is never null; it is an empty array when no candidate survives. On API 19 and later
   * it has at most one entry.
   */
  public String[] determineStorageOptions() {
    // The system files are read only when the reflection lookup reports failure.
    if (!checkStoragePathsOnContextMethod()) {
      checkStoragePathsOnSystemFile();
    }
    verifyMountsList();
    setProperties();
    setInternalPolicy();
    return paths;
  }

  /**
   * Only applies on API 19 and later, and runs after setProperties so that labels already exists.
   * For example, paths [/a, /b] become [/a].
   */
  private void setInternalPolicy() {
    if (android.os.Build.VERSION.SDK_INT >= 19) {
      if (this.paths != null && this.paths.length > 1) {
        this.paths = new String[] { this.paths[0] };
      }

      if (this.labels != null && this.labels.length > 1) {
        this.labels = new String[] { this.labels[0] };
      }
    }
  }

  /**
   * Returns true only when getExternalFilesDirs was found and invoked. The primary folder is added
   * before any early return, so mMounts can hold it even when false is returned and the file scan
   * runs next.
   */
  private boolean checkStoragePathsOnContextMethod() {

    if (Build.VERSION.SDK_INT < 19) {
      log("checkStoragePathsOnContextMethod - skip under SDK_INT < 19");
      return false;

    }
    String primaryStorage = getExternalStorageDirectory();
    log("primaryStorage:" + primaryStorage);

    if (StringUtils.isNotBlank(primaryStorage)) {
      mMounts.add(primaryStorage);
    }

    if (context == null) {
      return false;
    }

    // The method is looked up on the application context's class but invoked on context itself.
    Class cls = context.getApplicationContext().getClass();
    if (cls == null) {
      return false;
    }
    try {
      Method getExternalFilesDirs = cls.getMethod("getExternalFilesDirs", String.class);
      // A null type asks for the base files folder on each storage volume. Null entries in the
      // result are skipped below.
      File[] storages = (File[]) getExternalFilesDirs.invoke(context, (String) null);
      for (File f : storages) {
        if (f != null) {
          String storage = getSdcardRootDirectory(f.getAbsolutePath());
          // Skips any volume whose root starts with the primary folder, so the primary volume is
          // not added twice. For example, with primary /storage/emulated/0, the entry
          // /storage/emulated/0/Android/data/app/files is skipped, while
          // /storage/sd1/Android/data/app/files adds /storage/sd1. When primaryStorage is null,
          // every volume is added.
          if (primaryStorage != null && storage.startsWith(primaryStorage)) {
            continue;
          }
          else {
            log("add storage:" + storage);
            mMounts.add(storage);
          }
        }
      }
    }
    catch (NoSuchMethodException e) {
      // Each reflection failure returns false, which sends the caller to the file scan. Folders
      // added before the failure stay in mMounts.
      e.printStackTrace();
      return false;
    }
    catch (IllegalAccessException e) {
      e.printStackTrace();
      return false;
    }
    catch (IllegalArgumentException e) {
      e.printStackTrace();
      return false;
    }
    catch (InvocationTargetException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Cuts the path just before its first "/Android/data", matched without regard to case. For
   * example, "/storage/sd1/Android/data/x" gives "/storage/sd1". Paths without that part, and
   * null, are returned unchanged.
   */
  private String getSdcardRootDirectory(String rawpath) {
    String midPathPattern = "/Android/data".toLowerCase();

    if (rawpath != null) {
      String lower = rawpath.toLowerCase();
      if (lower.contains(midPathPattern)) {
        int endIdx = lower.indexOf(midPathPattern);
        rawpath = rawpath.substring(0, endIdx);
      }
    }

    return rawpath;
  }

  /**
   * mMounts must be filled before compareMountsWithVold runs, because that method keeps only the
   * entries found in both lists.
   */
  private void checkStoragePathsOnSystemFile() {
    readMountsFile();

    readVoldFile();

    compareMountsWithVold();
  }

  /**
   * Candidate list shared by every step. setProperties empties it at the end of each run.
   */
  private ArrayList<String> mMounts = new ArrayList<String>();

  private ArrayList<String> mVold = new ArrayList<String>();

  private String getExternalStorageDirectory() {
    File dir = Environment.getExternalStorageDirectory();
    return dir == null ? null : dir.getAbsolutePath();
  }

  private void readMountsFile() {

    // The primary folder goes into both lists, so it survives the intersection even when neither
    // file lists it.
    String s = getExternalStorageDirectory();

    if (StringUtils.isNotBlank(s)) {
      mMounts.add(s);
    }

    /*
     * Scan the /proc/mounts file and look for lines like this: /dev/block/vold/179:1 /mnt/mmc vfat rw,dirsync,nosuid,nodev 0 0 When one is found, split it up into
     * columns and add the second column (the mount point) unless it is /mnt/sdcard.
     */
    Scanner scanner = null;
    try {
      scanner = new Scanner(new File("/proc/mounts"));
      while (scanner.hasNext()) {
        String line = scanner.nextLine();
        if (line.startsWith("/dev/block/vold/")) {
          String[] lineElements = line.split(" |\t");
          String path = lineElements[1];

          // /mnt/sdcard is excluded here. The same check in readVoldFile means it is kept only if
          // it was seeded as the primary folder.
          if (!path.equals("/mnt/sdcard") && !mMounts.contains(path)) {

            mMounts.add(path);
          }
        }
      }
    }
    catch (Exception e) {
      // A missing or unreadable file is logged, and the list keeps only what was added before.
      e.printStackTrace();
    }
    finally {
      if (scanner != null) {
        scanner.close();
      }
    }
  }

  /**
   * Scans the /system/etc/vold.fstab file and look for lines like this: dev_mount sdcard /mnt/sdcard 1
   */
  private void readVoldFile() {

    String s = getExternalStorageDirectory();

    if (StringUtils.isNotBlank(s)) {
      mVold.add(s);
    }

    /*
     * Scan the /system/etc/vold.fstab file and look for lines like this: dev_mount sdcard /mnt/sdcard 1 When one is found, split it up into columns and add
     * the third column as a directory to return.
     */
    Scanner scanner = null;
    try {
      scanner = new Scanner(new File("/system/etc/vold.fstab"));
      while (scanner.hasNext()) {
        String line = scanner.nextLine();
        if (line.startsWith("dev_mount")) {
          String[] lineElements = line.split(" |\t");
          String path = lineElements[2];

          // Drops everything from the first colon on. For example, "/mnt/ext:x" gives "/mnt/ext".
          if (path.contains(":")) {
            path = path.substring(0, path.indexOf(":"));
          }

          if (!path.equals("/mnt/sdcard") && !mVold.contains(path)) {
            mVold.add(path);
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      if (scanner != null) {
        scanner.close();
      }
    }
  }

  /**
   * Keeps list order. i-- makes the loop look again at the element that moved into the removed
   * slot. For example, mounts [a,b,c] with vold [a,c] give [a,c].
   */
  private void compareMountsWithVold() {
    // Remove any result that isn't in both lists.
    for (int i = 0; i < mMounts.size(); i++) {
      String mount = mMounts.get(i);
      if (!mVold.contains(mount)) {
        mMounts.remove(i--);
      }
    }
    mVold.clear();
  }

  /**
   * Uses the same i-- pattern, so after a removal the next element is not skipped.
   */
  private void verifyMountsList() {
    for (int i = 0; i < mMounts.size(); i++) {
      String mount = mMounts.get(i);
      File root = new File(mount);
      if (!root.exists() || !root.isDirectory() || !root.canWrite()) {
        mMounts.remove(i--);
      }
    }
  }

  /**
   * Names the first entry "Auto" below API 9, "External SD Card 1" when the primary storage is
   * removable, and "Internal Storage" otherwise. The rest are numbered from there. Three mounts
   * with removable primary give "External SD Card 1", "External SD Card 2", "External SD Card 3".
   * Without removable primary they give "Internal Storage", "External SD Card 1", "External SD
   * Card 2". No mounts gives two empty arrays.
   */
  private void setProperties() {
    final ArrayList<String> labelList = new ArrayList<String>();
    int offset = 0;
    int mCount = mMounts.size();
    if (mCount > 0) {
      if (Build.VERSION.SDK_INT < 9) {
        labelList.add("Auto");
      }
      else if (Environment.isExternalStorageRemovable()) {
        labelList.add("External SD Card 1");
        offset = 1;
      }
      else {
        labelList.add("Internal Storage");
      }
      if (mCount > 1) {
        for (int i = 1; i < mCount; i++) {
          labelList.add("External SD Card " + (i + offset));
        }
      }
    }
    labels = new String[labelList.size()];
    labelList.toArray(labels);

    paths = new String[mMounts.size()];
    mMounts.toArray(paths);
    // Clearing also means a second determineStorageOptions call starts from an empty candidate
    // list.
    mMounts.clear(); // release memory
  }
}
