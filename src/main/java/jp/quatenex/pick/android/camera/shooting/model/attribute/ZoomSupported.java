package jp.quatenex.pick.android.camera.shooting.model.attribute;

import jp.quatenex.pick.android.camera.shooting.model.OnZoomChangedListener;

/**
 * Contract for zoom control: read or set the level, step in or out, stop, and register a listener
 * for changes.
 */
public interface ZoomSupported {
	void setOnZoomChangedListener(OnZoomChangedListener listener);

	int getZoom();

	void setZoom(int value);

	void doZoomIn();

	void doZoomOut();

	void stopZoom();
}
