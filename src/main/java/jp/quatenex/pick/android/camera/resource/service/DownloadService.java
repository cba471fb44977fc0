package jp.quatenex.pick.android.camera.resource.service;

/**
 * Sections are identified by id for cancelling and for status queries.
 */
public interface DownloadService<T> {
	void cancel(long sectionId);

	/**
	 * This method must be Asynchronous method
	 * 
	 * @param sectionDetail
	 */
	void download(T sectionDetail);

	void registerListener(DownloadListener listener);

	void unregisterListener(DownloadListener listener);

	boolean isDownloading(long sectionId);
}
