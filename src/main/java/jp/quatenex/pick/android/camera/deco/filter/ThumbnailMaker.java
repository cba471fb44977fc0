/*
 * Contract for producing filtered thumbnails of one source bitmap per FilterType, with calls to
 * queue new work and to free memory.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import android.widget.ImageView;

import jp.quatenex.common.android.image.SafeBitmap;

public interface ThumbnailMaker {

	void notifyTransformed(FilterType filterType);

	void notifyUpdated(FilterType filterType);

    void getThumbnail(final ImageView image, final FilterType filterType);

    SafeBitmap getThumbnail(final FilterType filterType);

    void changeBitmap(SafeBitmap safeBitmap);

	void release();

	void cleanUpMemory();
}
