/*
 * Turns an exception into a user-facing message and shows it as a toast or an alert dialog.
 * setException stores the exception and, for InvalidStatusCodeExceptionEx, picks the display style
 * from its ErrorCode. displayException then decides whether to show it: the showException flag
 * sets the default, and the always-show and always-hide lists of error codes and exception classes
 * override that default. getExceptionMessage is static and builds the text for both display
 * styles.
 */
package jp.quatenex.pick.android.exception;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.util.StringUtils;

public class ExceptionDisplayer {

    /**
     * Set only through setException, which ignores null exceptions and ignores everything while
     * the context is null.
     */
    protected Exception exception = null;

    /**
     * Default policy: when true, everything is shown unless always-hide matches; when false,
     * nothing is shown unless always-show matches.
     */
    private boolean showException = true;

    // 1: toast, 2: alert dialog
    private int showType = 1;

    private List<Class<? extends Exception>> alwaysShowException = new ArrayList<Class<? extends Exception>>();

    private List<Class<? extends Exception>> alwaysHideException = new ArrayList<Class<? extends Exception>>();

    private List<ErrorCode> alwaysShowErrorCode = new ArrayList<ErrorCode>();

    private List<ErrorCode> alwaysHideErrorCode = new ArrayList<ErrorCode>();

    protected Context context;

    public ExceptionDisplayer(Context context) {
        this(context, true);
    }

    public ExceptionDisplayer(Context context, boolean showException) {
        this.context = context;
        this.showException = showException;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return getExceptionMessage(exception);
    }

    /**
     * Reads strings through the application context rather than an instance context, so it works
     * without a displayer. Examples: an InvalidStatusCodeException with code 500 gives the
     * temporary-error text followed by "\n(500)", and an IllegalStateException gives that text
     * followed by "\n(IllegalStateException)". A null exception gives an empty string.
     */
    public static String getExceptionMessage(Exception ex) {
        String exceptionMessage = "";
        if (ex == null) {
            exceptionMessage = "";
        }
        else {
            Context context = PickApplication.getContext();

            if (ex instanceof InvalidStatusCodeExceptionEx) {
                InvalidStatusCodeExceptionEx invalidStatusException = (InvalidStatusCodeExceptionEx) ex;
                exceptionMessage = invalidStatusException.getErrorMessage(context);
                // Falls back to the exception's own message when the error code yields no text.
                if (true == StringUtils.isEmpty(exceptionMessage)) {
                    exceptionMessage = invalidStatusException.getMessage();
                }
            }
            else if (ex instanceof InvalidStatusCodeException) {
                InvalidStatusCodeException invalidStatusException = (InvalidStatusCodeException) ex;
                exceptionMessage = String.format(Locale.US, "%s\n(%s)", context.getString(R.string.exception_temporal_toast), invalidStatusException.actualCode);
            }
            else if (ex instanceof NetworkException) {
                exceptionMessage = context.getString(R.string.exception_network);
            }
            else if (ex instanceof Exception) {
                exceptionMessage = String.format(Locale.US, "%s\n(%s)", context.getString(R.string.exception_temporal_toast), ex.getClass().getSimpleName());
            }
            else {
                exceptionMessage = context.getString(R.string.exception_temporal_toast);
            }
        }

        return exceptionMessage;
    }

    /**
     * Removes one matching entry from the hide list first, so the newest call for the class takes
     * effect. The four add methods work the same way for their own lists.
     */
    public void addAlwaysShowException(Class<? extends Exception> clazz) {
        alwaysHideException.remove(clazz);
        alwaysShowException.add(clazz);
    }

    public void addAlwaysHideException(Class<? extends Exception> clazz) {
        alwaysShowException.remove(clazz);
        alwaysHideException.add(clazz);
    }

    public void addAlwaysShowErrorCode(ErrorCode errorCode) {
        alwaysHideErrorCode.remove(errorCode);
        alwaysShowErrorCode.add(errorCode);
    }

    public void addAlwaysHideErrorCode(ErrorCode errorCode) {
        alwaysShowErrorCode.remove(errorCode);
        alwaysHideErrorCode.add(errorCode);
    }

    public void setException(Exception ex) {
        if (this.context != null && ex != null) {
            if (ex instanceof InvalidStatusCodeExceptionEx) {
                InvalidStatusCodeExceptionEx isce = (InvalidStatusCodeExceptionEx) ex;
                // The alert type of the error code decides between toast (1) and dialog (2) in
                // showExceptionError.
                ErrorCode errorCode = ErrorCode.valueOf(isce.actualCode);
                showType = errorCode.getAlertType();
            }
            this.exception = ex;
        } 
    }

    public void displayException() {
        if (this.exception == null) {
            return;
        }

        if (true == this.showException) {
            // In both branches below, error codes are checked before exception classes.
            if (false == isAlwaysHide(this.exception)) {
                showExceptionError();
            }
        }
        else {
            if (true == isAlwaysShow(this.exception)) {
                showExceptionError();
            }
        }

    }

    /**
     * Any showType other than 1 or 2 shows nothing.
     */
    protected void showExceptionError() {
        switch (showType) {
        case 1:
            ToastUx.showExceptionError(this.exception);
            break;
        case 2:
            // A dialog needs a FragmentActivity. With any other context, style 2 shows nothing at
            // all.
            if (this.context instanceof FragmentActivity) {
                String title = null;
                if (this.exception instanceof InvalidStatusCodeExceptionEx) {
                    InvalidStatusCodeExceptionEx invalidStatusException = (InvalidStatusCodeExceptionEx) this.exception;
                    ErrorCode errorCode = ErrorCode.valueOf(invalidStatusException.actualCode);
                    try {
                        // A titleResId of zero means the error code has no title. Any failure to
                        // resolve the string is printed and leaves the title null.
                        if (errorCode.titleResId != 0) {
                            title = context.getString(errorCode.titleResId);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A blank title is passed as null, so the dialog shows no title.
                new AlertDialogFragment.Builder((FragmentActivity) this.context).setTitle(StringUtils.isNotBlank(title) ? title : null)
                        .setMessage(getExceptionMessage(this.exception)).setSimplePositiveButton().show();
            }
            break;
        default:
            return;
        }
    }

    /**
     * A matching error code returns at once. Otherwise the class check uses isAssignableFrom, so
     * registering a superclass also matches all of its subclasses; for example, registering
     * Exception matches every exception.
     */
    protected boolean isAlwaysShow(Exception ex) {
        boolean alwaysShow = false;
        if (ex == null) {
            return alwaysShow;
        }

        if (ex instanceof InvalidStatusCodeExceptionEx) {
            InvalidStatusCodeExceptionEx invalidStatusException = (InvalidStatusCodeExceptionEx) ex;
            ErrorCode errorCode = ErrorCode.valueOf(invalidStatusException.actualCode);
            if (true == this.alwaysShowErrorCode.contains(errorCode)) {
                alwaysShow = true;
                return alwaysShow;
            }
        }

        Class<?> exClass = ex.getClass();
        for (Class<? extends Exception> clazz : this.alwaysShowException) {
            if (true == clazz.isAssignableFrom(exClass)) {
                alwaysShow = true;
                break;
            }
        }

        return alwaysShow;
    }

    /**
     * Mirrors isAlwaysShow but uses the hide lists. displayException consults it only while
     * showException is true.
     */
    protected boolean isAlwaysHide(Exception ex) {
        boolean alwaysHide = false;
        if (ex == null) {
            return alwaysHide;
        }

        if (ex instanceof InvalidStatusCodeExceptionEx) {
            InvalidStatusCodeExceptionEx invalidStatusException = (InvalidStatusCodeExceptionEx) ex;
            ErrorCode errorCode = ErrorCode.valueOf(invalidStatusException.actualCode);
            if (true == this.alwaysHideErrorCode.contains(errorCode)) {
                alwaysHide = true;
                return alwaysHide;
            }
        }

        Class<?> exClass = ex.getClass();
        for (Class<? extends Exception> clazz : this.alwaysHideException) {
            if (true == clazz.isAssignableFrom(exClass)) {
                alwaysHide = true;
                break;
            }
        }
        return alwaysHide;
    }
}
