/*
 * Declares callbacks for a changed scale matrix, given with its screen-to-base scale and two
 * flags, and for a scale reset.
 */
package jp.quatenex.pick.android.camera.deco.listener;

import android.graphics.Matrix;

public interface ScreenScaleChangedListener {
	void onCurrentScaleMatrixChanged(Matrix matrix, float screenToBaseScale, boolean isBaseChanged, boolean isCanceled);
	void onResetScale();
}
