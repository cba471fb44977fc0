/*
 * Holds a section id and a folded flag, which stays false when the no-argument constructor is
 * used.
 */
package jp.quatenex.pick.android.camera.resource.model;

public class GenericSectionMeta {

	public long sectionId;

	public boolean folded = false;

	public GenericSectionMeta() {

	}

	public GenericSectionMeta(long sectionId, boolean folded) {
		this.sectionId = sectionId;
		this.folded = folded;
	}
}
