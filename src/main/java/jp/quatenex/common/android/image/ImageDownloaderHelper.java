/*
 * Downloads an image over HTTP into a file cache, storing each file under a normalized key URL
 * rather than the address it was fetched from. execute() walks either the builder's URL list or
 * the single constructor URL; each URL goes through download(), which skips the network when a
 * file already exists for keyUrl. Otherwise downloadToFileCache() streams the body into a random
 * temp file, then commit() renames it into place. Non-200 answers go to checkRedirection(), which
 * re-enters download() for 301/302 while sharing the redirectedUrls set, so that set must be
 * cleared before each top-level URL.
 */
package jp.quatenex.common.android.image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.helper.AdditionalOption;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * 이미지 다운로드 하고 파일로 저장하는 과정을 처리한다.
 */
public class ImageDownloaderHelper implements DownloadableToFileCache {
	
    private static final String LOG_TAG = "ImageDownloader";
    /**
     * Used only by cleanUp() to report close failures; every other message goes through
     * ImageLogger.
     */
    static final LogObject LOG = new LogObject(LOG_TAG);
    
    private String url;
    private final DirectDownloadSupportFileCacher fileCacher;
	private final CancelledAware owner;
	
	/**
	 * Cache key for the URL currently being fetched; execute() reassigns it, and redirects leave
	 * it untouched.
	 */
	private String keyUrl;
	private final OnDownloadExceptionListener onExceptionListener;
	private final AdditionalOption additionalOption;
	private final ImageBuilder imageBuilder;
	private final Set<String> redirectedUrls = new HashSet<String>();

	/**
	 * Static, so toggling it changes key mapping for every instance at once.
	 */
	static boolean needToReplaceUrl = true;

	/**
	 * A null url throws inside the try, is swallowed, and the method returns null.
	 */
	public static String getKeyUrlFromUrl(String url) {
		if (needToReplaceUrl) {
			try {
				// tc0~tc3 호스트를 키URL에서 하나로 통일해주자
				return url.replaceFirst("http://tc\\d.search.app.example", "http://tc.search.app.example");
			} catch (Exception e) {
			}
		}
		return url;
	}	
	
	public static void setNeedToReplaceUrl(boolean need) {
		needToReplaceUrl = need;
	}

	/**
	 * 생성자
	 * @param url	다운로드할 URL
	 * @param fileCacher	이미지파일 캐시 핸들링
	 * @param releaseAware	CancelledAware
	 * @param exceptionListener	다운로드 예외 리스너
	 * @param additionalOption	옵션
	 * @param imageBuilder	다운로드할 URL 목록을 가진 builder
	 */
	public ImageDownloaderHelper(String url, DirectDownloadSupportFileCacher fileCacher
			, CancelledAware releaseAware, OnDownloadExceptionListener exceptionListener
			, AdditionalOption additionalOption
			, ImageBuilder imageBuilder) {
		this.url = url;
		this.fileCacher = fileCacher;
		this.owner = releaseAware;
		
		this.keyUrl = getKeyUrlFromUrl(url);
		
		this.onExceptionListener = exceptionListener;
		this.additionalOption = additionalOption;
		this.imageBuilder = imageBuilder;
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean execute() throws FileNotFoundException {
		boolean ret = false;
		if (owner.cancelled()) {
			return false;
		}
		if (imageBuilder != null) {
			// URLs are fetched in list order and the first failure or cancellation returns false,
			// so true means every URL is cached.
			for (String cachUrl : imageBuilder.urlList) {
				if (owner.cancelled()) {
					return false;
				}
				url = cachUrl;
				keyUrl = getKeyUrlFromUrl(cachUrl);
				// Each URL starts a fresh redirect chain; stale entries would make a later
				// Location look already visited.
				redirectedUrls.clear();
				if (this.download(cachUrl) == false) {
					return false;
				}
			}
			ret = true;
		} else {
			redirectedUrls.clear();
			ret = this.download(url);
		}
		return ret;
	}
	
    /**
     * file system에 bitmap을 다운로드한다.
     */
	private boolean download(String url) throws FileNotFoundException {
		// 다운로드 1번하고 저장, Decode하는 작업 N번
		// 다른 이미지 파일 다운로드인 경우는 다운로드를 실행한다.
		AssertException.assertNotNull(fileCacher);
		AssertException.assertNotNull(owner);
		
		// A hit is decided by keyUrl, not by the url parameter, which keeps redirected fetches
		// tied to the original key.
		if (fileCacher.existsAsFile(keyUrl)) {
			return true;
		}
		// A missing cache directory is reported as FileNotFoundException so callers can tell
		// storage trouble from network failure.
		if (fileCacher.checkCacheDir() == false) {
			throw new FileNotFoundException(); 
		}
		
		if (ImageLogger.canDebug()) {
			ImageLogger.debug(String.format("ImageDownloaderHelper.download(%s) BEGIN", owner.toString()));
		}
		boolean result = false;
		
		try {
			result = downloadToFileCache(url);
		} finally {
			if (ImageLogger.canDebug()) {
				ImageLogger.debug(String.format("ImageDownloaderHelper.download(%s) = %s END", owner.toString(), result));
			}
		}
		
		return result;
	}

	private boolean downloadToFileCache(String url)
			throws FileNotFoundException {
		// http 다운로드받는다.
		boolean result = false;
		HttpGet getRequest;
		try {
			// HttpGet throws IllegalArgumentException for a malformed URI; that case counts as a
			// plain failed download.
			getRequest = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			ImageLogger.warn("IllegalArgumentException from " + url, e);
			return false;
		}
		
		if (additionalOption != null) {
			// Lets the option change the request, for example its headers, before it is sent.
			additionalOption.onPreRequest(getRequest);	
		}
		
		File cacheDir = new File(fileCacher.getCacheDir());
		AndroidHttpClient client = AndroidHttpClient.newInstance();
		
		File commitFile = null;
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) {
				// checkRedirection may call download() recursively, so this client stays open
				// until the redirected fetch returns.
				return checkRedirection(url, response, statusCode);
			}

			final HttpEntity entity = response.getEntity();
			// With no entity, commitFile stays null and commit() returns false.
			if (entity != null) {
				commitFile = downloadToTempFile(cacheDir, entity);
			}
			
		} catch (FileNotFoundException e) {
			getRequest.abort();
			ImageLogger.warn("file not found exception " + url, e);
			if (onExceptionListener != null) {
				onExceptionListener.onException(e);
			}
			// Rethrown so storage errors propagate past execute() instead of reading as a simple
			// false.
			throw e;
		} catch (Exception e) {
			processExceptionOnDownload(url, getRequest, e);
			return result;
		} finally {
			// Runs on every path, including the early return for non-200 status and the rethrow.
			client.close();
		}
		return commit(commitFile);
	}

	private void processExceptionOnDownload(String url1, HttpGet getRequest,
			Exception e) throws FileNotFoundException {
		getRequest.abort();
		ImageLogger.warn("Error while retrieving bitmap from " + url1, e);
		if (onExceptionListener != null) {
			onExceptionListener.onException(e);
		}
		// Only a full disk is escalated; every other exception leaves the caller with false.
		if (isNoSapceException(e)) {
			throw new FileNotFoundException();
		}
	}

	private File downloadToTempFile(File cacheDir, final HttpEntity entity)
			throws IOException {
		InputStream inputStream = null;
		BufferedInputStream in = null;
		FileOutputStream fos = null;
		File file = null;
		try {
			inputStream = entity.getContent();
			in = new BufferedInputStream(new CancelableFlushedInputStream(inputStream, owner));
			Random rand = new SecureRandom();
			// A random name lets concurrent downloads into the same directory use separate temp
			// files.
			file = new File(cacheDir, Math.abs(rand.nextLong()) + ".tmp");
			
			fos = new FileOutputStream(file);
			
			final byte[] dataBuffer = new byte[8192];
			int dataPos;
			while ((dataPos = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
				fos.write(dataBuffer, 0, dataPos);
			}
			
			return file;
		} catch (IOException e) {
			if (file != null) {
				// Partial temp files are removed before the exception moves on.
				file.delete();
			}
			throw e;
		} finally {
			cleanUp(entity, inputStream, in, fos);
		}
	}
	
	public static boolean isNoSapceException(Exception e) {
		// matches() needs the whole message to match, hence the surrounding wildcards; a message
		// such as "write failed: No space left on device" matches in any letter case.
		return e instanceof IOException && e.getMessage() != null && e.getMessage().matches("(?i).*no space.*");
	}

	private boolean checkRedirection(String url, HttpResponse response,
			final int statusCode) throws IOException {
		
		try {
			// Only 301 and 302 are followed; any other status falls through to the warning and
			// false.
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header[] locationHeaderList = response.getHeaders("Location");
				if (locationHeaderList.length > 0) {
					String location = locationHeaderList[0].getValue();
					// Example chain A→B→A: A and B are added, B is fetched; B answers with A, the
					// add of A returns false, and the attempt ends false.
					redirectedUrls.add(url);
					// Re-enters download with the new URL while keyUrl is unchanged, so the result
					// is stored under the original key; a Location already visited in this chain
					// ends the attempt.
					if (redirectedUrls.add(location)) {
						ImageLogger.debug("status SC_MOVED_PERMANENTLY. retry download:" + location);
						return download(location);
					}
				}
			}
		} finally {
			// The body of a non-200 response is drained on every path, even after a successful
			// redirect.
			response.getEntity().consumeContent();
		}
		ImageLogger.warn("Error " + statusCode + " while retrieving bitmap from " + url);
		return false;
	}

	private boolean commit(File commitFile) {
		boolean result = false;
		if (commitFile != null) {
			// A download that finishes after cancellation is thrown away, so nothing is cached for
			// it.
			if (owner.cancelled()) {
				if (ImageLogger.canDebug()) {
					ImageLogger.debug(String.format("ImageDownloaderHelper.download(%s, %s, %s) cancelled", 
							owner.toString(), fileCacher.getCacheDir(), url));
				}
				commitFile.delete();
			} else {
				// The final name comes from keyUrl, so differing hosts and redirect targets share
				// one cache file.
				File toFile = new File(fileCacher.getFilePathFromUrl(keyUrl));
				commitFile.renameTo(toFile);
				// Registers the key so later checks find this file.
				fileCacher.addCachedFileSet(keyUrl);
				result = true;
			}
		}
		return result;
	}

	private void cleanUp(final HttpEntity entity, final InputStream inputStream,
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
		
		if (inputStream != null) {
			// Unlike the two closes above, a failure here propagates to the caller.
			inputStream.close();
		}
		entity.consumeContent();
	}	

}
