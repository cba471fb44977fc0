/*
 * Callbacks a downloader uses to report completion and reach listeners.
 */
package jp.quatenex.pick.android.camera.resource.service;

import java.util.List;

public interface ServiceAware<T> {
	void onFinished(T sectionDetail, ResultType result);
	List<DownloadListener> getListeners();
}
