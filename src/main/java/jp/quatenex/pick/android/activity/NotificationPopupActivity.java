/*
 * Pops a yes/no dialog over the lock screen for a notification, and on yes forwards the user to an
 * intent supplied by the caller. startActivity packs a title, a message and a target intent as
 * extras. onCreate wakes the screen, sets window flags to show over the keyguard, builds the
 * dialog once around a TextView made in code, and fills it through updateAlertDialog. Because the
 * activity is started single-top, a new notification for a running popup arrives through
 * onNewIntent and only updates the title, message and target of the same dialog. Both buttons
 * dismiss the dialog and finish the activity.
 */
package jp.quatenex.pick.android.activity;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.helper.DialogHelper;

public class NotificationPopupActivity extends FragmentActivity {
    private static final String TAG = "NotificationPopup";
    private static final LogObject LOG = new LogObject(TAG);

    /**
     * Created once in onCreate; updateAlertDialog returns early while it or textView is still
     * null.
     */
    private AlertDialogFragment dialog;

    private TextView textView;

    /**
     * Target intent from the latest extras; it is opened through a PendingIntent when the user
     * taps yes.
     */
    private Intent intentExtra;
    private String titleExtra;

    private String messageExtra;

    public static final String PARAM_INTENT = "intent";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_MESSAGE = "message";

    public static void startActivity(Context context, String title, String message, Intent intent) {
        Intent dialogIntent = new Intent(context, NotificationPopupActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP routes
        // a repeat launch to onNewIntent of the top instance. EXCLUDE_FROM_RECENTS keeps the popup
        // out of the recent apps list.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        dialogIntent.putExtra(PARAM_TITLE, title);
        dialogIntent.putExtra(PARAM_MESSAGE, message);
        dialogIntent.putExtra(PARAM_INTENT, intent);
        context.startActivity(dialogIntent);
    }

    private final OnClickListener openListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogHelper.dismissSafe(dialog);
            finish();
            try {
                intentExtra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent while
                // replacing its extras with those of intentExtra.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentExtra, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent.send();
            }
            catch (CanceledException e) {
                //ignore occurrence of exception
            }
        }
    };

    private final OnClickListener closeListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogHelper.dismissSafe(dialog);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The screen wake-up is requested before the base activity is created.
        wakeUp();

        super.onCreate(savedInstanceState);
        try {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } catch (Exception e) {
            // The fallback applies the same flags without FLAG_ALLOW_LOCK_WHILE_SCREEN_ON if
            // adding the full set throws.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.notification_popup);

        // The message view is built in code and handed to the dialog with setView, so
        // updateAlertDialog can change its text later.
        textView = new TextView(this);
        textView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.NO_GRAVITY));
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setTextAppearance(NotificationPopupActivity.this, android.R.style.TextAppearance_DialogWindowTitle);

        int minHeight = getResources().getDimensionPixelSize(R.dimen.tabs_height);
        textView.setMinHeight(minHeight);

        int padding = getResources().getDimensionPixelSize(R.dimen.default_list_content_large_margin);
        textView.setPadding(padding, padding, padding, padding);

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this, false);

        builder.setPositiveButton(R.string.yes, openListener)
                .setNegativeButton(R.string.no, closeListener)
                .setView(textView)
                .setIcon(R.drawable.icon);
        dialog = builder.create();

        updateAlertDialog(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        wakeUp();

        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first started the activity.
        setIntent(intent);
        updateAlertDialog(intent);
    }

    @Override
    protected void onDestroy() {
        // Only a visible dialog is dismissed; the reference is dropped afterwards.
        if (dialog != null && dialog.isVisible()) {
            dialog.dismissAllowingStateLossRe();
            dialog = null;
        }

        super.onDestroy();
    }

    private void wakeUp() {
        PowerManager pm  = (PowerManager)getSystemService(POWER_SERVICE);
        // A new lock is made on every call. ACQUIRE_CAUSES_WAKEUP turns the screen on when the
        // lock is acquired, and ON_AFTER_RELEASE keeps it lit a little longer after release.
        WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, TAG);
        if (!wakeLock.isHeld()) {
            // A fresh lock is not yet held, so this acquires it with a 1000 ms timeout, after
            // which it releases by itself.
            wakeLock.acquire(1000);
            LOG.debug("wakeLock.acquire(1000) - weak lock");
        }
    }

    private void updateAlertDialog(Intent intent) {
        if (dialog == null || textView == null) {
            return;
        }

        // Missing title or message extras become empty strings, so the dialog never receives null
        // text.
        titleExtra = intent.getStringExtra(PARAM_TITLE);
        if (titleExtra == null) {
            titleExtra = "";
        }

        messageExtra = intent.getStringExtra(PARAM_MESSAGE);
        if (messageExtra == null) {
            messageExtra = "";
        }

        // May be null if the caller passed no intent.
        intentExtra = intent.getParcelableExtra(PARAM_INTENT);

        dialog.setTitle(titleExtra);
        textView.setText(messageExtra);

        // A hidden dialog is shown; a visible one keeps showing with the new text.
        if (!dialog.isVisible()) {
            dialog.show(NotificationPopupActivity.this);
        } else {
            // dialog already showing: redraw the updated text
            textView.invalidate();
        }
    }

}
