/*
 * Declares one static entry point for setting up an activity title bar from resource ids.
 */
package jp.quatenex.pick.android.share.helper;

import android.app.Activity;

public class TitleHelper {
    public static void setTitleBar(Activity owner, final int titleTextResId, final int leftBtnTextResId, int rightBtnTextResId) {
    }

}
