package jp.quatenex.pick.android.camera.resource.model;

import java.util.List;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.model.attribute.AbleToClone;

/**
 * A section of an overview with its local state (SectionMeta) and download type.
 */
public abstract class AbstractSectionSummary extends AbstractMarketAwareSection implements AbleToClone {
	private static final long serialVersionUID = 1L;

	public boolean detailControlEnabled = true;
	/** The server lists the section but the lists do not show it. */
	public boolean hideOnList = false;
	/**
	 * Null until set. Read it through getDownloadType to get AUTO instead.
	 */
	public DownloadType downloadType;
	private SectionMeta sectionMeta;

	public abstract ResourceType getResourceType();

	public abstract List<String> getRepresentativeNames();

	public abstract String getRepresentativeThumbnailUrl();

	public DownloadType getDownloadType() {
		// An unset download type reads as AUTO; the field itself stays null.
		if (downloadType == null) {
			return DownloadType.AUTO;
		}
		return downloadType;
	}

	/** Never null: a section without a stored meta gets a fresh one. */
	public SectionMeta getSectionMeta() {
		if (sectionMeta == null) {
			// Made once for this section's id and type and then kept, so later calls return the
			// same object.
			sectionMeta = new SectionMeta(getSectionId(), getResourceType());
		}
		return sectionMeta;
	}

	/** Null is ignored, so the section meta is never null. */
	public void setSectionMeta(SectionMeta sectionMeta) {
		if (sectionMeta != null) {
			this.sectionMeta = sectionMeta;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A shallow copy: the clone shares sectionMeta, purchase meta and market info with the
		// original.
		return super.clone();
	}
}
