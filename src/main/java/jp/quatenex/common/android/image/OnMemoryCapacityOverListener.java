package jp.quatenex.common.android.image;

public interface OnMemoryCapacityOverListener {

	// 메모리 초과할때 받을 리스너
	void onMemoryCapacityOver();
}
