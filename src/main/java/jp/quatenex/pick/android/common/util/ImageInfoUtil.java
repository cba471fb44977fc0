/*
 * Reads an image file's pixel width and height from its header without decoding the pixels. Any
 * failure yields {0, 0}.
 */
package jp.quatenex.pick.android.common.util;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * 图片信息，相关工具类
 */
public class ImageInfoUtil {

	public final static LogObject LOG = new LogObject("njapp");

	/**
	 * 根据图片 File 获得图片的大小
	 * 
	 * @param file 图片 File
	 * @return 返回的数组分别是宽高，如果图片无法解析，则返回0, 0
	 */
	public static int[] getImageSize(File file) {
		int[] result = new int[] { 0, 0 };

		// A null file, a directory or a missing file returns {0, 0} without opening anything.
		if (file == null || !file.isFile()) {
			return result;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth and outHeight without allocating a bitmap; when
			// the header cannot be read they are set to -1.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(fis, null, options);
			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;

			// Dimensions are copied only when at least one is positive, so an undecodable file
			// keeps {0, 0}.
			if (imageWidth > 0 || imageHeight > 0) {
				result[0] = imageWidth;
				result[1] = imageHeight;
			}

		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			// The stream is closed whether or not decoding succeeded; an error while closing is
			// ignored.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return result;

	}
}
