/*
 * Plain holder for a sign-up outcome: a success flag plus per-field error strings that stay null
 * until set, formatted for logging by toString.
 */
package jp.quatenex.android.common.login.model;

public class JoinResult {
	public boolean result;
	public String emailError;
	public String passwordError;
	public String loginError;
	public String nicknameError;
	public String authError;
	@Override
	public String toString() {
		return String.format("result : %s, emailError : %s, passwordError : %s,  loginError : %s,  nicknameError : %s, authError : %s", result, emailError, passwordError, loginError, nicknameError, authError);
	}
}
