/*
 * Gallery modes, each with a short code. fromValue scans the constants for an exact,
 * case-sensitive code match and returns UNDEFINED when none matches, including for null.
 */
package jp.quatenex.gallery.android.enums;

public enum GalleryMode {
    IMAGE("I"),
    VIDEO("V"),
    UNDEFINED("");

    private final String type;

    private GalleryMode(String s) {
        type = s;
    }

    public String getValue() {
        return type;
    }

    public static GalleryMode fromValue(String text) {
        for (GalleryMode mode : GalleryMode.values()) {
            if (mode.getValue().equals(text)) {
                return mode;
            }
        }
        return UNDEFINED;
   }
}
