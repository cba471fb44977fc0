/*
 * Combines serializability with self-queued downloads and exposes both the full and the thumbnail
 * image URLs.
 */
package jp.quatenex.pick.android.camera.resource.model.attribute;

import java.io.Serializable;

public interface DownloadableItem extends Serializable, BackgroundDownloadable {

	public String getImageUrl();

	public String getThumbImageUrl();
	
}
