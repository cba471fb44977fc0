/*
 * Builds the three-int parameter array for a filter id. CHARCOAL's id replaces all three values
 * with 1, 5 and 1.
 */
package jp.quatenex.pick.android.camera.deco.filter;

public class FilterParamBuilder {
	static final int PARAM_SIZE = 3;

	int[] params = new int[PARAM_SIZE];
	private int filterId;

	FilterParamBuilder(int filterId, int param) {
		this.filterId = filterId;
		params[0] = param;
		params[1] = params[2] = 0;
	}

	//파라메터가 1개만 필요한 경우
	FilterParamBuilder(int filterId) {
		this(filterId, 0);
	}

	public int[] build() {
		if (filterId == FilterType.CHARCOAL.getTypeId()) {
			params[0] = 1;
			params[1] = 5;
			params[2] = 1;
		}

		// Returns the same internal array on every call.
		return params;
	}
}
