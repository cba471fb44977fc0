package jp.quatenex.pick.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts sizes with the display density of the application (of the system until the
 * application context is set).
 */
public class GraphicUtils {

	private static Context context;

	public static void setContext(Context context) {
		// The application context is kept where there is one, so the static field does not hold an
		// activity. A null context throws.
		GraphicUtils.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * @return the pixels of the given dips, rounded to the nearest pixel
	 */
	public static int dipsToPixels(float dips) {
		// Example: 10dp at density 1.5 gives 15px; 10.4px would round to 10.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getDisplayMetrics()));
	}

	private static DisplayMetrics getDisplayMetrics() {
		final Context c = context;
		return (c != null ? c.getResources() : Resources.getSystem()).getDisplayMetrics();
	}
}
