/*
 * Fades a view in from 40% to full opacity over 230 ms, and lets a caller stop it mid-run: once
 * canceled, it reports itself ended and produces no further frames.
 */
package jp.quatenex.pick.android.camera.common.widget.touch;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class CancelableAlphaAnimation extends AlphaAnimation {
	
	public static interface Constant {
		public float	FROM_ALPHA	= 0.4f;
		public float	TO_ALPHA	= 1.0f;
		
		public long		DURATION	= 230;
	}
	
	private boolean	canceled = false;
	
	public CancelableAlphaAnimation() {
        super(Constant.FROM_ALPHA, Constant.TO_ALPHA);
        setDuration(Constant.DURATION);
    }
	
	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		// Returning false tells the animation framework that no more frames are needed, and
		// outTransformation is left untouched for this frame.
		return (true == canceled)
				? false
				: super.getTransformation(currentTime, outTransformation);
	}
	
	@Override
	public boolean hasEnded() {
		return (true == canceled)
				? true
				: super.hasEnded();
	}
	
	/**
	 * Setting false again hands both overrides back to the normal AlphaAnimation behaviour.
	 */
	public void setCancel(boolean isCancel) {
		canceled = isCancel;
	}
	
}
