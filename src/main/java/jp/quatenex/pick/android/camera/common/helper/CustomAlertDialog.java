/*
 * A dialog with a message and one or two buttons, built from a custom layout and style. The static
 * show methods and the Builder all go through the private constructor, set text and listeners
 * through the private setters, and open the dialog through AlertDialogHelper. Each button first
 * dismisses the dialog and then calls the DialogInterface.OnClickListener stored for it, passing
 * BUTTON_POSITIVE or BUTTON_NEGATIVE. The button count chosen at construction only decides whether
 * the negative button is hidden.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;

public class CustomAlertDialog extends Dialog {
    
    private Activity owner;
    private TextView textView;
    private Button positiveBtn;
    private Button negativeBtn;
    
    /**
     * These stay null until a setter stores one; a button with a null listener only dismisses.
     */
    private OnClickListener positiveListener = null;
    private OnClickListener negativeListener = null;

    public static CustomAlertDialog show(final Activity owner, int messageResId, int positiveBtnResId, final OnClickListener listener, final OnDismissListener dismissListner) {
        CustomAlertDialog dlg = new CustomAlertDialog(owner, ButtonCount.ONE_BUTTON);
        dlg.setMessage(messageResId);
        dlg.setPositiveButton(positiveBtnResId, listener);
        dlg.setOnDismissListener(dismissListner);
        AlertDialogHelper.showDialogSafely(dlg, owner);
        
        return dlg;
    }
    
    
    public static CustomAlertDialog show(Activity owner, int messageResId, int positiveBtnResId, int negativeBtnResId, OnClickListener listener, final OnDismissListener dismissListner) {
        CustomAlertDialog dlg = new CustomAlertDialog(owner, ButtonCount.TWO_BUTTON);
        dlg.setMessage(messageResId);
        dlg.setPositiveButton(positiveBtnResId, listener);
        // The same listener receives both buttons and tells them apart by its which argument.
        dlg.setNegativeButton(negativeBtnResId, listener);
        dlg.setOnDismissListener(dismissListner);
        AlertDialogHelper.showDialogSafely(dlg, owner);
        
        return dlg;
    }
    
    /**
     * A variant with no return value and no dismiss listener; its positive button only dismisses,
     * because its listener is null.
     */
    public static void show(Activity owner, String message, int positiveBtnResId) {
        CustomAlertDialog dlg = new CustomAlertDialog(owner, ButtonCount.ONE_BUTTON);
        dlg.setMessage(message);
        dlg.setPositiveButton(positiveBtnResId, null);
        AlertDialogHelper.showDialogSafely(dlg, owner);
    }
    
    private enum ButtonCount {
        ONE_BUTTON, TWO_BUTTON
    }
    
    private CustomAlertDialog(Activity owner, ButtonCount btnCount) {
        super(owner, R.style.CustomAlertDialog);
        this.owner = owner;
        // Must run first, because the listener and button-count steps use the views it finds.
        inflateView();
        setDefaultOnClickListener();
        initButtonCount(btnCount);
    }
    
    /**
     * Only ONE_BUTTON acts here, removing the negative button from the layout; TWO_BUTTON keeps
     * the layout as inflated.
     */
    private void initButtonCount(ButtonCount btnCount) {
        switch (btnCount) {
            case ONE_BUTTON: 
                negativeBtn.setVisibility(View.GONE); 
                break;
        }
    }
    
    private void inflateView() {
        this.setContentView(R.layout.custom_alert_dialog_layout);
        textView = (TextView) findViewById(R.id.content);
        positiveBtn = (Button) findViewById(R.id.button_positive);
        negativeBtn = (Button) findViewById(R.id.button_negative);
    }
    
    private void setDefaultOnClickListener() {
        positiveBtn.setOnClickListener(new View.OnClickListener() {
           
            @Override
            public void onClick(View v) {
                // Dismisses before calling the listener, so the listener runs with the dialog
                // already closing.
                AlertDialogHelper.dismissDialogSafely(CustomAlertDialog.this, owner);
                if (positiveListener != null) {
                    positiveListener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AlertDialogHelper.dismissDialogSafely(CustomAlertDialog.this, owner);
                if (negativeListener != null) {
                    negativeListener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
    }
    
    private void setMessage(int resId) {
        textView.setText(resId);
    }
    
    private void setMessage(String message) {
        textView.setText(message);
    }
    
    private void setPositiveButton(int resId, OnClickListener listener) {
        positiveBtn.setText(resId);
        positiveListener = listener;
    }
    
    private void setNegativeButton(int resId, OnClickListener listener) {
        negativeBtn.setText(resId);
        negativeListener = listener;
    }
    
    public static class Builder {
        
        private Activity owner;
        private String message;
        private int messageId;
        /**
         * 0 means unset, and create treats a negative text id of 0 as a one-button dialog.
         */
        private int positiveBtnTextId = 0;
        private int negativeBtnTextId = 0;
        
        private OnClickListener positiveBtnOnClickListener;
        private OnClickListener negativeBtnOnClickListener;
        
        private OnDismissListener dismissListener;
        /**
         * Defaults to false, so a Builder dialog cannot be cancelled with back unless
         * setCancelable(true) is called.
         */
        private boolean cancelable;
        
        public Builder(Activity owner) {
            this.owner = owner;
        }
        
        public Builder setMessage(int messageId) {
            this.messageId = messageId;
            return this;
        }
        
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
        
        
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveBtnTextId = textId;
            positiveBtnOnClickListener = listener;
            return this;
        }
        
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeBtnTextId = textId;
            negativeBtnOnClickListener = listener;
            return this;
        }
        
        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }
        
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
        
        public CustomAlertDialog create() {
            CustomAlertDialog dlg = new CustomAlertDialog(owner, (negativeBtnTextId == 0) ? ButtonCount.ONE_BUTTON : ButtonCount.TWO_BUTTON);
            // A string message wins over a resource id when both are set.
            if (message != null) {
                dlg.setMessage(message);
            } else {
                dlg.setMessage(messageId);
            }
            dlg.setPositiveButton(positiveBtnTextId, positiveBtnOnClickListener);
            // Skipped for one-button dialogs, whose negative button is already hidden.
            if (negativeBtnTextId != 0) {
                dlg.setNegativeButton(negativeBtnTextId, negativeBtnOnClickListener);
            }
            dlg.setOnDismissListener(dismissListener);
            dlg.setCancelable(cancelable);
            
            return dlg;
        }
        
        public CustomAlertDialog show() {
            // Unlike the static show methods, this passes no owner Activity to AlertDialogHelper.
            CustomAlertDialog dialog = create();
            // safely showDialog
            AlertDialogHelper.showDialogSafely(dialog);
            return dialog;
        }
        
    }
}
