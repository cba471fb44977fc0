package jp.quatenex.common.android.login.util;

import android.content.Context;

/**
 * dp とピクセルの変換。setContext で画面密度を取得してから使う。
 */
public final class DisplayUtil {

    private static volatile float density = 1.0f;

    private DisplayUtil() {
    }

    public static void setContext(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static float convertDpToPixel(double dp) {
        return (float) (dp * density);
    }
}
