/*
 * Shows page-load progress as a thin horizontal ProgressBar. initUI builds the bar and returns it
 * for the caller to place in a layout. The listener callbacks then show it, advance it and hide
 * it.
 */
package jp.quatenex.common.android.bbshelp.limited;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jp.quatenex.common.android.bbshelp.OnPageLoadingListener;

public class DefaultPageLoading implements OnPageLoadingListener {

	/**
	 * Stays null until initUI runs, so each callback does nothing when called before it.
	 */
	private ProgressBar progressBar;
	
	@Override
	public void startLoadingPage(Activity activity) {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			// Resets to zero so the value left from the previous load is not shown.
			progressBar.setProgress(0);
		}
	}
	
	@Override
	public void completeLoadingPage(Activity activity) {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateLoadingStatus(Activity activity, int progress) {
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}
	
	@Override
	public void onError(Activity activity) {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	public View initUI(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		// Height and top margin are both 5 dp converted to pixels. At density 2.0 the bar is 10 px
		// tall with a 10 px margin above it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (dm.density * 5.0f));
		lp.topMargin = (int) (dm.density * 5.0f);
		progressBar.setLayoutParams(lp);
		// Starts hidden and is first shown by startLoadingPage.
		progressBar.setVisibility(View.GONE);
		return progressBar;
	}
}
