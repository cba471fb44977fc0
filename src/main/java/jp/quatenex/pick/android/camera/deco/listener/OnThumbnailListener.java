/*
 * Declares one callback that reports the FilterType whose thumbnail has completed.
 */
package jp.quatenex.pick.android.camera.deco.listener;

import jp.quatenex.pick.android.camera.deco.filter.FilterType;

public interface OnThumbnailListener {
	void onThumbnailCompleted(FilterType filterType);
}
