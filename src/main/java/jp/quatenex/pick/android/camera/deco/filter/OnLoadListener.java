/*
 * Callback pair around loading a bitmap into an ImageView: one before loading starts, one once it
 * finishes.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import android.widget.ImageView;

import jp.quatenex.common.android.image.SafeBitmap;

public interface OnLoadListener {

	void onLoadCompleted(final ImageView image, final boolean hasImage, final SafeBitmap safeBitmap);

	void onPreLoaded(final ImageView image, final String previousUri, SafeBitmap defaultSafeBitmap);
}
