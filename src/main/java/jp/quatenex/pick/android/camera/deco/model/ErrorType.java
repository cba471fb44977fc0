/*
 * Maps an exception to an error kind, and each kind carries string, image and button-text resource
 * ids for an error display. getErrorType classifies the exception, and getErrorTypeWithException
 * pairs the kind with its exception. buildMessage turns the kind into text, and only
 * DATA_LOADING_FAILED formats the exception into the message.
 */
package jp.quatenex.pick.android.camera.deco.model;

import android.content.res.Resources;

import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.common.android.image.ImageDownloaderHelper;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.resource.exception.InMaintenanceException;

public enum ErrorType {
    NONE						(R.string.exception_temporal_toast, R.drawable.camera_list_error01, R.string.refresh),
    DEFAULT						(R.string.exception_temporal_toast, R.drawable.camera_list_error01, R.string.refresh),
    NETWORK 					(R.string.exception_network, R.drawable.camera_list_error01, R.string.refresh),
    SERVER_MAINTENANCE			(R.string.exception_server_maintenance, R.drawable.camera_list_error01, R.string.refresh), 
    SERVER_TEMPORARY			(R.string.exception_temporal_toast, R.drawable.camera_list_error01, R.string.refresh),
    DATA_LOADING_FAILED_LACK_OF_STORAGE(R.string.exception_data_loading_failed_due_to_lack_of_storage, R.drawable.camera_list_error01, R.string.refresh),
	DATA_LOADING_FAILED			(R.string.exception_data_loading_failed, R.drawable.camera_list_error01, R.string.refresh) {

		@Override
		public String buildMessage(Resources res, Exception exception) {
			// The message resource is treated as a format pattern, with the exception as its
			// single argument.
			return String.format(res.getText(messageResId).toString(), exception);
		}
	};
	
    /**
     * Shared instance returned in place of a new pair when there is no exception to report.
     */
    public static final ErrorTypeWithException NO_ERROR = new ErrorTypeWithException(ErrorType.DEFAULT, null);

	public final int messageResId;
	public final int imageResId;
	public final int btnTextResId;
	
	private ErrorType(int messageResId, int imageResId, int btnTextResId) {
		this.messageResId = messageResId;
		this.imageResId = imageResId;
		this.btnTextResId = btnTextResId;
	}

	public String buildMessage(Resources res, Exception execption) {
		return res.getText(messageResId).toString();
	}
	
	public static ErrorTypeWithException getErrorTypeWithException(Exception exception) {
	    ErrorType errorType = getErrorType(exception);
	    // Only a null exception yields DEFAULT, so a null input returns the shared NO_ERROR while
	    // any other input gets its own new pair.
	    return errorType == ErrorType.DEFAULT ? ErrorType.NO_ERROR : new ErrorTypeWithException(errorType, exception);
	}

	/**
	 * Checks run in order, so an exception that passes more than one test takes the first match.
	 * Anything unmatched falls to DATA_LOADING_FAILED, and NONE and SERVER_TEMPORARY are never
	 * returned here.
	 */
	public static ErrorType getErrorType(Exception exception) {
		if (exception == null) {
			return ErrorType.DEFAULT;
		}
		else if (exception instanceof NetworkException) {
			return NETWORK;
		}
		else if (exception instanceof InMaintenanceException) {
			return SERVER_MAINTENANCE;
		}
		else if (ImageDownloaderHelper.isNoSapceException(exception)) {
			return DATA_LOADING_FAILED_LACK_OF_STORAGE;
		}
		else {
			return DATA_LOADING_FAILED;
		}
	}

    public static class ErrorTypeWithException {
        public ErrorType errorType;
        public Exception execption;

        public ErrorTypeWithException(ErrorType errorType, Exception exception) {
            this.errorType = errorType;
            this.execption = exception;
        }

        public ErrorTypeWithException(Exception exception) {
            this.execption = exception;
        }

        public String buildMessage(Resources res) {
            return errorType.buildMessage(res, execption);
        }
    }
}
