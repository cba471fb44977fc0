package jp.quatenex.pick.android.camera.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.util.DeviceUtils;

/**
 * Holds the photo save location and registers saved images with MediaStore.
 */
public class CameraBitmapSaver {

	private static int errorStringResId = R.string.exception_insufficient_camera_storage;

	private static String saveTopDir = "/pick";


	// Bitmap저장시 ANR을 방지하기 위해 현재 저장된 디렉토리를 미리 캐싱
	static volatile String curCachedSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + saveTopDir;


	public static void setStorageErrorString(int errorStringResId) {
		CameraBitmapSaver.errorStringResId = errorStringResId;
	}

	public static int getStorageErrorString() {
		return errorStringResId;
	}

	public static Uri registerAlbum(Context context, String title, String path, int orientation) {
		ContentValues values = new ContentValues();
		// MIME type is always PNG, even for files saved with the ".jpg" extension from
		// getFilenameExtension.
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DATA, path);
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);

		// May return null when the insert fails.
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return uri;
	}

	public static void setSavePhotoDirectory(String topDir) { 
		// Normalizes input, e.g. "pick" becomes "/pick" and a blank value becomes "".
		saveTopDir = verifyDirString(topDir);
	}

	private static String verifyDirString(String dir) { 
		// 디렉토리명이 null 또는 empty면 "" 리턴하고 그게 아닌 경우 맨 앞에 / 가 붙어있어야 함. 그렇지 않을 경우는 경우 붙여줌.

		if (StringUtils.isBlank(dir)) {
			return "";
		} else if (!dir.startsWith("/")) {
			return "/" + dir;
		} else {
			return dir;
		}
	}

	public static String getFilenameExtension(Bitmap.CompressFormat formatType) {
		// Any format other than JPEG, WEBP included, maps to ".png".
		return formatType == Bitmap.CompressFormat.JPEG ? ".jpg" : ".png";
	}	

	public static File getSaveDirectory() {
		updateSaveDirectory();
		File savePirectory = new File(curCachedSaveDir);

		return savePirectory;
	}

	public static void updateSaveDirectory() { 
		// Replaces the cached path with the device pictures path, so saveTopDir no longer applies
		// after the first update; this and mkdirs may block on storage.
		curCachedSaveDir = DeviceUtils.getExternalPicturesPath(PickApplication.getContext());
		File saveDirectory = new File(curCachedSaveDir);
		// The mkdirs result is ignored; the directory can still be missing afterwards.
		saveDirectory.mkdirs();
	}

	/**
	 * Uses the last cached path with no storage access; it can be stale until updateSaveDirectory
	 * runs.
	 */
	public static File getSaveDirectoryANRSafely() {
		File savePirectory = new File(curCachedSaveDir);
		return savePirectory;
	}
}
