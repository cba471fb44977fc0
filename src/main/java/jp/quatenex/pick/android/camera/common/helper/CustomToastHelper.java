/*
 * Shows or hides the CustomToast from the container, from any thread, by posting the work to a
 * static Handler. The handler is created when the class loads, so posted work runs on the thread
 * whose Looper it bound to. The show methods post only while ProcessHelper.isForeground() is true
 * and drop the message otherwise; hide always posts. The error variants turn an exception into a
 * message string and need setContext to have been called first, since they read strings from the
 * stored context.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.content.Context;
import android.os.Handler;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.common.exception.OutOfMemoryException;
import jp.quatenex.pick.android.common.helper.ProcessHelper;

/**
 * 원하하는 컨텍스트에서 Toast을 띄울 수 있도록 도와주는 헬퍼클레스. 
 * 예. Activity 이외의 컨트롤러에서 사용할 때
 * 
 * 사실 Toasit 사용에 추가적인 기능을 구현하려는 유혹에 빠지지 말것... 
 */
public class CustomToastHelper {
    private static final int DEFAULT_ICON_ID = R.drawable.camera_alert_icon_exclam;
    
    static Handler handler = new Handler();
    static BeanContainer container = BeanContainerImpl.instance();
    static Context context;
    
    public static void setContext(Context context) {
        CustomToastHelper.context = context;
    }
    
    public static void show(final int resId) {
        show(resId, DEFAULT_ICON_ID);
    }
    public static void show(final int resId, final int iconId) {
        // 액션 백그라운드 상태 체크 
        if (ProcessHelper.isForeground()) {
            // The bean is fetched on the calling thread; only the show itself runs on the
            // handler's thread.
            final CustomToast toast = container.getBean(CustomToast.class);
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    toast.show(resId, iconId);
                }
            });
        }

    }
    
    public static void showErrorMessage(int resId, Exception e) {
        String message = context.getString(resId);
        // An OutOfMemoryException replaces the given message with the out-of-memory text.
        if (e instanceof OutOfMemoryException) {
            message = context.getString(R.string.exception_out_of_memory);
        }
        show(message);
    }

    public static void show(final String message) {
        show(message, DEFAULT_ICON_ID);
    }
    
    public static void show(final String message, final int iconId) {
        // 액션 백그라운드 상태 체크 
        if (ProcessHelper.isForeground()) {
            final CustomToast toast = container.getBean(CustomToast.class);
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    toast.show(message, iconId);
                }
            });
        }
    }
    
    public static void showExceptionTemporalError() {
        show(R.string.exception_temporal_toast);
    }
    
    public static void showExceptionError(Exception e) {
        // Network errors get their own message. An invalid status adds its code on a new line:
        // status 503 gives the temporal-error text and then "(503)". Any other exception adds its
        // simple class name in the same way, and a null e reaches the last branch.
        if (e instanceof NetworkException) {
            CustomToastHelper.show(R.string.exception_network);
        } else if (e instanceof InvalidStatusCodeException) {
            InvalidStatusCodeException invalidStatus = (InvalidStatusCodeException) e;
            CustomToastHelper.show(String.format("%s\n(%s)", context.getString(R.string.exception_temporal_toast), invalidStatus.actualCode));
        } else if (e instanceof Exception) {
            CustomToastHelper.show(String.format("%s\n(%s)", context.getString(R.string.exception_temporal_toast), e.getClass().getSimpleName()));
        } else {
            CustomToastHelper.showExceptionTemporalError();
        }
    }
    
    public static void hide() {
        final CustomToast toast = container.getBean(CustomToast.class);
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                toast.hide();
            }
        });
    }
}
