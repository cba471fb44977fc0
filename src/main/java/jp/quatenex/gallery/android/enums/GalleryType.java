/*
 * Gallery kinds keyed by short codes. fromValue scans for an exact, case-sensitive match and falls
 * back to CAFE, so an unknown or null code reads the same as a real CAFE code.
 */
package jp.quatenex.gallery.android.enums;

public enum GalleryType {
    CAFE("C"),
    LINECAMERA("LC"),
    LINECAMERAALBUM("LCA"),
    EMPTY_GALLERY("EG");

    private final String type;

    private GalleryType(String s) {
        type = s;
    }

    public String getValue() {
        return type;
    }

    public static GalleryType fromValue(String text) {
        for (GalleryType type : GalleryType.values()) {
            if (type.getValue().equals(text)) {
                return type;
            }
        }

        return CAFE;
   }
}
