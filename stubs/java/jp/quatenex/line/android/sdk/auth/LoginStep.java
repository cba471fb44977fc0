// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk.auth.LoginStep): the step of a LINE
// login at which it failed.
package jp.quatenex.line.android.sdk.auth;

public enum LoginStep {
    REQUEST_OTP,
    REQUEST_TOKEN_LINE,
    REQUEST_ACCESS_TOKEN
}
