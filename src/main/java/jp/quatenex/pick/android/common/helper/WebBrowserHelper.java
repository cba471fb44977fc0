/*
 * Opens a URL with an ACTION_VIEW intent, letting the system pick the app that handles it.
 */
package jp.quatenex.pick.android.common.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;

public class WebBrowserHelper {
    
    static final LogObject LOG = new LogObject("njapp");

    public static void startWebBrowser(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch(Exception e) {
            LOG.error(e.getMessage());
            CustomToastHelper.show(R.string.failed_to_open_browser);
        }
    }
}
