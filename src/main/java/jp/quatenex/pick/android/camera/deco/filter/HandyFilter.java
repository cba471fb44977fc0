/*
 * Contract for bitmap operations that each return a resulting Bitmap: applying a named filter or a
 * holder's settings, brightness/contrast/saturation or brightness/hue/saturation/temperature
 * adjustment, automatic correction, and horizontal flipping.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import android.graphics.Bitmap;

public interface HandyFilter {
	public Bitmap doFilter(final Bitmap original, FilterType filterType);

	public Bitmap adjustBCS(final Bitmap in, int brightness, int contrast, int saturation);

	public Bitmap adjustBHST(final Bitmap in, int brightness, int hue, int saturation, int temperature);

	public Bitmap doAutoFilter(final Bitmap in, boolean autoLevel, boolean autoWB);

	public Bitmap doFilterWithParam(final Bitmap in, FilterTypeHolder holder);

	public Bitmap doFilterWithHolder(final Bitmap original, FilterTypeHolder holder);

	public Bitmap doHorizontalFlip(final Bitmap in);
}
