/*
 * An alpha animation that fades a view from 0.2 to full opacity over 100 ms and can be stopped
 * mid-run through a cancel flag.
 */
package jp.quatenex.common.android.widget.imageview;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class CancelableAlphaAnimation extends AlphaAnimation {

	private boolean canceled = false;
	
	public CancelableAlphaAnimation() {
		super(Constant.FROM_ALPHA, Constant.TO_ALPHA);
		this.setDuration(Constant.DURATION);
	}
	
	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		// While canceled, returning false tells the view that no more frames are needed, and
		// hasEnded below reports the run as finished to match.
		return canceled ? false : super.getTransformation(currentTime, outTransformation);
	}
	
	@Override
	public boolean hasEnded() {
		return canceled ? true : super.hasEnded();
	}

	public void setCancel(boolean isCancel) {
		this.canceled = isCancel;
	}
	
	public interface Constant {
		float FROM_ALPHA = 0.2f;
		float TO_ALPHA = 1.0f;
		long DURATION = 100;
	}
}
