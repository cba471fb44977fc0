package jp.quatenex.pick.android.adapter;

import android.view.View;

/**
 * You should implement this listener if you want to do post-making of grid component job.
 */
public interface OnMakingGridItemListener {
	/**
	 * Called with each grid item view after it is made, for extra setup by the implementer.
	 */
	public void onMakingGridItem(View item);
}
