/*
 * Fills a file cache for one key string, either by fetching it over HTTP or by turning a local
 * image or video into a JPEG thumbnail. execute resets the redirect history and calls download.
 * download returns early when the key is already cached; otherwise it picks the HTTP or local path
 * by whether the string contains an http(s) scheme. Both paths write into a randomly named .tmp
 * file in the cache directory and finish through commit, which renames it to the cache path of the
 * original key and registers it with the cacher. The owner is polled for cancellation between
 * steps.
 */
package jp.quatenex.gallery.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.common.android.image.CancelableFlushedInputStream;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.DirectDownloadSupportFileCacher;
import jp.quatenex.common.android.image.DownloadableToFileCache;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.OnDownloadExceptionListener;
import jp.quatenex.gallery.android.GalleryApplication;
import jp.quatenex.gallery.android.enums.MediaType;
import jp.quatenex.gallery.android.util.ImageUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class GalleryDownloadableToFileCacheImpl implements DownloadableToFileCache {

    /**
     * Shared by all instances and reassigned from ImageUtil.computeThumbnailSize() in each
     * constructor; used as the target edge for thumbnail decoding, and its square is passed as the
     * pixel limit.
     */
    private static int THUMBNAIL_MIN_SIZE;

    static final LogObject LOG = new LogObject("ImageDownloader");

    private static final String LOG_TAG = "ImageDownloader";

	private String url;
	private DirectDownloadSupportFileCacher fileCacher;
	private CancelledAware owner;
	/**
	 * Cache key, set to the constructor url and never changed, so a file fetched after a redirect
	 * is still stored and looked up under the first address.
	 */
	private String keyUrl;
	private OnDownloadExceptionListener onExceptionListener;
	/**
	 * Addresses seen during one execute; checkRedirection adds to it so a redirect chain cannot
	 * revisit an address.
	 */
	private Set<String> redirectedUrls = new HashSet<String>();

	/**
	 * Builds an instance with no exception listener, so failures are only logged.
	 */
	public GalleryDownloadableToFileCacheImpl(String url, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
	    this(url, fileCacher, owner, null);
	}

    public GalleryDownloadableToFileCacheImpl(String url,
            DirectDownloadSupportFileCacher fileCacher, CancelledAware owner,
            OnDownloadExceptionListener onExceptionListener) {
		this.url = url;
		this.fileCacher = fileCacher;
		this.owner = owner;
		this.keyUrl = url;
		this.onExceptionListener = onExceptionListener;

		THUMBNAIL_MIN_SIZE = ImageUtil.computeThumbnailSize();
	}

	/*
	 * (non-Javadoc)
	 * @see jp.quatenex.common.android.image.DownloadableToFileCache#execute()
	 */
	@Override
	public boolean execute() throws FileNotFoundException {
		// A cancel before starting returns false and touches neither the cache nor the network.
		if (owner.cancelled()) {
			return false;
		}
		// Clearing here limits the visited set to the redirect chain of this call, so a later
		// execute may fetch the same addresses again.
		redirectedUrls.clear();
		return download(url);
	}

	private boolean download(final String targetUrl) throws FileNotFoundException {
		AssertException.assertNotNull(fileCacher);
		AssertException.assertNotNull(owner);
		
		// The check uses keyUrl, not targetUrl, so on a redirect hop an already committed file
		// ends the chain with true.
		if (!fileCacher.existsAsFile(keyUrl)) {
			// A cache directory that checkCacheDir rejects is reported as FileNotFoundException
			// instead of false.
			if (!fileCacher.checkCacheDir()) {
				throw new FileNotFoundException();
			}

			if (ImageLogger.canDebug()) {
				ImageLogger.debug(String.format("ImageDownloaderHelper.download(%s) BEGIN", owner.toString()));
			}
			try {
				if (!isUrl(targetUrl)) {
				    return downloadToLocalFileCache(targetUrl);
				}
				return downloadToFileCache(targetUrl);
			} finally {
				if (ImageLogger.canDebug()) {
					ImageLogger.debug(String.format("ImageDownloaderHelper.download(%s, %s) END", owner.toString(), targetUrl));
				}
			}
		}
		return true;
	}

    private boolean isUrl(final String targetUrl) {
        return targetUrl.contains("https://") || targetUrl.contains("http://");
    }

    /**
     * Decodes a local image or video thumbnail, optionally rotates it, and writes it as JPEG into
     * a temp file before commit. Returns false on cancellation or most failures, and throws
     * FileNotFoundException only when the failure is an out-of-space IOException.
     */
    private boolean downloadToLocalFileCache(String targetUrl) throws FileNotFoundException {

        File dir = new File(fileCacher.getCacheDir());
		File tempFile = null;

        FileOutputStream tempFileOutstream = null;
        Bitmap bitmap = null;
        Bitmap exifThumbNail = null;

        try {
            // Fields are separated by "~/.": index 0 is the source URI and 2 the size type; for
            // non-file URIs, 3 is the video id, 4 the orientation in degrees and 5 the file path.
            // A shorter string throws ArrayIndexOutOfBoundsException, which the generic handler
            // below catches.
            String[] values = targetUrl.split("~/.");
            String uri = values[0];
            MediaType mediaType = isImageUri(uri) || isFileUri(uri) ? MediaType.IMAGE :
                MediaType.VIDEO;
            int imageSizeType = Integer.parseInt(values[2]);
            String path = null;
            long videoId = 0;
            float orientation = 0;
            Random random = new SecureRandom();
            // The JPEG is written under a random name in the cache directory and only reaches the
            // key's cache path when commit renames it.
            tempFile = new File(dir, "" + Math.abs(random.nextLong()) + ".tmp");
            tempFileOutstream = new FileOutputStream(tempFile, false);
            if (isFileUri(uri)) {
                path = new File(new URI(uri)).getAbsolutePath();
            } else {
                videoId = Integer.parseInt(values[3]);
                orientation = Float.parseFloat(values[4]);
                path = values[5];
            }

            if (owner.cancelled()) {
                ImageLogger.debug("downloadToLocalFileCache cancelled before exif thumbnail: " + targetUrl);
                return false;
            }

            try {
                String path_lowerCase = path.toLowerCase(); 
                // Size type 0 on a .jpg or .jpeg path first tries the embedded EXIF thumbnail;
                // when that decodes, the full image is never decoded.
                if(imageSizeType == 0 &&
                   (path_lowerCase.contains(".jpg") || path_lowerCase.contains(".jpeg"))) {
                    byte[] thumbData = ImageUtil.createThumbnailFromEXIF(path, THUMBNAIL_MIN_SIZE);
                    if(thumbData != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = ImageUtil.computeSampleSize(options, THUMBNAIL_MIN_SIZE, THUMBNAIL_MIN_SIZE * THUMBNAIL_MIN_SIZE);
                        options.inDither = false;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inJustDecodeBounds = false;
                        
                        exifThumbNail = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, options);
                    }
                }

                if (owner.cancelled()) {
                    ImageLogger.debug("downloadToLocalFileCache cancelled before resizing: " + targetUrl);
                    return false;
                }

                // Without an EXIF thumbnail, size type 2 decodes images by memory size and takes
                // MINI_KIND video thumbnails. Any other type limits images to THUMBNAIL_MIN_SIZE
                // squared pixels and takes MICRO_KIND.
                if(exifThumbNail == null) {
                    if(mediaType == MediaType.IMAGE) {
                        if(imageSizeType == 2) {
                            bitmap = ImageUtil.decodeFileByMemSize(new File(path));
                        } else {
                            bitmap = ImageUtil.decodeFileWithMaxPixels(new File(path), THUMBNAIL_MIN_SIZE, THUMBNAIL_MIN_SIZE * THUMBNAIL_MIN_SIZE);
                        }

                        // Only the image branch treats a null decode as an error here; a null
                        // video thumbnail falls through to the null check below.
                        if (bitmap == null) {
                            throw new Exception("Original bitmap is NULL. Maybe it is corrupted. " + targetUrl);
                        }
                    } else {
                        if(imageSizeType == 2) {
                            bitmap = MediaStore.Video.Thumbnails.getThumbnail(GalleryApplication.getAppContext().getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
                        } else {
                            bitmap = MediaStore.Video.Thumbnails.getThumbnail(GalleryApplication.getAppContext().getContentResolver(), videoId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                        }
                    }
                } else {
                    bitmap = exifThumbNail;
                    if(bitmap != exifThumbNail) {
                        recycleBitmapsIfNeeded(exifThumbNail);
                    }
                }
            } catch (OutOfMemoryError e) {
                recycleBitmapsIfNeeded(bitmap, exifThumbNail);

                e.printStackTrace();
            }

            if (bitmap == null) {
                throw new FileNotFoundException();
            }

            if (owner.cancelled()) {
                ImageLogger.debug("downloadToLocalFileCache cancelled before rotation: " + targetUrl);
                recycleBitmapsIfNeeded(bitmap, exifThumbNail);
                return false;
            }
            // rotation
            Bitmap newBitmap = null;
            try {
                // A non-zero orientation such as 90.0 is truncated to 90 and applied through
                // ImageUtil.rotate. When a different bitmap comes back, the source is recycled at
                // once so both are not held while compressing.
                if(orientation != 0) {
                    try {
                        int rotation = (int) orientation;
                        newBitmap = ImageUtil.rotate(bitmap, rotation);
                        if(bitmap != newBitmap) {
                            recycleBitmapsIfNeeded(bitmap);
                        }
                    } catch (OutOfMemoryError e) {
                        // OOM raised during rotation: give up
                        ImageLogger.warn("OOM raised during the rotation. Failed. " + targetUrl);
                        recycleBitmapsIfNeeded(bitmap, newBitmap);
                        e.printStackTrace();
                        return false;
                    }

                    if (owner.cancelled()) {
                        ImageLogger.debug("downloadToLocalFileCache cancelled before compressing: " + targetUrl);
                        recycleBitmapsIfNeeded(bitmap, newBitmap);
                        return false;
                    }
                    // Writes JPEG at quality 90 into the temp stream; the bitmap is recycled right
                    // after because only the file is kept.
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, tempFileOutstream);
                    newBitmap.recycle();
                    newBitmap = null;
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, tempFileOutstream);
                    bitmap.recycle();
                }
            } catch (OutOfMemoryError e) {
                ImageLogger.warn("OOM raised during the compress. Failed. " + targetUrl);
                recycleBitmapsIfNeeded(bitmap, newBitmap);
                newBitmap = null;
                bitmap = null;
                e.printStackTrace();
                tempFile.delete();
                return false;
            }

            if(tempFileOutstream != null) {
                tempFileOutstream.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            ImageLogger.warn("file not found exception " + targetUrl, e);
            if (onExceptionListener != null) {
                onExceptionListener.onException(e);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();

            ImageLogger.warn("Error while retrieving bitmap from " + targetUrl, e);
            if (tempFile != null) {
                tempFile.delete();
            }

            if (onExceptionListener != null) {
                onExceptionListener.onException(e);
            }

            if (isNoSapceException(e)) {
                throw new FileNotFoundException();
            }
            return false;
        } finally {
        	if(tempFileOutstream != null) {
        		try {
					tempFileOutstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }

		// Reached only after the JPEG was written; commit still checks for cancellation before the
		// file is moved into place.
		return commit(tempFile);
	}

	private boolean isImageUri(final String uri) {
	    return uri.contains("/images");
	}

	private boolean isFileUri(final String uri) {
	    return uri.contains("file://");
	}

    /**
     * Recycle the given bitmaps if not recycled yet.
     *
     * You must not call Bitmap#recycle() except when you are sure that
     * the bitmap is never used in future.
     *
     * @param bitmaps Bitmaps you want to free
     */
    private static void recycleBitmapsIfNeeded(Bitmap... bitmaps) {
        for (Bitmap b : bitmaps) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
    }

	/**
	 * Fetches targetUrl with a new client that the finally block closes. A non-200 status goes to
	 * checkRedirection; a 200 body is streamed to a temp file and committed.
	 */
	private boolean downloadToFileCache(final String targetUrl) throws FileNotFoundException {
		HttpGet getRequest;
		try {
			// HttpGet rejects an unparsable address with IllegalArgumentException, which is logged
			// and gives false before any client is created.
			getRequest = new HttpGet(targetUrl);
		} catch (IllegalArgumentException e) {
			ImageLogger.warn("IllegalArgumentException from " + targetUrl, e);
			return false;
		}

        File dir = new File(fileCacher.getCacheDir());
        AndroidHttpClient client = AndroidHttpClient.newInstance(HandyHttpClientImpl.userAgent);
        File tempFile = null;
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return checkRedirection(targetUrl, response, statusCode);
            }
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                tempFile = downloadToTempFile(dir, entity);
            } else {
                return false;
            }
        } catch (FileNotFoundException e) {
            getRequest.abort();
            ImageLogger.warn("file not found exception " + targetUrl, e);
            if (onExceptionListener != null) {
                onExceptionListener.onException(e);
            }
            throw e;
        } catch (Exception e) {
            processExceptionOnDownload(targetUrl, getRequest, e);
            return false;
        } finally {
            client.close();
        }

        return commit(tempFile);
	}

	/**
	 * Copies the entity body in 8192-byte chunks into a new random .tmp file in dir, reading
	 * through a buffered stream wrapped with the owner. On IOException the partial file is deleted
	 * before rethrowing. cleanUp runs in every case, and its own exceptions propagate.
	 */
	private File downloadToTempFile(File dir, final HttpEntity entity) throws IOException {
	    InputStream instream = null;
        BufferedInputStream in = null;
        FileOutputStream fos = null;
        File tempFile = null;
	    try {
	        instream = entity.getContent();
            in = new BufferedInputStream(new CancelableFlushedInputStream(instream, owner));
            Random random = new SecureRandom();
            tempFile = new File(dir, "" + Math.abs(random.nextLong()) + ".tmp");
            fos = new FileOutputStream(tempFile);
            byte[] buffer = new byte[8192];
            int l = -1;
            while ((l = in.read(buffer, 0, 8192)) != -1) {
                fos.write(buffer, 0, l);
            }
        } catch (IOException e) {
            if (tempFile != null) {
                tempFile.delete();
            }
            throw e;
        } finally {
            cleanUp(entity, instream, in, fos);
        }
		return tempFile;
    }

    /**
     * Shared error path for the HTTP download: abort the request, log, notify the listener, then
     * escalate an out-of-space IOException to FileNotFoundException. Other errors return normally,
     * so the caller reports false.
     */
    private void processExceptionOnDownload(String targetUrl,
            HttpGet getRequest, Exception e) throws FileNotFoundException {
        getRequest.abort();
        ImageLogger.warn("Error while retrieving bitmap from " + targetUrl, e);

        if (onExceptionListener != null) {
            onExceptionListener.onException(e);
        }

        if (isNoSapceException(e)) {
            throw new FileNotFoundException();
        }
    }

	/**
	 * True only for an IOException whose message contains "no space" in any letter case, e.g. "No
	 * space left on device"; a null message gives false.
	 */
	public static boolean isNoSapceException(Exception e) {
		return e instanceof IOException && e.getMessage() != null
			&& e.getMessage().matches("(?i).*no space.*");
	}

	/**
	 * Example: A answers 302 with Location B, so A and B are recorded and B is downloaded. If B
	 * then answers 301 back to A, add returns false and the chain ends with a warning and false.
	 * Any other status logs and returns false, and the body is consumed in finally either way.
	 */
	private boolean checkRedirection(final String targetUrl,
			final HttpResponse response, final int statusCode)
			throws IOException {
		try {
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header[] newLocationHeader = response.getHeaders("Location");
				if (newLocationHeader.length > 0) {
					ImageLogger.debug("status SC_MOVED_PERMANENTLY. retry download:" + newLocationHeader[0].getValue());
					// Follows only the first Location of a 301 or 302 through download, so each
					// hop re-checks the cache and can redirect again to an address not yet visited.
					redirectedUrls.add(targetUrl);
					if (redirectedUrls.add(newLocationHeader[0].getValue())) {
						return download(newLocationHeader[0].getValue());
					}
				}
			}
			ImageLogger.warn("Error " + statusCode
					+ " while retrieving bitmap from " + targetUrl);
			return false;
		} finally {
			response.getEntity().consumeContent();
		}
	}

	/**
	 * Moves the finished temp file to the cache path of keyUrl and records the key with the
	 * cacher. A null file means nothing was written and gives false; a cancel at this last step
	 * deletes the file instead.
	 */
	private boolean commit(File tempFile) {
		if (tempFile != null) {
		    if (owner.cancelled()) {
				if (ImageLogger.canDebug()) {
					ImageLogger.debug(String.format("ImageDownloaderHelper.download(%s, %s, %s) cancelled", owner.toString(), fileCacher.getCacheDir(), url));
				}
				tempFile.delete();
				return false;
		    }

			final File commitFile = new File(fileCacher.getFilePathFromUrl(keyUrl));
			tempFile.renameTo(commitFile);
			fileCacher.addCachedFileSet(keyUrl);
			return true;
		}
		return false;
	}


	/**
	 * Closes the file stream, the buffered stream and the raw stream in that order, logging close
	 * failures of the first two. A failure closing the raw stream or consuming the entity
	 * propagates to the caller.
	 */
	private void cleanUp(final HttpEntity entity, InputStream instream,
			BufferedInputStream in, FileOutputStream fos) throws IOException {
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				LOG.warn(e);
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				LOG.warn(e);
			}
		}
		if (instream != null) {
			instream.close();
		}
		entity.consumeContent();
	}
}
