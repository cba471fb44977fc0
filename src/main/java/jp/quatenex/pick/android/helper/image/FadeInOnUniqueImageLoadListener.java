/*
 * Image load listener that, before each load, turns the fade-in effect on an ImageViewEx on or off
 * from a single process-wide flag. All other behaviour comes from SimpleOnImageLoadListener.
 */
package jp.quatenex.pick.android.helper.image;

import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;

public class FadeInOnUniqueImageLoadListener extends OnFactoryListener.SimpleOnImageLoadListener {
    
    /**
     * Static and atomic, so a change from any thread applies to every later load in every
     * instance.
     */
    public static AtomicBoolean ENABLE_FADEIN_EFFECT = new AtomicBoolean(true); 

    /**
     * 
     * @param defaultResId
     * @param failResId
     */
    public FadeInOnUniqueImageLoadListener(int defaultResId, int failResId) {
        super(defaultResId, failResId);
    }

    /**
     * 
     * @param defaultResId
     * @param failResId
     * @param invalidResId
     */
    public FadeInOnUniqueImageLoadListener(int defaultResId, int failResId, int invalidResId) {
        super(defaultResId, failResId, invalidResId);
    }

    @Override
    public void onPreExecute(String url, ImageView iv) {
        super.onPreExecute(url, iv);
        // Other ImageView types get no fade-in setting from here.
        if (iv instanceof ImageViewEx) {
            boolean enable = ENABLE_FADEIN_EFFECT.get();
            ((ImageViewEx)iv).setFadeIn(enable);
        }
    }

    public void clearUrlSet() {
    }
}
