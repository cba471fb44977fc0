/*
 * Shows a long, centered toast with an icon and text from an inflated layout, with a landscape
 * layout as an option. The Toast and its views are built lazily on the first show or hide and
 * reused after that, so later calls only change the icon and the text.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;

/**
 * 커스텀 토스트 구현체.
 */
public class CustomToast {

    protected static final LogObject LOG = new LogObject("njapp");
    private Context context;
    private Toast toast;
    private ImageView iv;
    private TextView tv;
    private boolean landscaped;

    public CustomToast(Context context) {
        this(context, false);
    }

    public CustomToast(Context context, boolean landscaped) {
        this.context = context;
        this.landscaped = landscaped;
    }

    private void initOnce() {
        // Built once; every later call keeps the same toast and views.
        if (toast == null) {
            toast = new Toast(context);
            LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                View v = inflate.inflate((landscaped ? R.layout.custom_toast_landscaped : R.layout.custom_toast), null);
                tv = (TextView) v.findViewById(R.id.toast_text_view);
                iv = (ImageView) v.findViewById(R.id.toast_icon);
                toast.setView(v);
            } catch (Exception e) {
                LOG.warn(e);
                // If inflation fails, a standard text toast replaces the custom one. tv and iv
                // then stay null, so show sets the text on the toast itself and there is no icon.
                toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
            }
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
        }

    }

    public void show(int strId, int iconId) {
        show(context.getText(strId), iconId);
    }

    public void show(CharSequence s, int iconId) {
        initOnce();
        // iv and tv can be null after a failed inflation, so each is checked.
        if (iv != null) {
            iv.setImageResource(iconId);
        }
        if (tv != null) {
            tv.setText(s);
        } else {
            toast.setText(s);
        }
        toast.show();
    }
    
    public void hide() {
        // Makes sure a toast exists so cancel is never called on null, even before any show.
        initOnce();
        toast.cancel();
    }
}
