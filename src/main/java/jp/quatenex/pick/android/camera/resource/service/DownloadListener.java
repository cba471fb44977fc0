/*
 * Callbacks for a section download's outcome and for the kilobytes received so far.
 */
package jp.quatenex.pick.android.camera.resource.service;

public interface DownloadListener {
	void onResult(long sectionId, ResultType result, Exception e);

	void onProgress(long sectionId, int downloadedKBytes);
}
