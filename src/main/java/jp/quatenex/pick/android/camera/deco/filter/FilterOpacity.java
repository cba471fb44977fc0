/*
 * Preset opacities on a 0-255 alpha scale; for example, 80 percent is 204.
 */
package jp.quatenex.pick.android.camera.deco.filter;

public enum FilterOpacity {
	PERCENT_100(255), //
	PERCENT_80(204), //
	PERCENT_60(153), //
	PERCENT_40(102), //
	PERCENT_20(51) //
	;

	int value;

	FilterOpacity(int value) {
		this.value = value;
	}

	int getValue() {
		return value;
	}
}
