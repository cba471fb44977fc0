package jp.quatenex.pick.android.camera.resource.model;

/**
 * Exposes an id and a last progress value that callers can read and update.
 */
public interface ZipDownloadable {
	public long getId();
	public int getLastProgress();
	public void setLastPorgress(int progress);
}
