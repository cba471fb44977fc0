/*
 * Declares focus operations (setup, release, autofocus at a touch point, handling the autofocus
 * result, clearing, the focus rectangle) and also receives orientation changes.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.graphics.Point;
import android.graphics.Rect;

import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;

public interface FocusController extends OrientationHelper.OnOrientationChangedListener {
	void init();

	void release();

	void onAutoFocus(boolean success);

	void autoFocus(boolean continuousPicturing, Point eventPoint);

	void clear();

	Rect getFocusRect();
}
