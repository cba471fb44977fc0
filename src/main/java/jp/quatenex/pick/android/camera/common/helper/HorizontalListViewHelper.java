/*
 * Pads a list item horizontally: the last item on both sides, every other item on the left only.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.view.View;
import android.widget.Adapter;

public class HorizontalListViewHelper {
    public static void adjustPaddingBetweenItems(Adapter adapter, int position, View convertView, int topAndBottomPadding) {
        // Checked first, so a one-item adapter pads its only item on both sides.
        if (position == adapter.getCount() - 1) {
            convertView.setPadding(topAndBottomPadding, 0, topAndBottomPadding, 0);
        }
        else if (position == 0) {
            convertView.setPadding(topAndBottomPadding, 0, 0, 0);
        }
        else {
            convertView.setPadding(topAndBottomPadding, 0, 0, 0);
        }
    }
}
