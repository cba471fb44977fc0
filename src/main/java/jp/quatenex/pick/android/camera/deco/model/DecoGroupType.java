/*
 * Splits deco types into original editing tools and beauty tools.
 */
package jp.quatenex.pick.android.camera.deco.model;

public enum DecoGroupType {
    ORIGINAL, BEAUTY;
}
