/*
 * Plain holder for a mid update's outcome: a success flag, user details, error details and
 * cookies.
 */
package jp.quatenex.android.common.login.model;

import org.apache.http.client.CookieStore;

public class UpdateMidResult {
	public boolean result;
	public long userNo;
	public String mid;
	public String userHash;
	public String errorMessage;
	public int errorCode;
	public CookieStore cookieStore;
}
