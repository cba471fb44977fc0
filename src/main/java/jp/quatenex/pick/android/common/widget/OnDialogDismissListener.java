/*
 * Callback for a dialog's dismissal; it passes an integer result code.
 */
package jp.quatenex.pick.android.common.widget;

public interface OnDialogDismissListener {
    public void onDialogDimissed(int resultCode);
}
