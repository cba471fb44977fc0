/*
 * Loads one manual section by id and records its download as completed, cancelled or expired.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import jp.quatenex.pick.android.camera.resource.model.ManualSection;

public interface ManualSectionBo {
	void load(final long id, boolean immediately, OnLoadListener listener);
	ManualSection getManualSection();
	void completeDownload(ManualSection manualSection);
	void cancelDownload(long id);
	void expireDownload(long id);

}
