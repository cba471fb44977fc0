/*
 * Keeps a per-install user id and an NNB string in the private "_commons_core_prefs"
 * SharedPreferences. With a context, getId returns the stored id, or makes one from a random UUID
 * and commits it on first use, so later calls give the same value. Without a context, each call
 * returns a fresh id that is never stored. getNNB and setNNB read and write the "lcs_NNB" key.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import jp.quatenex.android.commons.annotation.NotThreadSafe;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.util.MD5;

/**
 * 値の保存先
 */
@NotThreadSafe
public final class ValueStore {
    
    private ValueStore() {
    }

    public static String getId(Context context) {
        String id = null;
        
        // With no context the preferences cannot be reached, so two calls give two different ids.
        if (context == null) {
            // context がないので、毎回、生成しなおす
            id = generateUserId();
        } else {
            // １回生成していたら、次も保存された値を使える

            SharedPreferences pref = getSharedPreferences(context);
            id = pref.getString("nStat_user_id", (String) null);
            if (StringUtils.isEmpty(id)) {
                id = generateUserId();
                // The new id is committed at once, so the next call with any context of the same
                // app reads it back instead of generating again.
                saveUserId(pref, id);
            }
        }
        return id;
    } 

    public static String getNNB(Context context) {
        if (context != null) {
            SharedPreferences pref = getSharedPreferences(context);
            // Null is returned until setNNB has stored a value.
            return pref.getString("lcs_NNB", (String) null);
        }
        
        return null;
    }

    static void setNNB(Context context, String nnb) {
        // A null context, or a value StringUtils.isEmpty rejects, leaves the stored NNB unchanged.
        if (context != null && !StringUtils.isEmpty(nnb)) {
            SharedPreferences pref = getSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("lcs_NNB", nnb);
            // commit writes synchronously and returns only after the value is saved.
            editor.commit();
        }
    }

    
    private static String generateUserId() {
        // UUIDでもってID生成
        String uuid = UUID.randomUUID().toString();
        // The stored id is the MD5.getMD5 result for the UUID text, not the UUID itself.
        return MD5.getMD5(uuid);
    }
    
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("_commons_core_prefs", Context.MODE_PRIVATE);
    }

    private static void saveUserId(SharedPreferences pref, String id) {
        if (!StringUtils.isEmpty(id)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("nStat_user_id", id);
            editor.commit();
        }
    }
}
