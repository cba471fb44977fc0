package jp.quatenex.pick.android.camera.resource.bo;

/**
 * UI에게 변경을 알려줄 필요가 있는 Bo에서 사용합니다.
 * 외부(UI나 다른 Bo)에서 resource가 변경되었음을 알리는 것이 아닙니다.
 */
public interface AbleToSetDirty {

	/**
	 * Returns whether a change was flagged since the last call and resets the flag in the same
	 * step, so each change is reported once.
	 */
	boolean getAndClearDirty();

	void setDirty();

}
