/*
 * Names the kinds of item that carry a new mark, each keyed by a string equal to its constant
 * name.
 */
package jp.quatenex.pick.android.camera.common.model;

public enum NewMarkType {
    
    STAMP("STAMP"),
    BRUSH("BRUSH"),
    FILTER("FILTER"),
    LIVE_FILTER("LIVE_FILTER"),
    FRAME("FRAME"),
    TEXT("TEXT");

    public final String value;

    NewMarkType(String value) {
        this.value = value;
    }

    public static NewMarkType getNewMarkTypeFromValue(String value) {
        for (NewMarkType newMarkType : NewMarkType.values()) {
            // A null value matches nothing here and also falls back to STAMP.
            if (newMarkType.value.equals(value)) {
                return newMarkType;
            }
        }

        // value가 다른경우(규칙이 바꼈거나, 엉뚱한 값이온 경우) 기본값은 스탬프 뉴마크
        return STAMP;
    }
}
