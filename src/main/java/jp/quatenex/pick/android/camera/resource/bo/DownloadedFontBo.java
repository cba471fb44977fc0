/*
 * Marks a downloaded font as cancelled or expired by its id.
 */
package jp.quatenex.pick.android.camera.resource.bo;

public interface DownloadedFontBo {
	void expireDownload(long id);
	void cancelDownload(long id);
}
