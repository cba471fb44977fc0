/*
 * Shows a themed status dialog with an optional message, icon and progress bar, and the nested
 * Builder is the only code shown that calls its private constructor. After a successful show(),
 * the first dismiss() does not close the window. Instead it posts a delayed MSG_DISMISS to the
 * handler, and when that message arrives both flags are cleared and dismiss() runs again to close
 * it. Dismiss and cancel listeners are never called directly but through handler messages, so they
 * run after the triggering call returns. release() drops any queued messages and closes the window
 * without notifying anyone.
 */
package jp.quatenex.pick.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.R;

public class StatusChangeDialog extends Dialog {
    /**
     * Handler message kinds; handleMessage switches on these, so each value must stay distinct.
     */
    private static final int MSG_DISMISS = 3;
    private static final int     MSG_DISMISS_NOTIFY = 1;
    private static final int     MSG_CANCEL_NOTIFY = 2;
    private static final String  MSG_DISMISS_REQUEST_CODE = "dismissRequestCode";
    private static final LogObject LOG = new LogObject("njapp");

    private ProgressBar progressBar;
    private ImageView iconView;
    private TextView messageView;
    /**
     * -1 means no code. Only positive values reach the dismiss listener, and the code goes back to
     * -1 once it is posted.
     */
    private int dismissRequestCode = -1;
    private OnDialogDismissListener dismissListener;
    private OnDialogCancelListener cancelListener;
    /**
     * Set by a successful show(); while true, dismiss() starts the delay timer instead of closing.
     */
    private boolean isWaitingForDismiss;
    /**
     * Stops a second dismiss() from restarting the timer while one is pending.
     */
    private boolean isWaitingForTimerEnd;
    /**
     * Timer delay in milliseconds, copied from the Builder and zeroed by cancel(). With 0 the
     * close still goes through the handler, so it happens on a later loop pass.
     */
    private long delayMillisBeforeDismiss;

    private StatusChangeDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Created with no Looper, so it is bound to the thread that constructs the dialog; the delayed
     * close and both listener callbacks run on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DISMISS_NOTIFY:
                // Checked again here; the listener may have been cleared after this message was
                // queued by notifyDialogDismissListener.
                if (dismissListener != null) {
                    dismissListener.onDialogDimissed(msg.getData().getInt(MSG_DISMISS_REQUEST_CODE));
                }
                break;
            case MSG_CANCEL_NOTIFY:
                if (cancelListener != null) {
                    cancelListener.onDialogCanceled();
                }
                break;
            // Both flags are cleared first so the dismiss() call below takes the immediate branch
            // instead of scheduling another timer.
            case MSG_DISMISS:
                isWaitingForDismiss = false;
                isWaitingForTimerEnd = false;
                StatusChangeDialog.this.dismiss();
                break;
            default :
            }
        }
    };

    @Override
    public void show() {
        try {
            super.show();
            // Set only after super.show() succeeds; if showing throws, the flag stays false and a
            // later dismiss() closes at once.
            isWaitingForDismiss = true;
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    @Override
    public void cancel() {
        // Clearing the delay and flags first matters because Dialog.cancel() ends by calling
        // dismiss(), which must then close immediately rather than start the timer.
        delayMillisBeforeDismiss = 0;
        isWaitingForDismiss = false;
        isWaitingForTimerEnd = false;
        try {
            // Posted, not called, so the cancel listener runs on a later pass of the handler's
            // loop.
            handler.sendEmptyMessage(MSG_CANCEL_NOTIFY);
            super.cancel();
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    /**
     * Example: with delay 1500 and after show(), dismiss(7) stores 7 and starts a 1500 ms timer.
     * When it fires the window closes, and the listener then receives 7.
     */
    public void dismiss(int requestCode) {
        dismissRequestCode = requestCode;
        dismiss();
    }

    @Override
    public void dismiss() {
        try {
            if (!isWaitingForDismiss) {
                notifyDialogDismissListener();
                LOG.debug("dialog dismissed");
                super.dismiss();
            } else if (!isWaitingForTimerEnd) {
                isWaitingForTimerEnd = true;
                startDismissTimer();
            }
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    /**
     * Closes the window with no delay and no listener callbacks, and removes all three message
     * kinds so nothing queued fires afterwards.
     */
    public void release() {
        if (AppConfig.isDebug()) {
            LOG.info("release dialog safely");
        }
        try {
            isWaitingForDismiss = false;
            handler.removeMessages(MSG_CANCEL_NOTIFY);
            handler.removeMessages(MSG_DISMISS_NOTIFY);
            handler.removeMessages(MSG_DISMISS);
            if (super.isShowing()) {
                super.dismiss();
            }
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    private void startDismissTimer() {
        // Removing first keeps at most one delayed close in the queue.
        handler.removeMessages(MSG_DISMISS);
        handler.sendEmptyMessageDelayed(MSG_DISMISS, delayMillisBeforeDismiss);
    }

    private void notifyDialogDismissListener() {
        // Needs both a listener and a positive code; a plain dismiss() leaves the code at -1 and
        // notifies no one.
        if (dismissListener != null && dismissRequestCode > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt(MSG_DISMISS_REQUEST_CODE, dismissRequestCode);
            Message msg = Message.obtain();
            msg.what = MSG_DISMISS_NOTIFY;
            msg.setData(bundle);
            handler.sendMessage(msg);
            dismissRequestCode = -1;
        }
    }

    /**
     * Affects only timers started after this call; a close already queued keeps its delay.
     */
    public void setDelayMillsBeforeDismiss(long delayMillisBeforeDismiss) {
        this.delayMillisBeforeDismiss = delayMillisBeforeDismiss;
    }


    public void setMessage(String message) {
        if (StringUtils.isNotBlank(message)) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Non-positive ids hide the view instead of looking up a string.
     */
    public void setMessage(int resId) {
        if (resId > 0) {
            setMessage(this.getContext().getString(resId));
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    public void setIcon(int resId) {
        if (resId > 0) {
            iconView.setImageResource(resId);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    public void setProgress(boolean isNeed) {
        progressBar.setVisibility(isNeed ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces any earlier listener. A queued notify message reads this field when handled, so
     * setting null suppresses it.
     */
    public void setOnDismissListener(OnDialogDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setOnCancelListener(OnDialogCancelListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Collects settings and copies them into the dialog's private fields in create(). The dialog's
     * own setters depend on the views wired here.
     */
    public static class Builder {
        private Context context;
        private String message;
        private int iconResId;
        private long delayMillisBeforeDismiss;
        private boolean isNeedProgressBar;

        public Builder(Context context) {
            this.context = context;
            this.delayMillisBeforeDismiss = 0;
            this.message = "";
            // -1, or any value <= 0, leaves the icon hidden.
            this.iconResId = -1;
            this.isNeedProgressBar = false;
        }

        public Builder setMessage(int resId) {
            // Resolved at once with no > 0 check, unlike the dialog's setMessage(int).
            this.message = context.getString(resId);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setDelayMillsBeforeDismiss(long delayMills) {
            this.delayMillisBeforeDismiss = delayMills;
            return this;
        }

        public Builder setProgressBar(boolean isNeed) {
            this.isNeedProgressBar = isNeed;
            return this;
        }

        public Builder setIcon(int resId) {
            this.iconResId = resId;
            return this;
        }

        /**
         * Returns the dialog even if showing failed, so callers still get an object to dismiss or
         * release.
         */
        public StatusChangeDialog show() {
            StatusChangeDialog dialog = create();
            try {
                dialog.show();
            } catch (Exception e) {
                LOG.warn(e);
            }
            return dialog;
        }

        public StatusChangeDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            StatusChangeDialog dialog = new StatusChangeDialog(context, R.style.changeableMessageDialog);
            View layout = inflater.inflate(R.layout.camera_status_change_dialog, null);
            // Views are looked up and stored before setContentView, so the dialog's setters work
            // as soon as create() returns.
            setContents(dialog, layout);
            dialog.setContentView(layout);
            // Flag and mask are both FLAG_ALT_FOCUSABLE_IM, so only that bit changes and other
            // window flags are untouched.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            return dialog;
        }

        private void setContents(StatusChangeDialog dialog, View layout) {
            // Copied once; later Builder changes do not reach a dialog already created.
            dialog.delayMillisBeforeDismiss = delayMillisBeforeDismiss;
            setMessage(dialog, layout);
            setIcon(dialog, layout);
            setProgrssBar(dialog, layout);
        }

        private void setProgrssBar(StatusChangeDialog dialog, View layout) {
            ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.linecam_status_change_dialog_progress);
            progressBar.setVisibility(isNeedProgressBar ? View.VISIBLE : View.GONE);
            dialog.progressBar = progressBar;
        }

        private ImageView setIcon(StatusChangeDialog dialog, View layout) {
            ImageView iconView = (ImageView) layout.findViewById(R.id.linecam_status_change_dialog_icon);
            if (iconResId > 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(iconResId);
            } else {
                iconView.setVisibility(View.GONE);
            }
            dialog.iconView = iconView;
            return iconView;
        }

        private void setMessage(StatusChangeDialog dialog, View layout) {
            TextView msgView = (TextView) layout.findViewById(R.id.linecam_status_change_dialog_message);
            // Blank text hides the message view rather than showing an empty line.
            if (StringUtils.isNotBlank(message)) {
                msgView.setVisibility(View.VISIBLE);
                msgView.setText(message);
            } else {
                msgView.setVisibility(View.GONE);
            }
            dialog.messageView = msgView;
        }
    }

}
