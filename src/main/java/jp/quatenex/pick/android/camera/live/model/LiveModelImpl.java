/*
 * Holds the live camera mode, filter type and detail flag, and logs and notifies a listener only
 * when a setter actually changes a value. Mode changes go to the mode listener, while filter type
 * and detail flag changes both go to the single detail listener.
 */
package jp.quatenex.pick.android.camera.live.model;

import jp.quatenex.android.commons.lang.LogObject;

public class LiveModelImpl implements LiveModel {
	public static final LogObject LOG = new LogObject("njapp");
	/**
	 * There is one listener of each kind; setting a new one replaces the previous one, and setting
	 * null stops notifications.
	 */
	private OnLiveModeChangedListener onLiveModeChangedListener;
	private OnLiveDetailChangedListener onLiveDetailChangedListener;

	/**
	 * Starts in OFF with the ORIGINAL filter and the detail flag false.
	 */
	private LiveMode liveMode = LiveMode.OFF;
	private LiveFilterType liveFilterType = LiveFilterType.ORIGINAL;

	boolean detailModeFlag;

	@Override
	public LiveMode getLiveMode() {
		return liveMode;
	}

	@Override
	public void setLiveMode(LiveMode liveMode) {
		// Setting the current mode again does nothing, so listeners are not called twice for the
		// same mode.
		if (!getLiveMode().equals(liveMode)) {
			LOG.info("=== setLiveMode " + liveMode);
			this.liveMode = liveMode;
			if (onLiveModeChangedListener != null) {
				onLiveModeChangedListener.onLiveModeChanged(liveMode);
			}
		}
	}

	@Override
	public void setOnLiveModeChangedListener(OnLiveModeChangedListener listener) {
		this.onLiveModeChangedListener = listener;
	}

	@Override
	public LiveFilterType getLiveFilterType() {
		return liveFilterType;
	}

	@Override
	public void setLiveFilterType(LiveFilterType liveFilterType) {
		if (!getLiveFilterType().equals(liveFilterType)) {
			LOG.info("=== setLiveFilterType " + liveFilterType);
			this.liveFilterType = liveFilterType;
			if (onLiveDetailChangedListener != null) {
				onLiveDetailChangedListener.onLiveDetailChanged();
			}
		}
	}

	@Override
	public void setOnLiveDetailChangedListener(OnLiveDetailChangedListener listener) {
		this.onLiveDetailChangedListener = listener;
	}

	@Override
	public boolean isLiveMode() {
		// Any mode other than OFF counts as live.
		return !LiveMode.OFF.equals(liveMode);
	}

	@Override
	public boolean isLiveStampMode() {
		return LiveMode.STAMP.equals(liveMode);
	}

	@Override
	public boolean isDetailModeFlag() {
		return detailModeFlag;
	}

	@Override
	public void setDetailModeFlag(boolean detailModeFlag) {
		if (this.detailModeFlag != detailModeFlag) {
			this.detailModeFlag = detailModeFlag;
			if (onLiveDetailChangedListener != null) {
				onLiveDetailChangedListener.onLiveDetailChanged();
			}
		}
	}

}
