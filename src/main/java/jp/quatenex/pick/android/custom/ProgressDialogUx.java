/*
 * A Dialog that shows the dialog_progress layout, with an optional message line under the spinner
 * area, and sets FLAG_ALT_FOCUSABLE_IM on its window. Setup runs once from the constructor, and
 * setMessage relies on the text view found there.
 */
package jp.quatenex.pick.android.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.quatenex.pick.R;

public class ProgressDialogUx extends Dialog {
    
    private TextView messageText = null;

    public ProgressDialogUx(Context context, int theme) {
        super(context, R.style.ProgressDialogTheme);
        initialize();
    }
    
    public ProgressDialogUx(Context context) {
        this(context, R.style.ProgressDialogTheme);
    }

    /**
     * Both steps are wrapped separately, so a failure to set the window flag still lets the layout
     * load. If the layout or lookup fails, messageText stays null.
     */
    private void initialize() {
        try {
            Window window = getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            setContentView(R.layout.dialog_progress);
            messageText = (TextView) findViewById(R.id.dialog_progress_message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A null or empty message hides the text line instead of showing blank space. Before a layout
     * has loaded, the call does nothing.
     */
    public void setMessage(String message) {
        if (messageText != null) {
            if (message != null && message.length() > 0) {
                messageText.setText(message);
                messageText.setVisibility(View.VISIBLE);
            } else {
                messageText.setVisibility(View.GONE);
            }
        }
    }

}
