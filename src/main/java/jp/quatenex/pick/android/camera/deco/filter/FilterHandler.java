/*
 * Contract for a handler that holds one source bitmap and applies rotation, flipping,
 * brightness/contrast/saturation, opacity, automatic level and white-balance correction, and named
 * filters to it. Results are reported through FilterCallback objects. Through FilterParamAware it
 * also exposes rotation, flip state and a parameter holder for each filter type.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import jp.quatenex.common.android.image.SafeBitmap;

public interface FilterHandler extends FilterParamAware {
	void init(SafeBitmap safeBitmap);

	void cleanUp(boolean needRecycle);

	void rotateAndFlip(FilterType filterType, int rotation, boolean isFlipped,
			FilterHandlerImpl.FilterCallback callback);

	void rotate(FilterType filterType, int rotation, FilterHandlerImpl.FilterCallback callback);

	void flip(FilterType filterType, boolean isFlipped,
			FilterHandlerImpl.FilterCallback callback);

	void changeBitmap(SafeBitmap safeBitmap, FilterType filterType,
			boolean modifying, FilterHandlerImpl.FilterCallback callback);

	SafeBitmap getOrigSafeBitmap();

	/**
	 * There are two reserveFilter overloads: this one takes a filter type, a modifying flag and a
	 * callback, and the next takes a ready-made FilterRunnable.
	 */
	void reserveFilter(FilterType filterType, boolean modifying,
			FilterHandlerImpl.FilterCallback callback);

	void reserveFilter(FilterHandlerImpl.FilterRunnable filterRunnable);

	/**
	 * Unlike changeBitmap, this variant takes no callback and no modifying flag.
	 */
	void changeBitmapSync(SafeBitmap safeBitmap, FilterType filterType);

	void reset(FilterType filterType, FilterHandlerImpl.FilterCallback callback);

	void setExitListener(Runnable runnable);

	void adjustBCS(FilterType filterType, int brightness, int contrast,
			int saturation, FilterHandlerImpl.FilterCallback callback);

	void setOpacity(FilterType filterType, int opacity, FilterHandlerImpl.FilterCallback callback);

	void doAutoFilter(boolean autoLevel, boolean autoWB,
			FilterHandlerImpl.FilterCallback callback);

	void replaceFilterTypeHolder(FilterType filterType,
			FilterTypeHolder holder);

	int getQueueSize();

}
