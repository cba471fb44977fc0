/*
 * Adds auth cookie store access, clear and load to LoginData.
 */
package jp.quatenex.android.common.login.model;

import jp.quatenex.common.android.login.LoginData;

import org.apache.http.client.CookieStore;

public interface LoginInfo extends LoginData {
	CookieStore getAuthCookie();
	void clear();
	void load();
}
