/*
 * Keeps cookies in a concurrent map and mirrors every change into a private SharedPreferences
 * file, storing one JSON string under the same key as the map entry. Writers are synchronized and
 * commit each edit at once. getCookies reads the map without the lock and returns a copy, so
 * callers can't change the store through the list.
 */
package jp.quatenex.android.common.login.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences に保存される CookieStore。ログインクッキーをプロセスをまたいで保持する。
 * 作成時に保存済みのクッキーを読み込み、変更のたびに保存する。
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_COOKIE = "loginCookieStore";

    private final SharedPreferences prefs;

    /**
     * Keyed by keyOf, so a cookie with the same name, domain and path replaces the older one.
     */
    private final Map<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();

    public PersistentCookieStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_COOKIE, Context.MODE_PRIVATE);
        // Each stored value is taken to be a string written by encode. An entry that fails to
        // parse is left out of the map but stays in the file.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Cookie cookie = decode((String) entry.getValue());
            if (cookie != null) {
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    private static String keyOf(Cookie cookie) {
        // Example: name "sid", domain "host", path "/" gives "sid@host/". There is no separator
        // between domain and path.
        return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        if (cookie == null) {
            return;
        }
        String key = keyOf(cookie);
        // An expired cookie works as a delete and is not stored; a server clears a cookie this
        // way.
        if (cookie.isExpired(new Date())) {
            cookies.remove(key);
            prefs.edit().remove(key).commit();
        } else {
            cookies.put(key, cookie);
            prefs.edit().putString(key, encode(cookie)).commit();
        }
    }

    @Override
    public List<Cookie> getCookies() {
        return new ArrayList<Cookie>(cookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = false;
        SharedPreferences.Editor editor = prefs.edit();
        // Removing through the iterator keeps the walk valid. All removals go into one editor that
        // is committed once.
        for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Cookie> entry = it.next();
            if (entry.getValue().isExpired(date)) {
                it.remove();
                editor.remove(entry.getKey());
                removed = true;
            }
        }
        // Commits even when nothing was removed; the return value tells whether anything was.
        editor.commit();
        return removed;
    }

    @Override
    public synchronized void clear() {
        cookies.clear();
        prefs.edit().clear().commit();
    }

    private static String encode(Cookie cookie) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("version", cookie.getVersion());
            json.put("secure", cookie.isSecure());
            // A session cookie has no expiry date, so no "expiry" field is written and decode
            // leaves the date null.
            if (cookie.getExpiryDate() != null) {
                json.put("expiry", cookie.getExpiryDate().getTime());
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A broken entry gives null and is skipped. */
    private static Cookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Only "name" is required. Missing optional fields fall back to null, 0 or false.
            BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
            cookie.setDomain(json.optString("domain", null));
            cookie.setPath(json.optString("path", null));
            cookie.setVersion(json.optInt("version"));
            cookie.setSecure(json.optBoolean("secure"));
            if (json.has("expiry")) {
                cookie.setExpiryDate(new Date(json.getLong("expiry")));
            }
            return cookie;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getCookies().toString();
    }
}
