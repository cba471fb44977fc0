/*
 * Downloads a resource zip over HTTP into a temporary sibling of its destination directory,
 * unpacks it there, verifies the contents and renames the temporary directory onto the
 * destination. run drives beginTransaction, lock, download, unzip, checkResult and endTransaction
 * in that order; on cancel or failure rollback deletes the temporary directory, and unlocking is
 * attempted in finally either way. The ZipDownloaderStrategy supplies the URL, destination,
 * locking, content check and database update. Progress goes 0–90 during download and 90–100 during
 * unzip through onProgress, which never lets it go backward, while onResult and onFinished run
 * their bodies at most once so that cancel() and run can both call them.
 */
package jp.quatenex.pick.android.camera.resource.service;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.common.android.image.CancelableFlushedInputStream;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.resource.helper.FileHelper;
import jp.quatenex.pick.android.camera.resource.model.attribute.ZipDownloadable;
import jp.quatenex.pick.android.common.attribute.Cancelable;
import jp.quatenex.pick.android.common.exception.CancelledException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Serves as its own CancelledAware, so the download stream wrapper can poll cancelled().
 */
public class ZipDownloader<T extends ZipDownloadable> implements Runnable, CancelledAware, DownloadListener, Cancelable {
	
	static final LogObject LOG = new LogObject("njapp");
	
	File tempDir;
	File tempZipDir;
	File tempZipFile;
	/**
	 * Volatile so that a flag set by cancel() on another thread is seen by the checks inside run.
	 */
	volatile boolean canceled = false;
	
	/**
	 * Allows one automatic retry of download after an IOException; it is cleared before the retry,
	 * so a second failure is rethrown.
	 */
	boolean ableToRetry = true;
	/**
	 * Lower bound for reported progress, seeded from the downloadable and raised by each
	 * onProgress call.
	 */
	int lastProgress = 0;
	
	/**
	 * Once-only guards for onFinished and onResult.
	 */
	AtomicBoolean finished = new AtomicBoolean(false);
	AtomicBoolean resultReported = new AtomicBoolean(false);

	static final String NO_MEDIA = ".nomedia";
	static final String TEMPORAL_ZIP_FILE = "temp.zip";
	static final int RETRY_CHECK_INTERVAL = 10 * 1000;
	static final int PEEK_INTERVAL = 100;
	static final int BUF_SIZE = 8192;
	
	/**
	 * Download fills 0–90 and unzip adds up to 10 on top of 90, so the two phases meet at 90.
	 */
	private static final int MAX_PROGRESS_IN_DOWNLOAD = 90;
	private static final int START_PROGRESS_IN_ZIP = MAX_PROGRESS_IN_DOWNLOAD;
	private static final int MAX_PROGRESS_IN_ZIP = 100 - MAX_PROGRESS_IN_DOWNLOAD;
	private static final int MAX_PROGRESS = 100;
	
	final ZipDownloadable zipDownloadable;
	final ServiceAware<T> serviceAware;
	final long id;
	final ZipDownloaderStrategy strategy;
	
	public ZipDownloader(final T downloadable, final ServiceAware<T> serviceAware, ZipDownloaderStrategy strategy) {
		
		AssertException.assertNotNull(downloadable);
		
		this.zipDownloadable = downloadable;
		this.serviceAware = serviceAware;
		this.id = zipDownloadable.getId();
		this.strategy = strategy;
		this.lastProgress = zipDownloadable.getLastProgress();
	}

	public void run() {
		HandyProfiler profiler = new HandyProfiler(LOG);
		ResultType resultType = ResultType.SUCCESS;
		try {
			LOG.debug("=== ZipDownloader.run begin ===");
			
			// A throw here still reaches lock(false) and rollback, because both follow the try.
			beginTransaction();
			lock(true);
			
			download();
			unzip();
			checkResult();
			endTransaction();
			
			resultType = ResultType.SUCCESS;
			onResult(id, resultType, null);
			
		} catch( CancelledException e ) {
			resultType = ResultType.CANCELLED;
			onResult(id, resultType, null);
			rollback();
		} catch( Exception e ) {
			resultType = ResultType.FAILED;
			onResult(id, resultType, e);
			rollback();
		} finally {
			try {
				lock(false);
			} catch (Exception e) {
				LOG.warn(e);
			}
			// If cancel() already fired onFinished, this call is ignored by the finished guard.
			onFinished(resultType);
			if( AppConfig.isDebug() ) {
				profiler.tockWithDebug("=== ZipDownloader.run end ===");
			}
		}
	}
	
	private void beginTransaction() {
		LOG.debug("=== beginTransaction ===");
		
		File destDir = strategy.getDestinationDir();

		// The existing destination is removed first so the rename in endTransaction has no
		// existing target.
		FileHelper.deleteRecursively(destDir);
		
		// For a destination "/a/stamp/12" this gives a sibling such as "/a/stamp/12.48213", which
		// keeps the later rename within the same parent.
		String tempPath = destDir.getAbsolutePath() + "." + Math.abs(new Random().nextInt());
		
		if( AppConfig.isDebug() ) {
			LOG.info("=== make tempPath " + tempPath);
		}
		
		tempZipDir = new File(tempPath);
		tempZipFile = new File(tempZipDir, TEMPORAL_ZIP_FILE);
		checkDir(tempZipDir);
	}
	
	void lock(boolean locked) {
		LOG.debug("=== lock " + locked);
		strategy.lock(locked);
	}
	
	void checkResult() throws FileNotFoundException {
		strategy.checkResult(tempZipDir);
	}
	
	private void rollback() {
		
		if( AppConfig.isDebug() ) {
			LOG.warn("=== rollback  === " + tempZipDir.getAbsolutePath());
		}
		
		FileHelper.deleteRecursively(tempZipDir);
	}
	
	// 성공하면 임시 디렉토리를 대상 디렉토리로 옮긴다.
	private void endTransaction() {
		LOG.debug("=== endTransaction ===");
		
		// A cancel arriving here turns into rollback instead of commit.
		checkCancelled();
		
		File destDir = strategy.getDestinationDir();
		
		// renameTo signals failure by returning false; the RuntimeException makes run report
		// FAILED and roll back.
		boolean success = tempZipDir.renameTo(destDir);
		if( !success ) {
			throw new RuntimeException("commit failed");
		}
		
		onProgress(id, MAX_PROGRESS);
		strategy.updateDb();
	}
	
	private void unzip() throws IOException {
		checkCancelled();
		HandyProfiler profiler = new HandyProfiler(LOG);
		File tempZipFile = this.tempZipFile;
		// Counts every entry, directories included; the floor of 1 keeps an empty archive from
		// dividing by zero below.
		int zipEntrySize = Math.max(getZipEntrySize(tempZipFile), 1);
		// Example: 50 entries gives progressFreq 5, so progress advances roughly every 5 file
		// entries.
		long progressFreq = Math.max(zipEntrySize / MAX_PROGRESS_IN_ZIP, 1);
		int curProgress = 0;

		FileInputStream fin = new FileInputStream(tempZipFile);
		ZipInputStream zin = new ZipInputStream(fin);
		try {
			ZipEntry ze = null;
			int unzipSize = 0;
			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					// 디렉토리 엔트리는 건너뛴다
					continue;
				}
				FileOutputStream fout = null;
				try {
					File outFile = new File(tempZipDir, ze.getName());
					// Rejects any entry whose canonical path falls outside tempZipDir, such as a
					// name containing "../".
					if (!outFile.getCanonicalPath().startsWith(tempZipDir.getCanonicalPath() + File.separator)) {
						throw new IOException("invalid zip entry : " + ze.getName());
					}
					outFile.getParentFile().mkdirs();
					fout = new FileOutputStream(outFile);

					byte[] b = new byte[BUF_SIZE];
					int len = 0;
					while ((len = zin.read(b, 0, b.length)) != -1) {
						// Cancellation is checked per buffer, so a large entry can be interrupted
						// mid-copy.
						checkCancelled();
						fout.write(b, 0, len);
					}
				} finally {
					if( fout != null ){
						try {
							fout.close();
						} catch (Exception e) {
							LOG.warn(e);
						}
					}
					zin.closeEntry();
				}
				
				// unzipSize counts file entries finished before this one; with 50 entries, the
				// seventh file sees 6 > 5, giving 6*10/50 = 1 and reporting 91.
				if (unzipSize > progressFreq * (curProgress + 1)) {
					curProgress = unzipSize * MAX_PROGRESS_IN_ZIP / zipEntrySize;
					curProgress = Math.min(curProgress,  MAX_PROGRESS_IN_ZIP);
					onProgress(id, START_PROGRESS_IN_ZIP + curProgress);
				}
				unzipSize++;
			}
		} finally {

			try {
				zin.close();
			} catch (Exception e) {
				LOG.warn(e);
			}
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("ZipDownloader.unzip");
			}
			// The archive is deleted whatever happened, so only extracted files remain for
			// checkResult and the commit.
			tempZipFile.delete();
		}
	}
	
    private int getZipEntrySize(File tempZipFile) throws IOException {
        // This pass reads the whole archive once before extraction, only to size the progress
        // steps.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(tempZipFile)));     
        int nzipEnt = 0;
        try {
        	while (zin.getNextEntry() != null) nzipEnt++;
        } finally {
        	zin.close();
        }
        return nzipEnt;
    }
	
	/**
	 * A failure to create the marker file becomes a RuntimeException, so run reports FAILED.
	 */
	static void checkDir(File tempDir) {
		tempDir.mkdirs();
		try {
			new File(tempDir, NO_MEDIA).createNewFile();
		}
		catch (IOException e) {
			LOG.warn(e);
			throw new RuntimeException(e);
		}
	}
	
	private void download() throws Exception {

		checkCancelled();
		
		String url  = strategy.getZipUrl();
		if( AppConfig.isDebug() ) {
			LOG.debug("ZipDownloader.download " + url);
		}		
		
		HttpGet getRequest = new HttpGet(url);
		getRequest.addHeader("Accept-Encoding", "");
		
		// Each call, retries included, gets its own client, which its finally block closes.
		AndroidHttpClient client = AndroidHttpClient.newInstance(HandyHttpClientImpl.userAgent);
		HandyProfiler profiler = new HandyProfiler(LOG);
		try {
			final HttpResponse response = client.execute(getRequest);
			checkCancelled();
			
	        final int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode != HttpStatus.SC_OK) {
	            throw new InvalidStatusCodeException("failed to download", statusCode);	
	        }
	        final HttpEntity entity = response.getEntity();
	        downloadToFile(tempZipFile, entity);
		}
		catch (Exception e) {
			LOG.warn(e);

			// The request is aborted before retrying or rethrowing, releasing the connection.
			getRequest.abort();
			
			// Cancellation outranks the error: CancelledException replaces e and run reports
			// CANCELLED.
			checkCancelled();
			
			if (e instanceof IOException && ableToRetry) {
				ableToRetry = false;
				LOG.warn("=== retry automatically ===");
				// Waits 10 s in cancellable slices before the single recursive retry.
				doCancelableSleep(RETRY_CHECK_INTERVAL);
				download();
			}
			else {
				throw e;
			}
		}
		finally {
			client.close();
			if( AppConfig.isDebug() ) {
				profiler.tockWithDebug("ZipDownloader.download");
			}
		}
	}
	
	/**
	 * Sleeps in 100 ms slices and checks for cancellation before each one, so the wait ends after
	 * at least interval ms or on cancel.
	 */
	void doCancelableSleep(long interval) {
		long startTime = System.currentTimeMillis();
		while( true ) {
			checkCancelled();
			SystemClock.sleep(PEEK_INTERVAL);
			long elasped = System.currentTimeMillis() - startTime;
			if( elasped > interval ) {
				break;
			}
		}
	}
	
    private void downloadToFile(File tempZipFile, HttpEntity entity) throws IOException {
        final long contentLength = entity.getContentLength();
        LOG.debug("contentLength : " + contentLength);
        // Example: 900000 bytes gives progressFreq 10000, and 450000 bytes read reports
        // 450000*90/900000 = 45. An unknown length of -1 gives a frequency of 1 and negative
        // values, which onProgress holds at lastProgress.
        final long progressFreq = Math.max(contentLength / MAX_PROGRESS_IN_DOWNLOAD, 1);
        long downloadedSize = 0;
        int curProgress = 0;
        
        InputStream in = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            in = entity.getContent();
            bis = new BufferedInputStream(new CancelableFlushedInputStream(in, this));

            fos = new FileOutputStream(tempZipFile);
            byte[] b = new byte[BUF_SIZE];
            int count = -1;

            while ((count = bis.read(b, 0, b.length)) != -1) {
                downloadedSize += count;
                fos.write(b, 0, count);
                if (downloadedSize > progressFreq * (curProgress + 1)) {
                    curProgress = (int)(downloadedSize * MAX_PROGRESS_IN_DOWNLOAD / contentLength);
                    curProgress = Math.min(curProgress,  MAX_PROGRESS_IN_DOWNLOAD);
                    onProgress(id, curProgress);
                }
            }

            // A cancel that ended the stream early is turned into CancelledException here rather
            // than passed on as a finished download.
            checkCancelled();
        }
        finally {
        	cleanUp(entity, in, bis, fos);
        }
    }
    
    /**
     * Close failures on fos and bis are only logged; exceptions from in.close or consumeContent
     * propagate out of downloadToFile's finally.
     */
    private void cleanUp(HttpEntity entity, InputStream in, BufferedInputStream bis, FileOutputStream fos) throws IOException {
        if (fos != null) {
            try {
                fos.close();
            }
            catch (IOException e) {
                LOG.warn(e);
            }
        }
        if (bis != null) {
            try {
                bis.close();
            }
            catch (IOException e) {
                LOG.warn(e);
            }
        }
        if (in != null) {
            in.close();
        }
        entity.consumeContent();
	}

	/**
	 * Reports CANCELLED at once instead of waiting for run; run later reaches the same guarded
	 * calls, which then do nothing.
	 */
	public void cancel() {
		canceled = true;
		LOG.debug("ZipDownloader.cancel");
		onResult(id, ResultType.CANCELLED, null);	
		onFinished(ResultType.CANCELLED);
	}

	void checkCancelled() {
		if( cancelled() ) {
			throw new CancelledException();
		}
	}

	public boolean cancelled() {
		return canceled;
	}

	public void onProgress(long id, int progress) {
		if( resultReported.get() ) {
			return;
		}
		// Clamped to [lastProgress, 100]; with lastProgress 40, a computed 30 is reported as 40.
		progress = Math.max(Math.min(MAX_PROGRESS, progress), lastProgress);
		LOG.debug(String.format("ZipDownloader.onProgress (%d, %d)", id, progress));
		
		// Progress is ignored once a result has been reported, so listeners see no updates after
		// CANCELLED or a final state.
		for( DownloadListener listener: serviceAware.getListeners() ) {
			listener.onProgress(id, progress);
		}
		lastProgress = progress;
	}

	private void onFinished(ResultType resultType) {
		
		if( finished.getAndSet(true) ) {
			LOG.debug("=== already onFinished ===");
			return;
		}
		
		if( AppConfig.isDebug() ) {
			LOG.debug(String.format("ZipDownloader.onFinished (%s)", resultType));
		}
		
		// A failed run keeps its progress on the downloadable so a later attempt starts its lower
		// bound there; success or cancel resets it to 0.
		if( ResultType.FAILED.equals(resultType) ) {
			zipDownloadable.setLastPorgress(lastProgress);;
		}
		else {
			zipDownloadable.setLastPorgress(0);
		}
		((ServiceAware) serviceAware).onFinished(zipDownloadable, resultType);
	}

	public void onResult(long id, ResultType resultType, Exception ex) {

		// The exception is logged even when the result was already reported.
		if( ex != null ) {
			LOG.error(ex);
		}
		
		if( resultReported.getAndSet(true) ) {
			LOG.debug("=== result already reported ===");
			return;
		}
		
		if( AppConfig.isDebug() ) {
			LOG.debug(String.format("ZipDownloader.onResult (%d, %s, %s)", id, resultType, ex));
		}
		
		for( DownloadListener listener: serviceAware.getListeners() ) {
			listener.onResult(id, resultType, ex);
		}
	}
	
}
