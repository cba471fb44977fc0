/*
 * Keeps the timer setting plus one zoom level and one exposure value per camera id, for two
 * cameras.
 */
package jp.quatenex.pick.android.camera.shooting.model;

public class CameraState {

	static final int MAX_CAMERA_SIZE = 2;
	private TimerType timerType = TimerType.SEC_OFF;

	private int[] zooms = new int[MAX_CAMERA_SIZE];
	private int[] exposures = new int[MAX_CAMERA_SIZE];

	public TimerType getTimerType() {
		return timerType;
	}

	public void setTimerType(TimerType timerType) {
		this.timerType = timerType;
	}

	/**
	 * The camera id indexes the arrays directly, so only 0 and 1 are valid; any other id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getZoom(int cameraId) {
		return zooms[cameraId];
	}

	public void setZoom(int cameraId, int zoomLevel) {
		zooms[cameraId] = zoomLevel;
	}

	public int getExposure(int cameraId) {
		return exposures[cameraId];
	}

	public void setExposure(int cameraId, int exposure) {
		exposures[cameraId] = exposure;
	}

	/**
	 * Restores the timer to off and sets zoom and exposure to zero for both camera slots.
	 */
	public void reset() {
		timerType = TimerType.SEC_OFF;

		for (int i = 0; i < MAX_CAMERA_SIZE; i++) {
			zooms[i] = 0;
			exposures[i] = 0;
		}
	}
}
