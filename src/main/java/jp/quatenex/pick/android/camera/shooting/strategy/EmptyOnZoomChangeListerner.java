/*
 * No-op zoom listener, used as the default so zoom code can notify without null checks.
 */
package jp.quatenex.pick.android.camera.shooting.strategy;

import jp.quatenex.pick.android.camera.shooting.model.OnZoomChangedListener;

public class EmptyOnZoomChangeListerner implements OnZoomChangedListener {

	@Override
	public void onZoomChanged(int curZoom, int zoomRatio) {
	}
	
}
