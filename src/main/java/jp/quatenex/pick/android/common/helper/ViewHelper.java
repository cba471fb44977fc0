/*
 * Forces a view to software rendering on Honeycomb and later; earlier versions have no layer
 * types, so the call is skipped.
 */
package jp.quatenex.pick.android.common.helper;

import android.os.Build;
import android.view.View;

public class ViewHelper {

    public static void setLayerTypeToSoftware(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    
}
