/*
 * Login task that runs the inherited request-token step, then launches the LINE app through
 * LineConnector with the OTP pair. Any launch failure is reported to the listener instead of being
 * thrown.
 */
package jp.quatenex.line.android.sdk.auth.bo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import jp.quatenex.line.android.sdk.auth.AuthException;
import jp.quatenex.line.android.sdk.auth.LoginListener;
import jp.quatenex.line.android.sdk.auth.LoginStep;

public final class LineA2ALoginTask extends LineLoginTask {

    public static enum A2ALoginResult {

        SUCCESS(0),

        CANCEL(1),

        /**
         * FAILURE and UNKNOWN share Integer.MIN_VALUE, so resultCode alone cannot tell them apart;
         * only SUCCESS 0 and CANCEL 1 are distinct.
         */
        FAILURE(Integer.MIN_VALUE),

        UNKNOWN(Integer.MIN_VALUE);

        public final int resultCode;

        private A2ALoginResult(int resultCode) {
            this.resultCode = resultCode;
        }
    }

    private final String authScheme;

    public LineA2ALoginTask(Activity activity, LoginListener listener, String channelId, String authScheme) {
        super(activity, listener, channelId);
        this.authScheme = authScheme;
    }

    public final Context getContext() {
        return activity;
    }

    public final String getChannelId() {
        return channelId;
    }

    /**
     * Returns null while otpData is not set.
     */
    public final String getOtp() {
        return otpData != null ? otpData.getOtp() : null;
    }

    public final LoginListener getLoginListener() {
        return listener;
    }

    @Override
    protected void acquireRequestToken() {
        // The superclass step runs first, and then startLine reads otpData. If otpData is null,
        // the NullPointerException is caught in startLine and reported like any other launch
        // error.
        super.acquireRequestToken();
        startLine();
    }

    private void startLine() {
        try {
            LineConnector.startLine(activity, authScheme, channelId, otpData.getOtpId(), otpData.getOtp(), listener);
        } catch (Exception e) {
            if (Log.isLoggable("LineSDK", Log.DEBUG)) {
                Log.e("LineSDK", "line startActivity fail", e);
            }
            // The failure is reported at step REQUEST_TOKEN_LINE as an INTERNAL_ERROR that wraps
            // the cause, and nothing propagates to the caller.
            LoginListenerHelper.notifyLoginFailed(listener,
                    new AuthException(AuthException.Type.INTERNAL_ERROR, e),
                    LoginStep.REQUEST_TOKEN_LINE, null);
        }
    }
}
