/*
 * Contract for a camera-screen album preview panel that can be shown, hidden, toggled, enabled and
 * rotated, with a callback for deferred setup.
 */
package jp.quatenex.pick.android.camera.shooting.view;

import jp.quatenex.pick.android.common.widget.Rotatable;

public interface AlbumPreviewView extends Rotatable {
	boolean getEnabled();

	void hide();

	boolean hideIfVisible();

	void setEnabled(boolean enabled);

	void setOnLazyInitedListener(OnLazyInitedListener onLazyInitedListener);

	void show();

	void toggle();

	/**
	 * Callback for the moment the panel's deferred content has been created.
	 */
	public interface OnLazyInitedListener {
		void onLazyInited();
	}
}
