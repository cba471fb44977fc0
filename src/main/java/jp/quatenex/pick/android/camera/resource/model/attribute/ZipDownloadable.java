/*
 * Exposes an id and a stored last progress value for tracking a download.
 */
package jp.quatenex.pick.android.camera.resource.model.attribute;

public interface ZipDownloadable {

	public long getId();

	public int getLastProgress();

	public void setLastPorgress(int lastProgress);

}
