/*
 * Builds a dialog with no window title from a custom layout that holds its own title, a message
 * and one or two buttons, optionally rotated by a quarter turn. The Builder collects resource ids,
 * a message string and listeners. create passes the Builder itself to the constructor, which
 * inflates the layout and copies those settings onto the views in init. show creates the dialog
 * and displays it through AlertDialogHelper.showDialogSafely.
 */
package jp.quatenex.pick.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;

public class CustomAlertDialogWithTitle extends Dialog {

    /**
     * Texts and rotation are read once in the dialog's constructor, but button listeners are
     * looked up in this Builder on each click, because the dialog keeps a reference to it.
     */
    public static class Builder {
        private Context context;
        private String messageStr;

        /**
         * Resource ids default to 0; for the left button, 0 means the button is hidden.
         */
        private int titileTextId;
        private int messageTextId;
        private int rightBtnTextId;
        private int leftBtnTextId;
        private DialogInterface.OnClickListener rightBtnOnClickListener;
        private DialogInterface.OnClickListener leftBtnOnClickListener;
        private boolean landscaped;
        private int titleStyle;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int textId) {
            this.titileTextId = textId;
            return this;
        }

        public Builder setTitleStyle(int titleStyle) {
            this.titleStyle = titleStyle;
            return this;
        }

        public Builder setMessage(int textId) {
            this.messageTextId = textId;
            return this;
        }

        /**
         * A non-null string takes precedence over a resource id set with setMessage(int).
         */
        public Builder setMessage(String msg) {
            this.messageStr = msg;
            return this;
        }

        /**
         * Needed for every dialog in practice: the right button is always visible, and its click
         * calls this listener directly with BUTTON_POSITIVE.
         */
        public Builder setRightButton(int textId, DialogInterface.OnClickListener li) {
            this.rightBtnTextId = textId;
            this.rightBtnOnClickListener = li;
            return this;
        }

        /**
         * A text id of 0 keeps the left button hidden; with a non-zero id, its clicks report
         * BUTTON_NEGATIVE.
         */
        public Builder setLeftButton(int textId, DialogInterface.OnClickListener li) {
            this.leftBtnTextId = textId;
            this.leftBtnOnClickListener = li;
            return this;
        }

        /**
         * true passes 90 to RotatableFrameLayout.setOrientation, which maps it to a 270-degree
         * matrix rotation, so the content's width and height swap.
         */
        public Builder setLandscaped(boolean landscaped) {
            this.landscaped = landscaped;
            return this;
        }

        public CustomAlertDialogWithTitle create() {
            return new CustomAlertDialogWithTitle(this);
        }

        public CustomAlertDialogWithTitle show() {
            CustomAlertDialogWithTitle dialog = create();
            AlertDialogHelper.showDialogSafely(dialog);
            return dialog;
        }
    }

    private Builder param;

    public CustomAlertDialogWithTitle(Builder param) {
        super(param.context);
        this.param = param;
        // Must come before setContentView, because window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_alert_dialog_with_title);
        init();
    }

    private void init() {
        // Only touches outside the dialog are ignored; the back key can still cancel it.
        setCanceledOnTouchOutside(false);

        RotatableFrameLayout layout = (RotatableFrameLayout) this.findViewById(R.id.rotatable_custom_alert);
        // No animation, since the dialog is not yet shown.
        layout.setOrientation(param.landscaped ? 90 : 0, false);

        TextView titleView = (TextView) this.findViewById(R.id.custom_title);
        titleView.setText(param.titileTextId);
        // 0 means no style was set, so the layout's own text appearance is kept.
        if (param.titleStyle != 0) {
            titleView.setTextAppearance(param.context, param.titleStyle);
        }
        TextView messageView = (TextView) this.findViewById(R.id.custom_message);
        if (param.messageStr != null) {
            messageView.setText(param.messageStr);
        }
        else {
            messageView.setText(param.messageTextId);
        }

        Button leftButton = (Button) findViewById(R.id.custom_left_btn);
        if (param.leftBtnTextId == 0) {
            leftButton.setVisibility(View.GONE);
        }
        else {
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    param.leftBtnOnClickListener.onClick(CustomAlertDialogWithTitle.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            leftButton.setText(param.leftBtnTextId);
        }

        Button rightButton = (Button) findViewById(R.id.custom_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                param.rightBtnOnClickListener.onClick(CustomAlertDialogWithTitle.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
        rightButton.setText(param.rightBtnTextId);
    }

}
