/*
 * Builds file paths under a cached upload directory in internal storage and writes PNG thumbnails
 * there, naming each file after an upload id.
 */
package jp.quatenex.pick.android.upload;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.StoreUtils;

public class UploadUtils
{
	public static final String PATH_UPLOAD = "/upload";
	public static final String THUMBNAIL_POSTFIX = "s";
	/**
	 * Scaled by display density and truncated to int; at density 3.0, 25.33 * 3 = 75.99 gives 75
	 * pixels.
	 */
	public static final int THUMBNAIL_SIZE = (int) (25.33f * DeviceUtils.getDensity());

	/**
	 * Resolves the directory once and caches it in the static field; if "/upload" under the
	 * internal files path is missing and cannot be created, the root path is cached instead.
	 */
	public static File getUploadPath ()
	{
		if (uploadPath != null)
		{
			return uploadPath;
		}

		String rootFilePath = StoreUtils.getSafeInternalFilesPath();
		String path = rootFilePath + PATH_UPLOAD;
		File uploadPath = new File(path);

		if ((uploadPath.exists() == false) && (uploadPath.mkdirs() == false))
		{
			uploadPath = new File(rootFilePath);
		}

		UploadUtils.uploadPath = uploadPath;

		return UploadUtils.uploadPath;
	}

	public static String getUploadObjectPathFile (int id)
	{
		File path = getUploadPath();
		// For id 42 this yields "<upload dir>/42".
		return path == null ? null : path.getAbsolutePath() +  "/" + String.valueOf(id);
	}
	
	/**
	 * Writes to "<upload dir>/<id>s" and returns that path, or null if writing throws. A bitmap
	 * wider or taller than THUMBNAIL_SIZE is resized first, and the original is encoded if
	 * resizing returns null. PNG is lossless, so the quality argument of 0 is ignored.
	 */
	public static String getMakeThumbnailPath (int id, Bitmap bitmap)
	{
		String thumbnailPath = null;
		File path = getUploadPath();
		if (path != null)
		{
			thumbnailPath = path.getAbsolutePath() +  "/" + String.valueOf(id) + THUMBNAIL_POSTFIX;

			Bitmap resize = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean isCompress = false;
			
			if (bitmap.getWidth() > THUMBNAIL_SIZE || bitmap.getHeight() > THUMBNAIL_SIZE)
			{
				resize = ImageUtils.resize(bitmap, THUMBNAIL_SIZE);
				if(null != resize)
				{
					resize.compress(Bitmap.CompressFormat.PNG, 0, baos);
					isCompress = true;
				}
			}

			if (isCompress == false)
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
			}
			
			FileOutputStream fos = null;
			
			try
			{
				File	f = new File(thumbnailPath);
				if (f.exists() == false)
				{
					f.createNewFile();
				}
				
				fos = new FileOutputStream(f);
				fos.write(baos.toByteArray());
				fos.flush();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				thumbnailPath = null;
			}
			finally
			{
				if(null != fos)
				{
					try
					{
						fos.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				// Recycles only a separate resized copy, never the caller's bitmap.
				if(resize != null && !resize.equals(bitmap))
				{
					resize.recycle();
				}
			}
		}

		return thumbnailPath;
	}

	//===========================================
	// private variable
	//===========================================
	private static File uploadPath = null;
}
