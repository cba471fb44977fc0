/*
 * Holds a stamp section id with a date, and builds SectionMeta for that id on first request.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import java.util.Date;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.attribute.AbleToClone;

public class NewmarkSectionSummary implements AbleToClone {

	private SectionMeta sectionMeta;

	public long id;

	public Date newMarkDate;

	public SectionMeta getSectionMeta() {
		// Built lazily from id, so id must be set before the first call or the meta keeps the
		// wrong section.
		if (sectionMeta == null) {
			sectionMeta = new SectionMeta(id, ResourceType.STAMP);
		}
		return sectionMeta;
	}

	public void setSectionMeta(SectionMeta sectionMeta) {
		// Null is ignored, so once created the meta is never cleared.
		if (sectionMeta != null) {
			this.sectionMeta = sectionMeta;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the same SectionMeta and Date objects.
		return super.clone();
	}

}
