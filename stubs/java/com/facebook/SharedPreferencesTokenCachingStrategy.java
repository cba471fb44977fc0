// Stand-in for the Facebook Android SDK 3 (com.facebook): keeps the session token in
// SharedPreferences under a cache key.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps only the token, the expiry and the permissions, and stores the permissions as one
 * comma-joined string. The SDK's strategy stores every key of the bundle together with its value
 * type.
 */
public class SharedPreferencesTokenCachingStrategy extends TokenCachingStrategy {

    private final SharedPreferences prefs;

    public SharedPreferencesTokenCachingStrategy(Context context, String cacheKey) {
        String name = cacheKey == null ? "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY" : cacheKey;
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public Bundle load() {
        String token = prefs.getString(TOKEN_KEY, null);
        if (token == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString(TOKEN_KEY, token);
        bundle.putLong(EXPIRATION_DATE_KEY, prefs.getLong(EXPIRATION_DATE_KEY, Long.MAX_VALUE));
        String permissions = prefs.getString(PERMISSIONS_KEY, "");
        bundle.putStringArrayList(PERMISSIONS_KEY, permissions.length() == 0
                ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(permissions.split(","))));
        return bundle;
    }

    @Override
    public void save(Bundle bundle) {
        ArrayList<String> permissions = bundle.getStringArrayList(PERMISSIONS_KEY);
        StringBuilder joined = new StringBuilder();
        if (permissions != null) {
            for (String permission : permissions) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(permission);
            }
        }
        prefs.edit()
                .putString(TOKEN_KEY, bundle.getString(TOKEN_KEY))
                .putLong(EXPIRATION_DATE_KEY, bundle.getLong(EXPIRATION_DATE_KEY, Long.MAX_VALUE))
                .putString(PERMISSIONS_KEY, joined.toString())
                .commit();
    }

    @Override
    public void clear() {
        prefs.edit().clear().commit();
    }
}
