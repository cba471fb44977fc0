/*
 * Seven plain constants with no code strings or JSON adapter.
 */
package jp.quatenex.pick.android.model.type;

public enum ItemType {
    GENERAL,
    FOLDED,
    FOLDED_LOADING,
    FOLDED_PADDING,
    EMPTY_HEAD,
    EMPTY,
    DELETED,
    ;
}
