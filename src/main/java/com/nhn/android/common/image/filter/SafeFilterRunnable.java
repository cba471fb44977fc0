/*
 * Contract for applying a filter by ID from an input int buffer to an output buffer, returning a
 * status code.
 */
package com.nhn.android.common.image.filter;

public interface SafeFilterRunnable {

	public static final int FILTER_ERR_OK = 0;
	public static final int FILTER_LOADING_FAILED = -1;

	int filterSafely(int nFilterId,
            int[] inBuf, int[] outBuf,
			int nWidth, int nHeight,
			int nMirror,
			int rotation,
			int effectZoom, int effectPadding, int effectIntensity);
}
