package jp.quatenex.pick.android.camera.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import android.app.Activity;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.common.jpegturbo.JpegTurboTran;
import jp.quatenex.pick.android.camera.common.helper.ExifHelper;
import jp.quatenex.pick.android.camera.common.preference.SavePreference.PhotoType;
import jp.quatenex.pick.android.camera.shooting.model.ExifInfo;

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
	 * The photo in the app's internal files folder in the bitmap loader's own format, for
	 * CameraBitmapDecoder.decodeInternalFile.
	 */
	public static boolean saveRawBitmapToInternal(Activity activity, Bitmap bitmap, String fileName) {
		return BitmapLoader.saveBitmap(bitmap, PlatformUtils.getInternalFilesDir().getAbsolutePath() + "/" + fileName);
	}

	/**
	 * The photo compressed into the app's internal files folder.
	 */
	public static boolean saveBitmapToInternal(Activity activity, SafeBitmap safeBitmap, String fileName,
			Bitmap.CompressFormat format, PhotoType photoType, ExifInfo exifInfo) {
		Bitmap bitmap = safeBitmap.getBitmap();
		if (bitmap == null) {
			return false;
		}
		return compress(bitmap, format, new File(PlatformUtils.getInternalFilesDir(), fileName));
	}

	/**
	 * The captured photo into the save folder, registered in the album. Null when it could not be
	 * written (for example a full storage).
	 */
	public static Pair<String, Uri> saveImageToExternal(Activity activity, PhotoBitmapOperator.CapturedImage capturedImage,
			String prefix, Bitmap.CompressFormat format, PhotoType photoType, ExifInfo exifInfo) {
		File file = newSaveFile(prefix, format);
		boolean saved;
		// The shot's own data is saved only when it was not decoded (no scaling, no decoration).
		Bitmap bitmap = capturedImage.safeBitmap == null ? null : capturedImage.safeBitmap.getBitmap();
		if (bitmap == null && capturedImage.needToJpegTran()) {
			PhotoBitmapOperator.JpegTranParam param = capturedImage.jpegTranParam;
			saved = JpegTurboTran.cropSafely(capturedImage.data, file.getAbsolutePath(), param.width, param.height, param.xOffset, 0);
			if (saved) {
				ExifHelper.copyExif(capturedImage.data, file.getAbsolutePath());
			}
		} else if (bitmap == null && capturedImage.data != null && format == Bitmap.CompressFormat.JPEG) {
			saved = write(capturedImage.data, file);
		} else {
			saved = bitmap != null && compress(bitmap, format, file);
		}
		if (!saved) {
			return null;
		}
		int orientation = exifInfo == null ? 0 : exifInfo.getOrientation();
		Uri uri = registerAlbum(activity, file.getName(), file.getAbsolutePath(), orientation);
		return new Pair<String, Uri>(file.getAbsolutePath(), uri);
	}

	/**
	 * A copy of an internal photo in the save folder, registered in the album; null on failure.
	 */
	public static String copyInternalBitmapToExternal(Activity activity, String internalPath, String fileName) {
		File file = new File(getSaveDirectory(), System.currentTimeMillis() + "_" + fileName);
		try {
			FileInputStream in = new FileInputStream(internalPath);
			try {
				if (!write(in, file)) {
					return null;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		registerAlbum(activity, file.getName(), file.getAbsolutePath(), 0);
		return file.getAbsolutePath();
	}

	private static File newSaveFile(String prefix, Bitmap.CompressFormat format) {
		return new File(getSaveDirectory(), prefix + "_" + System.currentTimeMillis() + getFilenameExtension(format));
	}

	private static boolean compress(Bitmap bitmap, Bitmap.CompressFormat format, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(format, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			return false;
		}
	}

	private static boolean write(byte[] data, File file) {
		return write(new ByteArrayInputStream(data), file);
	}

	private static boolean write(InputStream in, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				return true;
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			return false;
		}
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
