/*
 * Declares callbacks for an animation that ends normally or with an error.
 */
package jp.quatenex.pick.android.camera.deco.listener;

public interface AnimationEndListener {
	void onAnimationEnd();
	void onAnimationError();
}
