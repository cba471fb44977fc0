/*
 * Shows a TextView as enabled or disabled by switching its text between two white shades of
 * different opacity.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.widget.TextView;

public class ButtonHelper {
    public static void enableButtonText(TextView textview, boolean enable) {
        int color = enable ? 0xCCFFFFFF : 0x44FFFFFF;
        textview.setTextColor(color);
    }
}
