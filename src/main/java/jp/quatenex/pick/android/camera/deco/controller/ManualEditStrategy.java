package jp.quatenex.pick.android.camera.deco.controller;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;

/**
 * The manual (partial) edit behaviour, which is switched through setBitmap so that it can be set
 * and refreshed dynamically.
 */
public interface ManualEditStrategy {
	
	/**
	 * 범용 처리. 다이나믹하게 설정 및 갱신하도록 하기 위해서.
	 * @param bitmap
	 * @param decoImageProperties
	 */
	void setBitmap(SafeBitmap bitmap,
			DecoImageProperties decoImageProperties);
	
	/**
	 * @param isRadio
	 * @param decoImageProperties
	 */
	void onCloseManualEditMenu(boolean isRadio, DecoImageProperties decoImageProperties);
	/**
	 * Called on both sides of the show/hide animation of the manual edit menu. The After call
	 * takes a listener to notify when the animation ends.
	 */
	void onVisibilityAnimationBefore(boolean isVisible);
	void onVisibilityAnimationAfter(boolean isVisible, AnimationEndListener lis);
	
	/**
	 * 부분보정 on할때 세팅된 bitmap들을 릴리즈(주의!!)
	 */
	void reset();
	
	public SafeBitmap getCurrentBitmap();

	public void onFlipAnimation(AnimationEndListener lis);
	public DecoImageProperties getImageProperties();

	public SafeBitmap getOriginalBitmap();
}
