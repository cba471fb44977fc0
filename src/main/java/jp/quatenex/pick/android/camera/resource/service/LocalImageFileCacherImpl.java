/*
 * Loads bitmaps for image URLs from files already stored under the section directory of one
 * ResourceType, mapping each URL to a path through ZipSectionHelper. It neither downloads nor
 * writes, and the add and reserve methods throw. getNotNullSafeBitmapFromCache either delegates to
 * the image builder's list loader, passing itself as the cacher, or decodes the file directly.
 * When decoding directly, it halves the resolution if the sampling flag is set and the image
 * dimensions call for it.
 */
package jp.quatenex.pick.android.camera.resource.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import jp.quatenex.common.android.image.CancelableFlushedInputStream;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.ImageBuilder;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.OutOfMemoryHandler;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.helper.MemoryStrategyHelper;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.helper.ZipSectionHelper;

public class LocalImageFileCacherImpl implements ImageFileCacher {
	private String cacheDir;
	
	private boolean needToSampleStamp = false;
	OutOfMemoryHandler memoryHandler = null;

	private ResourceType resourceType;
	
	public LocalImageFileCacherImpl(boolean needToSample, ResourceType resourceType) {
		this.needToSampleStamp = needToSample;
		this.resourceType = resourceType;
	}
	
	/**
	 * Resolves the directory lazily on first use, checking again under the lock so that concurrent
	 * callers resolve it once.
	 */
	private void initCacheDirIfNotInited() {
		if(cacheDir==null) {
			synchronized (this) {
				if(cacheDir==null) {
					cacheDir = ZipSectionHelper.getBaseSectionDir(resourceType);
				}
			}
		}
	}

	boolean exists(String url) {
		String filePath = getFilePathFromUrl(url);
		File f = new File(filePath);
		return f.exists();
	}

	public boolean existsAsFile(String url) {
		return true;
	}

	public boolean checkCacheDir() {
		return true;
	}

	public String getCacheDir() {
		initCacheDirIfNotInited();
		return cacheDir;
	}

	public String getFilePathFromUrl(String url) {
		return ZipSectionHelper.getFilePathFromUrl(getCacheDir(), url);
	}

	public void remove(String url) {
	}

	/**
	 * @throws UnsupportedOperationException
	 */
	public void addCachedFileSet(String url) {
		throw new UnsupportedOperationException();
	}

	public void reserveCachedFileMap(String url) {
		throw new UnsupportedOperationException();
	}

	protected Bitmap decodeStream(FileInputStream fis, CancelledAware owner,
			BitmapFactory.Options opts) {
		// Wraps the file stream together with the owner before handing it to BitmapFactory.
		CancelableFlushedInputStream wholeFis = new CancelableFlushedInputStream(
				fis, owner);
		return BitmapFactory.decodeStream(wholeFis, null, opts);
	}

	public void setOutOfMemoryHandler(OutOfMemoryHandler handler) {
		this.memoryHandler = handler;
	}

	/**
	 * A null owner counts as not cancelled.
	 */
	static boolean cancelled(CancelledAware owner) {
		if (owner != null) {
			return owner.cancelled();
		}
		return false;
	}

	public SafeBitmap getNotNullSafeBitmapFromCache(String url,
			CancelledAware owner, ImageBuilder imageBuilder) {

		if (ImageLogger.canDebug()) {
			ImageLogger.debug(String.format(
					"FileCacher.getSafeBitmapFromCache(%s, %s)", url, owner));
		}

		SafeBitmap sb = null;
		if(imageBuilder != null) {
			sb = imageBuilder.imageBuildableFromList
					.getNotNullSafeBitmapFromCache(url, owner, imageBuilder.urlList, this);
		} else {
			// Starts as an empty SafeBitmap, so a failed decode still returns a non-null object.
			sb = new SafeBitmap(url);
			FileInputStream is = null;
			try {
				try {
					String filePath = getFilePathFromUrl(url);
					int sampleSize = getAdaptiveSampleSize(filePath);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = sampleSize;
					is = new FileInputStream(getFilePathFromUrl(url));
					Bitmap bitmap = decodeStream(is, owner, options);
					sb = new SafeBitmap(bitmap, url);
				} finally {
					if (is != null) {
						is.close();
					}
				}
			} catch (OutOfMemoryError e) {
				ImageLogger.warn("Got oom exception", e);
				// An OOM is logged and passed to the handler if one is set; other errors are only
				// logged and leave the empty bitmap.
				if (memoryHandler != null) {
					memoryHandler.handleOutOfMemory(e);
				}
			} catch (FileNotFoundException e) {
				ImageLogger.warn(e);
			} catch (Exception e) {
				ImageLogger.warn(e);
			}
	
			// Checked after decoding, so a bitmap finished after cancellation is released rather
			// than handed back.
			if (cancelled(owner)) {
				sb.release();
			}
		}
		return sb;
	}

	private int getAdaptiveSampleSize(String filePath) {
		int sampleSize = 1;
		if (needToSampleStamp) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			if (MemoryStrategyHelper.needToSampleStamp(options.outWidth,
					options.outHeight)) {
				// A sample size of 2 halves each side: a 2000x1500 image decodes to 1000x750, a
				// quarter of the pixels.
				sampleSize = 2;
				if (ImageLogger.canInfo()) {
					ImageLogger.warn(String.format(
							"sample size = 2, width * height = %d * %d",
							options.outWidth, options.outHeight));
				}
			}
		}
		return sampleSize;
	}
}
