/*
 * Maps each of the two history section kinds to its fixed section id from GenericSectionDBUtil:
 * 200 for stamp history and 201 for stamp photo history.
 */
package jp.quatenex.pick.android.camera.common.db;

public enum GenericSectionType {

    STAMP_HISTORY(GenericSectionDBUtil.SS_ID_0_HISTORY),
    STAMP_PHOTO_HISTORY(GenericSectionDBUtil.SS_ID_1_PHOTO_HISTORY);

    private final long sectionId;

    public long getSectionId() {
        return sectionId;
    }

    private GenericSectionType(long sectionId) {
        this.sectionId = sectionId;
    }
}
