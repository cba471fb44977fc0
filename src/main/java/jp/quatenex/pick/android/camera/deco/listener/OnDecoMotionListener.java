/*
 * Declares callbacks for a scroll, which carries its speed as a Point, and for a reset.
 */
package jp.quatenex.pick.android.camera.deco.listener;

import android.graphics.Point;

public interface OnDecoMotionListener {
	void onDecoMotionScroll(Point speed);
	void onDecoMotionReset();
}
