/*
 * Turns image-download failures into at most one user-facing toast each time it is armed. A caller
 * arms it with enableErrorToast(true). The next onException disarms the flag and classifies the
 * exception, posting a network or storage message through the handler, so a burst of failures
 * produces a single toast. Exceptions of any other kind show nothing.
 */
package jp.quatenex.pick.android.common.helper;

import android.os.Handler;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.ImageDownloaderHelper;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.OnDownloadExceptionListener;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;

public class OnDownloadExceptionListenerImpl implements OnDownloadExceptionListener {

	/**
	 * new Handler() binds to the Looper of the constructing thread, so instances must be created
	 * on a thread that has one; the toasts then run on that thread.
	 */
	Handler handler = new Handler();
	AtomicBoolean enableErrorToastFlag = new AtomicBoolean(false);
	
	public void enableErrorToast(boolean enable) {
		enableErrorToastFlag.set(enable);
	}
	
	private static boolean isNetworkException(Exception exception) {
	    AssertException.assertNotNull(exception);
	    ImageLogger.warn(exception);
	    
	    // Both socket errors and DNS lookup failures count as network problems; the exception is
	    // also logged as a warning.
	    return exception instanceof SocketException || exception instanceof UnknownHostException;
	}
	
	public void onException(final Exception exception) {
		if(enableErrorToastFlag.get()) {
			// The flag is cleared before classifying, so it is used up even when the exception
			// matches neither case and no toast appears.
			enableErrorToastFlag.set(false);
			
			onExceptionDetail(exception);
		}
	}
	
	private void onExceptionDetail(final Exception exception) {
	    if (isNetworkException(exception)) {
	        handler.post(new Runnable() {
                
                @Override
                public void run() {
                    CustomToastHelper.show(R.string.exception_network);
                }
            });
	    } else if(ImageDownloaderHelper.isNoSapceException(exception)){
	        handler.post(new Runnable() {
                
                @Override
                public void run() {
                    CustomToastHelper.show(R.string.exception_insufficient_storage);
                }
            });
	    }
	}
}
