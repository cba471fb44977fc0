/*
 * Wraps the fade-in load listener so a failed load sets the ImageView to CENTER_INSIDE and tags it
 * with tag_grid_retry true, while a successful load tags it false. A null ImageView is skipped.
 */
package jp.quatenex.pick.android.helper.image;

import android.widget.ImageView;

import jp.quatenex.pick.R;

public class OnRetryImageFactoryListener extends FadeInOnUniqueImageLoadListener {
    
    public OnRetryImageFactoryListener(int initialResId, int failureResId) {
        super(initialResId, failureResId);
    }
    
    public OnRetryImageFactoryListener(int initialResId, int failureResId, int invalidUrlResId) {
        super(initialResId, failureResId, invalidUrlResId);
    }
    
    @Override
    public void onLoaded(boolean isSuccess, String url, ImageView iv, String localPath) {
        super.onLoaded(isSuccess, url, iv, localPath);
        // The parent handles the load first; the retry tag is set afterwards.
        setRetry(true != isSuccess, iv);
    }
    
    private void setRetry(boolean isFailure, ImageView iv) {
        if (iv != null) {
            if (true == isFailure) {
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setTag(R.id.tag_grid_retry, true);
            } else {
                iv.setTag(R.id.tag_grid_retry, false);
            }
        }
    }
}
