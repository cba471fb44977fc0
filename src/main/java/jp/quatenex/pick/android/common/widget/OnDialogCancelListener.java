/*
 * Callback for a dialog's cancellation; it carries no result data.
 */
package jp.quatenex.pick.android.common.widget;

public interface OnDialogCancelListener {
    public void onDialogCanceled();
}
