/*
 * Builds square thumbnails for a URI, stores them in the file cache and keeps a copy in a small
 * memory cache. execute checks for the cached file first, and if it exists only fills the memory
 * cache from it. Otherwise makeThumbBitmap scales, rotates and center-crops the source image,
 * saveBitmap writes it as JPEG to a temp file, and commit moves that file to the cache path unless
 * the owner was cancelled.
 */
package jp.quatenex.pick.android.camera.shooting.controller.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.SecureRandom;
import java.util.Random;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.DirectDownloadSupportFileCacher;
import jp.quatenex.common.android.image.DownloadableToFileCache;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.jpegturbo.JpegTurbo;

public class ThumbnailMakerToFileCache implements DownloadableToFileCache{
	
	static final int DEFAULT_COMPRESS_RATE = 95;
	private ImageFileCacherImpl fileCacher;
	private String uri;
	private String path;
	private int orientation;
	private CancelledAware owner;
	/**
	 * Edge length in pixels of every thumbnail; setThumbSize changes it for all instances,
	 * including ones already created.
	 */
	private static int thumbSize = 80;
	ImageMemoryCacherImpl memoryCacher;

	public static void setThumbSize(int thumbSize){
		ThumbnailMakerToFileCache.thumbSize = thumbSize;
	}
	
	public ThumbnailMakerToFileCache(String uri, DirectDownloadSupportFileCacher fileCacher,
			CancelledAware owner) {
		this.uri = uri;
		// The cacher must be an ImageFileCacherImpl, or this cast throws ClassCastException.
		this.fileCacher = (ImageFileCacherImpl) fileCacher;
		this.owner = owner;
		
		PreviewHelper.PathOrientationPair pair = PreviewHelper.getPathOrientationPairFromUri(uri);
		path = pair.path;
		orientation = pair.orientation;
		
		BeanContainer beanContainer = BeanContainerImpl.instance();
		memoryCacher = beanContainer.getBean("smallImageMemoryCacher", ImageMemoryCacherImpl.class);
	}

	@Override
	public boolean execute() throws FileNotFoundException {
		boolean ret = false;
		if(fileCacher.existsAsFile(uri)){
			updateMemoryCacheIfPossible();
			ret = true;
		}else{
			// An unavailable cache directory is reported as FileNotFoundException rather than as
			// false.
			if(!fileCacher.checkCacheDir()){
				throw new FileNotFoundException();
			}
			Bitmap bitmap = makeThumbBitmap();
			// False when no thumbnail could be made, e.g. a blank path, a missing file or a failed
			// scale.
			ret = saveBitmap(bitmap);
		}
		return ret;
	}

	// 작은 사이즈의 이미지 캐시 처리
	private void updateMemoryCacheIfPossible() {
		SafeBitmap bitmap = memoryCacher.getSafeBitmapFromCache(uri);
		if (bitmap != null) {
			bitmap.release();
		} else {
			// Runs only when the memory cache has no copy: the bitmap is read from the cached
			// file, added to memory, and this method's own reference is released.
			bitmap = fileCacher.getNotNullSafeBitmapFromCache(uri, owner, null);
			if (bitmap != null) {
				memoryCacher.addSafeBitmapToCache(uri, bitmap);
				bitmap.release();
			}
		}
	}

	public boolean saveBitmap(Bitmap bitmap) {
		boolean ret = false;
		if (bitmap != null) {
			File cacheDir = new File(fileCacher.getCacheDir());
			Random random = new SecureRandom();
			// A random name gives each save its own temp file, so a partly written JPEG never sits
			// at the cache path.
			File tempFile = new File(cacheDir, Math.abs(random.nextLong()) + ".tmp");
			try {
				JpegTurbo.compressSafely(bitmap, 100, tempFile.getAbsolutePath());
			} catch (Exception ex) {
				tempFile.delete();
				ImageLogger.warn("failed to save file cache", ex);
				return ret;
			} finally {
				// Recycled whether compression succeeded or failed, so callers must not use the
				// bitmap after this call.
				bitmap.recycle();
			}
			ret = commit(tempFile);
		}
		return ret;
	}

	// 임시 파일을 캐시 폴더로 이동
	private boolean commit(File tempFile) {
		boolean ret = false;
		if (tempFile != null) {
			// If the owner was cancelled, the temp file is deleted and saveBitmap reports false.
			if (this.owner.cancelled()) {
				tempFile.delete();
			} else {
				File file = new File(this.fileCacher.getFilePathFromUrl(this.uri));
				tempFile.renameTo(file);
				this.fileCacher.addCachedFileSet(this.uri);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Crops the central square of the bitmap and scales it into a thumbSize square. Example: a
	 * 120x80 input gives shortSide 80, x offset (120-80)/2 = 20 and y offset 0, so source rect
	 * (20,0,100,80) is drawn into (0,0,80,80) at the default size.
	 */
	private Bitmap getCenteredBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect targetRect = new Rect(0, 0, thumbSize, thumbSize);
		paint.setAntiAlias(true);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int offset = 0;

		int shortSide = Math.min(width, height);

		if (width - shortSide > 0) {
			offset = (width - shortSide) / 2;
		}
		int x1 = 0 + offset;

		offset = 0;
		if (height - shortSide > 0) {
			offset = (height - shortSide) / 2;
		}
		int y1 = 0 + offset;

		int x2 = shortSide + x1;
		int y2 = shortSide + y1;

		Rect sourceRect = new Rect(x1, y1, x2, y2);

		canvas.drawBitmap(bitmap, sourceRect, targetRect, paint);

		return output;
	}

	private Bitmap makeThumbBitmap() {
		Bitmap ret = null;
		if (!StringUtils.isBlank(path)) {
			File file = new File(path);
			if (file.exists()) {
				Bitmap scaleBitmap = ImageUtils.scaleGracefully(path, thumbSize);
				if (scaleBitmap != null) {
					// Rotation comes before the crop, so the centered square is taken from the
					// rotated image; the uncropped bitmap is recycled once the crop has drawn it.
					scaleBitmap = ImageUtils.rotate(scaleBitmap, orientation, true);
					ret = getCenteredBitmap(scaleBitmap);
					scaleBitmap.recycle();
				}
			}
		}
		return ret;
	}
	
	
}
