package jp.quatenex.pick.android.common.attribute;

/**
 * Lets a running operation be asked to stop through one call.
 */
public interface Cancelable {

	/**
	 * キャンセルする
	 */
	void cancel();
}
