/*
 * Builds and shows a single-choice alert dialog whose items come from string resource ids,
 * forwarding item clicks to the caller's listener. The cancel button and a dialog cancel, such as
 * a back press, each send a statistics event under the given area code, labelled "cancel" or
 * "backbutton".
 */
package jp.quatenex.pick.android.share.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.StringUtils;

public class SettingsHelper {
    public static void showSelectionDialog(final FragmentActivity activity, final int titleResId, final int[] itemResArray, int checkedItem, DialogInterface.OnClickListener listener, final String areaCode) {
        Resources res = activity.getResources();

        // Strings are resolved in array order, so checkedItem and the index passed to the listener
        // are positions in itemResArray.
        CharSequence[] items = new CharSequence[itemResArray.length];
        for (int i = 0; i < itemResArray.length; i++) {
            items[i] = res.getString(itemResArray[i]);
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setSingleChoiceItems(items, checkedItem, listener)
                .setNegativeButton(R.string.linecam_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank area code turns off both events.
                        if (StringUtils.isNotBlank(areaCode)) {
                            NStatHelper.sendEvent(areaCode, "cancel");
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (StringUtils.isNotBlank(areaCode)) {
                            NStatHelper.sendEvent(areaCode, "backbutton");
                        }
                    }
                }).create();
        dialog.show();
    }
}
