package jp.quatenex.pick.android.camera.common.helper;

import android.app.Activity;
import android.view.OrientationEventListener;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.util.OrientationUtil;
import jp.quatenex.pick.android.camera.shooting.model.OrientationType;
import jp.quatenex.pick.android.camera.shooting.model.OrientationTypeConfigurable;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

/**
 * Turns raw sensor angles into a compensation angle for the UI and notifies the listener only when
 * it changes.
 */
public class OrientationHelper extends OrientationEventListener implements OrientationTypeConfigurable {

	public static final LogObject LOG = new LogObject("njapp");
	
	private Activity owner;
	
	/* 전체를 감싸고 있는 Layout의 방향전환 리스너 - 전환된 orientation을 전달한다. */
	public interface OnOrientationChangedListener {
		void onOrientationChanged(int orientation);
	}
	
	private OnOrientationChangedListener onOrientationChangedListener;
	
	private int mOrientation = 0; // 90도 단위로 반올림한 장치 회전각도
	static final int INVALID_ORIENTATION = -1;

	/**
	 * Starts invalid so the first known orientation always fires the listener.
	 */
	private int mOrientationCompensation = INVALID_ORIENTATION;

	private int offset = 0;
	
	private boolean enabled = false;

	public OrientationHelper(Activity owner, OnOrientationChangedListener onOrientationChangedListener) {
		super(owner);
		this.owner = owner;
		this.onOrientationChangedListener = onOrientationChangedListener;
	}

	/**
	 * Return the current device orientation rounded to a multiple of 90.
	 * 
	 */
	public int getDeviceOrientation() {
		return mOrientation;
	}

	/**
	 * Return the current orientation compensation, or 0 if not yet known.
	 * 
	 */
	public int getOrientationCompensation() {
		// Before the first sensor reading, callers get 0 instead of -1.
		if(mOrientationCompensation == INVALID_ORIENTATION) return 0; 
		return mOrientationCompensation;
	}

	/* (non-Javadoc)
	 * @see jp.quatenex.pick.android.camera.shooting.model.OrientationTypeConfigurable#setOrientationType(jp.quatenex.pick.android.camera.shooting.model.OrientationType)
	 */
	@Override
	public void setOrientationType(OrientationType orientationType) {
		// 가로세로 재설정.
		offset = (orientationType.isLandscape() ? -90 : 0);
	}

	/**
	 * Rounds the orientation so that the ui animations can be more sensible
	 */
	private static int roundOrientation(int orientation) {
		// Rounds to the nearest 90 degrees, wrapping 360 to 0; e.g. 44 gives 0, 46 gives 90, 330
		// gives 0.
		return ((orientation + 45) / 90 * 90) % 360;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// orientation 값은 device 의 실제 각도 값이 넘어온다.
		// 실제 각도 값에 해당하는 뷰를 그려야 한다.
		// 처리 : 이 바라보는 가로세로 값을 결정하고...최종 회전할 각도값 결정해서 UI 갱신한다.
		if (!enabled) {
			LOG.debug("onOrientationChanged is ignored");
			return;
		}

		// Readings with no usable angle (device flat) keep the previous values.
		if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {

			mOrientation = roundOrientation(orientation);
			
			// Not reduced modulo 360, so it can exceed 359; e.g. device 270 plus display rotation
			// 90 gives 360, distinct from 0.
			int newOrientationCompensation = mOrientation + OrientationUtil.getDisplayRotation(owner);

			if (mOrientationCompensation != newOrientationCompensation) {
				mOrientationCompensation = newOrientationCompensation;
				
				if(AppConfig.isDebug()) {
					LOG.debug(String.format("onOrientationChanged mOrientation = %d, getDisplayRotation = %d, mOrientationCompensation = %d", mOrientation, OrientationUtil.getDisplayRotation(owner), mOrientationCompensation));
				}
				
				// A landscape type shifts the delivered angle by -90, but the change check ignores
				// the offset.
				onOrientationChangedListener.onOrientationChanged(mOrientationCompensation + offset);
			}
		}
	}

	@Override
	public void enable() {
		// The flag is set at once so readings stop or start immediately, while the sensor
		// registration itself runs on HandyExecutor.
		enabled = true;
		HandyExecutor.execute(new Runnable() {
			@Override
			public void run() {
				OrientationHelper.super.enable();
			}
		});
	}

	@Override
	public void disable() {
		enabled = false;
		HandyExecutor.execute(new Runnable() {
			@Override
			public void run() {
				OrientationHelper.super.disable();
			}
		});
	}
}
