/*
 * Gives each resource kind the classes of its section detail model, its section detail business
 * object and its download service. The generic helper makes an instance of any class through its
 * no-argument constructor and rethrows any failure, such as a missing or inaccessible constructor,
 * as an AssertException.
 */
package jp.quatenex.pick.android.camera.common.model;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.camera.resource.bo.SectionDetailBo;
import jp.quatenex.pick.android.camera.resource.bo.StampSectionDetailBoImpl;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionDetail;
import jp.quatenex.pick.android.camera.resource.service.DownloadService;
import jp.quatenex.pick.android.camera.resource.service.StampSectionDownloadService;

public enum ResourceTypeClass {

	STAMP_CLASS(StampSectionDetail.class, StampSectionDetailBoImpl.class, StampSectionDownloadService.class),
	
	;

	public final Class<? extends AbstractSectionDetail> sectionDetail;
	public final Class<? extends SectionDetailBo<? extends AbstractSectionDetail>> sectionDetailBo;
	public final Class<? extends DownloadService> downloadService;
	
	ResourceTypeClass(Class<? extends AbstractSectionDetail> sectionDetail, 
			Class<? extends SectionDetailBo<? extends AbstractSectionDetail>> sectionDetailBo, Class<? extends DownloadService> downloadService) {
		this.sectionDetail = sectionDetail;
		this.sectionDetailBo = sectionDetailBo;
		this.downloadService = downloadService;
	}
	
	public static <T> T newInstance(Class<T> clazz) {
		try {
			// Class.newInstance needs an accessible no-argument constructor and passes on anything
			// that constructor throws, which the catch wraps.
			return clazz.newInstance();
		} catch (Exception e) {
			throw new AssertException(e);
		}
	}
	
}
