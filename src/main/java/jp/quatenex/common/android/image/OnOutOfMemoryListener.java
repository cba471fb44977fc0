/*
 * Single-method callback that receives an OutOfMemoryError when one is reported.
 */
package jp.quatenex.common.android.image;

public interface OnOutOfMemoryListener {
	void onOutOfMemory(OutOfMemoryError error);
}
