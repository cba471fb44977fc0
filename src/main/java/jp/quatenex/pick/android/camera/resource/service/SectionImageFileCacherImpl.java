/*
 * Loads section stamp images from files under the base section directory into SafeBitmap objects,
 * optionally at half resolution. Every path comes from getFilePathFromUrl, which joins the lazily
 * resolved cache directory with the image URL through ZipSectionHelper.
 * getNotNullSafeBitmapFromCache reads the image size first when sampling is enabled, then decodes
 * through a cancelable stream. Failures are logged, and out-of-memory errors are also passed to
 * the handler given to setOutOfMemoryHandler. The cache-bookkeeping methods addCachedFileSet and
 * reserveCachedFileMap throw, so callers must not use them.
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
import jp.quatenex.pick.android.camera.resource.helper.ZipSectionHelper;

public class SectionImageFileCacherImpl implements ImageFileCacher {

    /**
     * Stays null until the first getCacheDir call resolves it.
     */
    private String cacheDir;
    /**
     * When true, each decode first reads the image dimensions to choose between full and half
     * resolution.
     */
    private boolean needToSampleStamp = false;

    /**
     * Defaults to no sampling, so images decode at full size.
     */
    public SectionImageFileCacherImpl() {
        this(false);
    }

    public SectionImageFileCacherImpl(boolean needToSampleStamp) {
        this.needToSampleStamp = needToSampleStamp;
    }

    /**
     * Resolves the directory on first use; the second null check under the lock lets a thread that
     * waited for the lock skip resolving it again.
     */
    private void initCacheDirIfNotInited() {
        if (cacheDir == null) {
            synchronized (this) {
                if (cacheDir == null) {
                    cacheDir = ZipSectionHelper.getBaseSectionDir();
                }
            }
        }
    }

    /**
     * Resolves the path the same way as decoding does, so it reports whether that decode would
     * find a file.
     */
    boolean exists(String imgUrl) {
        File file = new File(getFilePathFromUrl(imgUrl));
        return file.exists();
    }

    @Override
    public void remove(String imgUrl) {
        // do nothing
    }

    @Override
    public boolean existsAsFile(String imgUrl) {
        return true;
    }

    @Override
    public String getCacheDir() {
        initCacheDirIfNotInited();
        return cacheDir;
    }

    @Override
    public String getFilePathFromUrl(String imgUrl) {
        return ZipSectionHelper.getFilePathFromUrl(getCacheDir(), imgUrl);
    }

    @Override
    public void addCachedFileSet(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reserveCachedFileMap(String id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps the stream so the decoder can stop reading once cancelledAware reports cancellation;
     * options carries the chosen inSampleSize.
     */
    protected Bitmap decodeStream(FileInputStream inputStream, CancelledAware cancelledAware, final BitmapFactory.Options options) {
        CancelableFlushedInputStream is = new CancelableFlushedInputStream(
                inputStream, cancelledAware);
        return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * While null, out-of-memory errors during decoding are only logged.
     */
    OutOfMemoryHandler memoryHandler = null;

    public void setOutOfMemoryHandler(OutOfMemoryHandler memoryHandler) {
        this.memoryHandler = memoryHandler;
    }

    /**
     * A null cancelledAware means the request can never be cancelled.
     */
    static boolean cancelled(CancelledAware cancelledAware) {
        if (cancelledAware != null) {
            return cancelledAware.cancelled();
        } else {
            return false;
        }
    }

    @Override
    public SafeBitmap getNotNullSafeBitmapFromCache(String imgUrl, CancelledAware cancelledAware, ImageBuilder imageBuilder) {
        if (ImageLogger.canDebug()) {
            ImageLogger.debug(String.format("FileCacher.getSafeBitmapFromCache(%s, %s)", imgUrl, cancelledAware));
        }

        // The URL-only SafeBitmap is what gets returned when any step below fails, so the result
        // is never null.
        SafeBitmap safeBitmap = new SafeBitmap(imgUrl);
        FileInputStream inputStream = null;
        try {
            final String filePath = getFilePathFromUrl(imgUrl);
            // Sampling is decided before the stream is opened, because the bounds pass reads the
            // file on its own.
            int sampleSize = getAdaptiveSampleSize(filePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            inputStream = new FileInputStream(getFilePathFromUrl(imgUrl));
            final Bitmap bitmap = decodeStream(inputStream, cancelledAware, options);
            safeBitmap = new SafeBitmap(bitmap, imgUrl);
        } catch (final OutOfMemoryError e) {
            ImageLogger.warn("Got oom exception", e);
            if (memoryHandler != null) {
                memoryHandler.handleOutOfMemory(e);
            }
        } catch (FileNotFoundException e) {
            ImageLogger.warn(e);
        } catch (Exception e) {
            ImageLogger.warn(e);
        } finally {
            // Closing in finally releases the file handle on success and on every caught error; a
            // failed close is logged instead of thrown.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                ImageLogger.warn(e);
            }
        }

        // Cancellation is checked after decoding finishes, so a bitmap decoded for a request that
        // was cancelled meanwhile gets released.
        if (cancelled(cancelledAware)) {
            safeBitmap.release();
        }

        return safeBitmap;
    }

    /**
     * With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates no
     * pixels. Returning 2 halves each side, so a 2000 by 1500 stamp decodes as 1000 by 750, a
     * quarter of the pixels.
     */
    private int getAdaptiveSampleSize(String path) {
        if (needToSampleStamp) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (MemoryStrategyHelper.needToSampleStamp(options.outWidth, options.outHeight)) {
                if (ImageLogger.canInfo()) {
                    ImageLogger.warn(String.format("sample size = 2, width * height = %d * %d", options.outWidth, options.outHeight));
                }
                return 2;
            }
        }
        return 1;
    }

    @Override
    public boolean checkCacheDir() {
        return true;
    }
}
