/*
 * Works out how many pixels remain for a list, in a single static method. It starts from the
 * device height and subtracts the title height, the tab height, and the top of the window's
 * visible frame.
 */
package jp.quatenex.pick.android.common.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Window;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.util.DeviceUtils;

public class DecoListHelper {

    /**
     * Without a window, the status-bar part is not subtracted at all, so the result is larger.
     */
    public static int getComputedListHeight(Activity activity) {
        int listHeight = DeviceUtils.getHeight();
        listHeight -= activity.getResources().getDimensionPixelSize(R.dimen.deco_title_height);
        listHeight -= activity.getResources().getDimensionPixelSize(R.dimen.grid_tab_height);

        Rect rect = new Rect();
        Window w = activity.getWindow();
        if (w != null) {
            w.getDecorView().getWindowVisibleDisplayFrame(rect);
            // top 이 0으로 나오는 경우에는 25dp 를 기본값으로 사용합니다.
            int top = rect.top;
            if (top == 0) {
                float density = activity.getResources().getDisplayMetrics().density;
                // Math.ceil rounds up: at density 1.5, 25 × 1.5 = 37.5, which becomes 38 pixels.
                int h = (int)Math.ceil(25  * density);
                top = h;
            }
            listHeight -= top;
        }

        return listHeight;
    }
}
