/*
 * Sizes a preview view to the screen height left after the status bar (pre-Lollipop only), a
 * bottom list's minimum height and the gnb height.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.app.Activity;
import android.view.Display;
import android.view.View;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;

public class PreviewLayoutHelper {

    static final LogObject LOG = new LogObject("njapp");

    public static void adjustPreviewLayoutHeight(View previewLayout, Activity act, boolean isPreLollipop) {
        int height = calcPreviewLayoutHeight(act, isPreLollipop);
        previewLayout.getLayoutParams().height = height;
    }

    public static int calcPreviewLayoutHeight(Activity act, boolean isPreLollipop) {
        return calcPreviewLayoutHeight(act, isPreLollipop, R.dimen.bottom_list_minimum_height);
    }

    public static int calcPreviewLayoutHeight(Activity act, boolean isPreLollipop, int bottomListMinimumHeightResId) {
        Display display = act.getWindowManager().getDefaultDisplay();

        // Taking the longer side gives the same result in portrait and landscape.
        int displayHeight = Math.max(display.getWidth(), display.getHeight());

        int statusBarHeightSpace = isPreLollipop ? act.getResources().getDimensionPixelSize(R.dimen.status_bar_height) : 0;
        int bottomListMinimumHeight = act.getResources().getDimensionPixelSize(bottomListMinimumHeightResId);

        int height = act.getResources().getDimensionPixelSize(R.dimen.gnb_height);

        // For a 1920 px display, no status bar, a 300 px bottom list and a 150 px gnb: 1920 - 0 -
        // (300 + 150) = 1470; the result is not clamped, so large dimensions can make it negative.
        height = displayHeight - statusBarHeightSpace - (bottomListMinimumHeight + height);
        return height;
    }
}
