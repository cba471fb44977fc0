/*
 * Hands the current Context to the two ImageDownloaderListenerImpl beans, which are looked up by
 * name in the shared BeanContainer.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.content.Context;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;

public class CameraImageDownloaderHelper {
    static BeanContainer container = BeanContainerImpl.instance();
    
    public static void setCurrentContext(Context context) {
        container.getBean("cameraImageDownloaderListener", ImageDownloaderListenerImpl.class).setCurrentContext(context);
        container.getBean("stampOrigImageDownloaderListener", ImageDownloaderListenerImpl.class).setCurrentContext(context);
    }
}
