package jp.quatenex.android.common.login.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences に保存される CookieStore。ログインクッキーをプロセスをまたいで保持する。
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_COOKIE = "loginCookieStore";

    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_COOKIE, Context.MODE_PRIVATE);
    }

    private static String keyOf(Cookie cookie) {
        return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        if (cookie == null) {
            return;
        }
        String key = keyOf(cookie);
        if (cookie.isExpired(new Date())) {
            prefs.edit().remove(key).commit();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("version", cookie.getVersion());
            json.put("secure", cookie.isSecure());
            if (cookie.getExpiryDate() != null) {
                json.put("expiry", cookie.getExpiryDate().getTime());
            }
            prefs.edit().putString(key, json.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setVersion(json.optInt("version"));
                cookie.setSecure(json.optBoolean("secure"));
                if (json.has("expiry")) {
                    cookie.setExpiryDate(new Date(json.getLong("expiry")));
                }
                cookies.add(cookie);
            } catch (JSONException e) {
                // A broken entry is skipped.
            }
        }
        return cookies;
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = false;
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator<Cookie> it = getCookies().iterator(); it.hasNext();) {
            Cookie cookie = it.next();
            if (cookie.isExpired(date)) {
                editor.remove(keyOf(cookie));
                removed = true;
            }
        }
        editor.commit();
        return removed;
    }

    @Override
    public synchronized void clear() {
        prefs.edit().clear().commit();
    }

    @Override
    public String toString() {
        return getCookies().toString();
    }
}
