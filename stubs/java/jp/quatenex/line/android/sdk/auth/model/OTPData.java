// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk.auth.model.OTPData): the one-time
// password the LINE server issues at the start of a login.
package jp.quatenex.line.android.sdk.auth.model;

public class OTPData {

    private final String otp;

    private final String otpId;

    public OTPData(String otp, String otpId) {
        this.otp = otp;
        this.otpId = otpId;
    }

    public String getOtp() {
        return otp;
    }

    public String getOtpId() {
        return otpId;
    }
}
