/*
 * Maps each filter library to a SafeFilterRunnable implementation class and builds a new instance
 * of it on every call.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import com.nhn.android.common.image.filter.CosmeticFilter;
import com.nhn.android.common.image.filter.ImageFilter;
import com.nhn.android.common.image.filter.SafeFilterRunnable;

import jp.quatenex.android.common.exception.AssertException;

public enum FilterLibType {
	DEFAULT_FILTER(ImageFilter.class), //
	COSMETIC_FILTER(CosmeticFilter.class) //
	;

	private Class<? extends SafeFilterRunnable> cls;

	FilterLibType(Class<? extends SafeFilterRunnable> cls) {
		this.cls = cls;
	}

	public SafeFilterRunnable getNewFilter() {
		try {
			// Reflection needs an accessible no-argument constructor; any failure is wrapped in
			// AssertException.
			return cls.newInstance();
		}
		catch (Exception e) {
			throw new AssertException(e);
		}
	}
}
