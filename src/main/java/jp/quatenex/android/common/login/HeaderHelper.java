/*
 * Static helpers that set an activity's header title on its title_text view, doing nothing when
 * that view is absent or not a TextView.
 */
package jp.quatenex.android.common.login;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public final class HeaderHelper {
    /**
     * The private constructor keeps the class from being instantiated from outside.
     */
    private HeaderHelper() {
    }

    /**
     * The int goes to TextView.setText(int), so it must be a string resource ID.
     */
    public static void setTitle(final Activity activity, int titleIndex) {
        final TextView textTitle = findTitleView(activity);
        if (textTitle != null) {
            textTitle.setText(titleIndex);
        }
    }
    
    public static void setTitle(final Activity activity,final String title) {
        final TextView textTitle = findTitleView(activity);
        if (textTitle != null) {
            textTitle.setText(title);
        }
    }

    private static TextView findTitleView(final Activity activity) {
        final View headerView = activity.findViewById(R.id.title_text);
        if (headerView != null) {
            if (headerView instanceof TextView) {
                return (TextView) headerView;
            }
        }
        return null;
    }
}
