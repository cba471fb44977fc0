/*
 * Contract for saving a cookie store and loading a stored one back.
 */
package jp.quatenex.android.common.login.cookie;

import org.apache.http.client.CookieStore;

public interface CookieLoader {
    void save(CookieStore src);
    CookieStore load();
}
