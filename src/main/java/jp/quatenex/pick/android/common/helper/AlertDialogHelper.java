/*
 * Shows and dismisses alert dialogs for any Context. When the context is an Activity, dialogs come
 * from CustomAlertDialog. Otherwise a framework AlertDialog is built and passed to
 * showDialogSafely, which makes the window background transparent and logs, rather than throws, a
 * failed show. dismissDialogSafely applies the same guards to dismissal. Every show method returns
 * the Dialog so the caller can dismiss it later.
 */
package jp.quatenex.pick.android.common.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;

public class AlertDialogHelper {
    /**
     * Receives the exceptions that the safe show and dismiss methods catch and swallow.
     */
    static final LogObject LOG = new LogObject("njapp");

    /**
     * Takes the message from a string resource and shows one confirm button with no click listener
     * attached.
     */
    public static Dialog showAlertDialogWithConfirmBtn(Context context, int msgResId) {
        return showAlertDialogWithOneBtn(context, msgResId, R.string.button_confirm, null);
    }

    public static Dialog showAlertDialogWithConfirmBtn(Context context, String msg) {
        Dialog dialog;
        // Activity contexts are shown through the custom builder's own show(), so this branch does
        // not go through showDialogSafely or its background change.
        if (context instanceof Activity) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder((Activity)context);
            builder.setMessage(msg).setPositiveButton(R.string.button_confirm, null);
            dialog = builder.show();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(msg)
                .setPositiveButton(R.string.button_confirm, null)
                .create();
            showDialogSafely(alertDialog);
            dialog = alertDialog;
        }
        return dialog;
    }

    /**
     * onClickListener may be null, as the confirm-only overload passes it.
     */
    private static Dialog showAlertDialogWithOneBtn(Context context, int msgID, int btnMsgID, DialogInterface.OnClickListener onClickListener) {
        Dialog dialog;
        if (context instanceof Activity) {
            dialog = CustomAlertDialog.show((Activity)context, msgID, btnMsgID, onClickListener, null);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(msgID)
                .setPositiveButton(btnMsgID, onClickListener)
                .create();
            showDialogSafely(alertDialog);
            dialog = alertDialog;
        }
        return dialog;
    }

    /**
     * Both buttons report to the same onClickListener. In the framework branch, the listener tells
     * them apart by its which argument: BUTTON_POSITIVE for rightBtnMsg and BUTTON_NEGATIVE for
     * leftBtnMsg.
     */
    public static Dialog showAlertDialog(Context context, String msg, int leftBtnMsg, int rightBtnMsg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnDismissListener onDismissListener) {
        Dialog dialog;
        if (context instanceof Activity) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder((Activity)context);
            builder.setMessage(msg).setPositiveButton(rightBtnMsg, onClickListener).setNegativeButton(leftBtnMsg, onClickListener).setOnDismissListener(onDismissListener);
            dialog = builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg);
            builder.setPositiveButton(rightBtnMsg, onClickListener);
            builder.setNegativeButton(leftBtnMsg, onClickListener);

            AlertDialog alertDialog = builder.create();
            dialog = alertDialog;
            // The dismiss listener is attached before the dialog is shown, so it also fires when
            // the dialog is closed by any route other than the buttons.
            alertDialog.setOnDismissListener(onDismissListener);
            showDialogSafely(dialog);
        }
        return dialog;
    }

    /**
     * With no activity given, only the null-dialog check guards the show.
     */
    public static void showDialogSafely(Dialog dialog) {
        showDialogSafely(dialog, null);
    }

    public static void showDialogSafely(Dialog dialog, Activity activity) {
        if (dialog == null) {
            return;
        }

        // For a finishing activity the call returns without showing, and the dialog stays unshown.
        if (activity != null && activity.isFinishing()) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // ColorDrawable(0) is fully transparent, so only the dialog's own content draws
            // anything behind the message.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        try {
            dialog.show();
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    public static void dismissDialogSafely(DialogInterface dialog) {
        dismissDialogSafely(dialog, null);
    }

    /**
     * Uses the same null and finishing guards as showDialogSafely. It takes a DialogInterface, so
     * it accepts any dismissable object, not only a Dialog.
     */
    public static void dismissDialogSafely(DialogInterface dialog, Activity activity) {
        if (dialog == null) {
            return;
        }

        if (activity != null && activity.isFinishing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

}
