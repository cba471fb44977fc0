/*
 * Two distinct int codes, TOAST and DIALOG, which ErrorCode stores as each entry's alertType.
 */
package jp.quatenex.pick.android.constant;

public class ErrorShowType {
    public static final int TOAST = 1;
    public static final int DIALOG = 2;
}
