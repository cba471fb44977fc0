/*
 * Two sets of plain constants, six in the outer enum and five in the nested New enum, with no
 * codes or adapters.
 */
package jp.quatenex.pick.android.model.type;

public enum LoadingType {

    ENTIRE_LOADING,
    REPLACE_LOADING,
    REFRESH_LOADING,
    AUTO_LOADING,
    MORE_LOADING,
    FOLDED_LOADING,
    ;

    public static enum New {
        HEADER_LOADING,
        FOOTER_LOADING,
        HEADER_REV_NEW_LOADING,
        HEADER_REV_MORE_LOADING,
        HEADER_REV_ENTIRE_RE_LOADING,
        ;
    }
}
