/*
 * Uses a file cache check to decide how a reservation is presented. Before each download, the view
 * is released and the per-view OnLoadCompletedListener tag is consulted. If a listener is present,
 * it is told whether the url is already cached. If not, progress is shown only on a cache miss.
 */
package jp.quatenex.pick.android.common.helper;

import android.widget.ImageView;

import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.pick.R;

public class ImageDownloaderListenerWithFileCache extends ImageDownloaderSimpleListener {

    /**
     * Used only to ask whether a url already exists as a cached file.
     */
    final ImageFileCacherImpl fileCacher;
    
    public ImageDownloaderListenerWithFileCache(ImageFileCacherImpl fileCacher) {
        super();
        this.fileCacher = fileCacher;
    }
    
    @Override
    public void onBeginOfTask(ImageView imageView, String url) {
        // The view's extra listener, if any, is told the download task has begun. Views without
        // one need nothing here.
        if (imageView != null) {
        	OnLoadCompletedListener listener = (OnLoadCompletedListener)imageView.getTag(R.id.image_download_listener_tag);
	        if(listener != null){
	        	listener.onBeginOfTask();
	        }
        }
    }
    
    @Override
    public void onPreReserved(ImageView iv, String url) {
        if (iv != null) {
            // 방어적으로 이전 bitmap 을 release 해둔다.
        	ImageCacheHelper.releaseBitmapInImageView(iv);
        	
        	boolean isFileCacheReady = fileCacher.existsAsFile(url);
        	OnLoadCompletedListener listener = (OnLoadCompletedListener)iv.getTag(R.id.image_download_listener_tag);
        	// Without a listener, the spinner appears only when the file cache lacks the url.
        	if(listener == null) {
        		showProgress(iv, !isFileCacheReady);
        	}else{
        		listener.onPreReserved(isFileCacheReady);
        	}
        }
    }
}
