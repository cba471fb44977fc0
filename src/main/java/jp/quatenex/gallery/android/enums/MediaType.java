/*
 * Media kinds with one-letter codes; the adapter hides its video mark only for IMAGE. fromValue
 * matches codes exactly and returns UNDEFINE for unknown or null text.
 */
package jp.quatenex.gallery.android.enums;

public enum MediaType {
    IMAGE("I"),
    VIDEO("V"),
    CAMERA("C"),
    UNDEFINE("U");

    private final String type;

    private MediaType(String s) {
        type = s;
    }

    public String getValue() {
        return type;
    }

    public static MediaType fromValue(String text) {
        for (MediaType type : MediaType.values()) {
            if (type.getValue().equals(text)) {
                return type;
            }
        }
        return UNDEFINE;
   }
}
