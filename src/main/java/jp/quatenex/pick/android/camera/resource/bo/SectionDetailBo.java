/*
 * Contract to load one section's detail by id, read it, and mark that section's download as
 * cancelled, expired or complete.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;

public interface SectionDetailBo<T extends AbstractSectionDetail> {

	String ERROR_NOT_ACCESSIBLE_SECTION = "NotAccessibleSection";

	void load(long sectionId, boolean expireCheck, OnLoadListener onLoadListener);

	T getSectionDetail();

	void cancelDownload(long sectionId);

	void expireDownload(long sectionId);

	void completeDownload(T sectionDetail);

}
