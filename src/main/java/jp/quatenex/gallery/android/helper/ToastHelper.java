/*
 * Shows short messages through one shared Toast taken from a bean container, but only while
 * ProcessHelper reports the app as foreground, so ProcessHelper's context must be set first. This
 * class's own context is needed only by showExceptionError.
 */
package jp.quatenex.gallery.android.helper;

import android.content.Context;
import android.widget.Toast;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.gallery.R;

public abstract class ToastHelper {

    static BeanContainer container = BeanContainerImpl.instance();
    static Context context;
    
    public static void setContext(Context context) {
        ToastHelper.context = context;
    }
    
    /**
     * A null exception is ignored. Otherwise the message is a generic problem text followed by the
     * exception's simple class name in parentheses.
     */
    public static void showExceptionError(Exception e) {
        if (e != null) {
            show(String.format("%s\n(%s)", context.getString(R.string.gallery_err_temporary_problem_occured), e.getClass().getSimpleName()));
        }
    }
    
    public static void show(int messageId) {
        //UI 에서만 호출하자.
        if (ProcessHelper.isForeground()) {
            container.getBean(Toast.class).setText(messageId);
            container.getBean(Toast.class).show();
        }
    }
    
    public static void show(String message) {
        //UI 에서만 호출하자.
        if (ProcessHelper.isForeground()) {
            container.getBean(Toast.class).setText(message);
            container.getBean(Toast.class).show();
        }
    }
    
}
