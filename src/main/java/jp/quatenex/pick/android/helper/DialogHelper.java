/*
 * Shows the app's fixed set of alert dialogs by integer id, and dismisses dialogs without letting
 * exceptions escape. showDialog(Activity, id) acts only for BaseFragmentActivity or BaseActivity
 * instances and shows nothing for other activities. The FragmentActivity overload builds an
 * AlertDialogFragment for each known id. Its buttons call back into the activity's doLogin or
 * doLogout. dismissSafe posts the dismissal through a static Handler created by init, and
 * dismisses at once when init has not run.
 */
package jp.quatenex.pick.android.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.BaseActivity;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;

public class DialogHelper
{
    /**
     * Stays null until init runs. The no-argument Handler binds to the looper of the thread that
     * calls init, so posted dismissals run on that thread.
     */
    private static Handler handler = null;

    public static void init()
    {
        handler = new Handler();
    }

    public static void dismissSafe(final DialogInterface dlg)
    {
        if (dlg == null)
            return;

        // With a handler, the dismissal is queued and happens after dismissSafe returns. Without
        // one it runs synchronously on the caller's thread. In both paths any exception from
        // dismiss is printed and swallowed.
        if (handler != null)
            handler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        dlg.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        else
            try
            {
                dlg.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
    }


    /**
     * Activities of any other type get no dialog and no error.
     */
    public static void showDialog(Activity activity, int id)
    {
        if (activity instanceof BaseFragmentActivity)
            showDialog((BaseFragmentActivity) activity, id);
        else if (activity instanceof BaseActivity)
            showDialog((BaseActivity) activity, id);
    }

    /**
     * Ids understood by showDialog. Any other value reaches the default branch, which shows
     * nothing.
     */
    public static final int DIALOG_CONFIRM_TO_LOGOUT = 1;
    public static final int DIALOG_CONFIRM_TO_LOG_IN = 2;
    public static final int DIALOG_ALERT_BLIND_POST_REPORT_MAX_NESS = 3;
    public static final int DIALOG_ALERT_DELETED_POST_REPORT = 4;
    public static final int DIALOG_BEEN_END_GUEST_BOOK_POST = 5;

    public static void showDialog(final FragmentActivity activity, int id)
    {
        // A null activity is ignored because every branch needs it to build the dialog.
        if (activity == null)
            return;

        switch (id)
        {
        case DIALOG_CONFIRM_TO_LOGOUT:
            AlertDialogFragment.Builder logOutConfirmDialogBuilder = new AlertDialogFragment.Builder(activity);
            // The negative button has no listener, so it only closes the dialog. Only the positive
            // button triggers doLogout, and only on the two base activity types.
            logOutConfirmDialogBuilder
                .setMessage(jp.quatenex.pick.R.string.logoutGuideMessage)
                .setNegativeButton(jp.quatenex.pick.R.string.loginAlertCancel, null)
                .setPositiveButton(jp.quatenex.pick.R.string.loginAlertOK, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (activity instanceof BaseFragmentActivity)
                            ((BaseFragmentActivity) activity).doLogout();
                        else if (activity instanceof BaseActivity)
                            ((BaseActivity) activity).doLogout();
                    }
                });
            logOutConfirmDialogBuilder.show();
            break;
        case DIALOG_CONFIRM_TO_LOG_IN:
            // Unlike the other cases, the message is resolved to a String through the activity's
            // resources rather than passed as a resource id.
            AlertDialogFragment.Builder dialogBuilder = new AlertDialogFragment.Builder(activity, false);
            dialogBuilder
                .setTitle(jp.quatenex.pick.R.string.login_menu)
                .setMessage(activity.getResources().getString((jp.quatenex.pick.R.string.alert_dialog_login_required)))
                .setPositiveButton(jp.quatenex.pick.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // OK starts the activity's login flow, and Cancel just cancels the dialog,
                        // so closing it never logs the user in.
                        if (activity instanceof BaseFragmentActivity)
                            ((BaseFragmentActivity) activity).doLogin();
                        else if (activity instanceof BaseActivity)
                            ((BaseActivity) activity).doLogin();
                    }
                })
                .setNegativeButton(jp.quatenex.pick.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            dialogBuilder.show();
            break;
        // Ids 3 and 4 share one dialog and differ only in message: 3 shows blind_penalty and 4
        // shows post_not_exist. Both use the login_menu title and a single OK button that only
        // cancels.
        case DIALOG_ALERT_BLIND_POST_REPORT_MAX_NESS:
        case DIALOG_ALERT_DELETED_POST_REPORT:
            DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    // just dismiss the dialog
                    dialog.cancel();
                }
            };

            int messageResId;
            if (id == DIALOG_ALERT_BLIND_POST_REPORT_MAX_NESS) {
                messageResId = R.string.blind_penalty;
            } else {
                messageResId = R.string.post_not_exist;
            }

            AlertDialogFragment.Builder blindDialogbuilder = new AlertDialogFragment.Builder(activity);
            blindDialogbuilder
                .setTitle(R.string.login_menu)
                .setMessage(messageResId)
                .setPositiveButton(R.string.ok, positiveButtonClickListener);
            blindDialogbuilder.show();
            break;
        // This dialog has no title and a single OK button that only cancels it.
        case DIALOG_BEEN_END_GUEST_BOOK_POST:
            DialogInterface.OnClickListener positiveButtonClickListener2 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // just dismiss the dialog
                    dialog.cancel();
                }
            };

            AlertDialogFragment.Builder endGuestBookPostAlertDialogBuilder = new AlertDialogFragment.Builder(activity);
            endGuestBookPostAlertDialogBuilder
                .setMessage(R.string.post_end_not_authorized_post)
                .setPositiveButton(R.string.ok, positiveButtonClickListener2);
            endGuestBookPostAlertDialogBuilder.show();
            break;
        default:
            break;
        }
    }
}
