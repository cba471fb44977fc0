/*
 * Persists cookies by copying them into a context-backed PersistentCookieStore, and loads them by
 * handing out a new store of that kind. One static lock covers both operations across all
 * instances.
 */
package jp.quatenex.android.common.login.cookie;

import android.content.Context;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class CookieLoaderImpl implements CookieLoader {
    /** Held while a save replaces the stored set, so that a load never reads it emptied half-way. */
    private static final Object LOCK = new Object();

    Context context;
    
    public CookieLoaderImpl(Context context){
        this.context = context;
    }

    @Override
    public void save(CookieStore src) {
        synchronized (LOCK) {
            PersistentCookieStore persistentCS = new PersistentCookieStore(context);
            // Clearing first drops any stored cookie that is absent from src, so a null src leaves
            // the store empty.
            persistentCS.clear();
            if(null != src){
                for (Cookie cookie : src.getCookies()) {
                    persistentCS.addCookie(cookie);
                }
            }
        }
    }

    @Override
    public CookieStore load() {
        synchronized (LOCK) {
            // The lock covers only construction, so reads on the returned store happen after it is
            // released.
            return new PersistentCookieStore(context);
        }
    }
}
