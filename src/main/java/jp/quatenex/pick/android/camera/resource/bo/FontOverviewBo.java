/*
 * Font overview loading with a dirty flag, plus tracking of which fonts are being downloaded.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import jp.quatenex.pick.android.camera.resource.model.FontOverviewContainer;

public interface FontOverviewBo extends OverviewBo<FontOverviewContainer>, AbleToSetDirty {
	void updateDownloadingStatus(long id, boolean downloading);
}
