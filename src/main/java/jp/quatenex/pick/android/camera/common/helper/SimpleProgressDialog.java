package jp.quatenex.pick.android.camera.common.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import jp.quatenex.pick.camera.R;

/**
 * A title-less dialog that shows only a spinning progress indicator.
 */
public class SimpleProgressDialog extends Dialog {

    public SimpleProgressDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.simple_progress_dialog);
    }

    /** Shows the dialog, with or without its progress indicator. */
    public void showWithProgressVisibility(boolean visible) {
        // INVISIBLE rather than GONE keeps the dialog's size when the indicator is hidden.
        findViewById(R.id.progress_bar).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Calling again while the dialog is showing only changes the indicator.
        if (!isShowing()) {
            show();
        }
    }

    public static SimpleProgressDialog show(Context context) {
        SimpleProgressDialog dialog = new SimpleProgressDialog(context);
        dialog.show();
        return dialog;
    }
}
