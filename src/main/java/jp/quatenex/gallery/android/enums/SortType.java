/*
 * Sort orders keyed by int codes, looked up through a map that the static block fills once from
 * values().
 */
package jp.quatenex.gallery.android.enums;

import java.util.HashMap;
import java.util.Map;

public enum SortType {
    NONE(0),
    TAKEN(1),
    ADDED(2),
    ;

    private final int value;

    private SortType(int value) {
        this.value = value;
    }

    static final private Map<Integer, SortType> intToEnum
            = new HashMap<Integer, SortType>();
    static {
         for (SortType type : SortType.values()) {
             intToEnum.put(type.value, type);
         }
    }

    /**
     * HashMap.get finds no key for an unlisted int, so fromInt(3) returns null rather than NONE.
     */
    public static SortType fromInt(int i){
        return intToEnum.get(i);
    }
}
