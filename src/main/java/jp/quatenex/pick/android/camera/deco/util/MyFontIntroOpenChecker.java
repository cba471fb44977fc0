/*
 * Keeps one boolean in its own SharedPreferences file under the key firstInstanced, read as false
 * until written. setIntroOpenInfo passes the check-then-save to HandyExecutor, so the value may
 * land after the call returns.
 */
package jp.quatenex.pick.android.camera.deco.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.pick.android.common.helper.HandyExecutor;

public class MyFontIntroOpenChecker {
    
    static final String PREFS_MY_FONT_INTRO_OPEN_INFO = "myFontIntroOpenInfo";
    static final String PREF_IS_INTRO_OPENED = "firstInstanced";
    
    private Context context;
    
    public MyFontIntroOpenChecker(Context _c) {
        this.context = _c;
    }
    
    public boolean isIntroOpened() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MY_FONT_INTRO_OPEN_INFO,
                Context.MODE_MULTI_PROCESS);
        
        return prefs.getBoolean(PREF_IS_INTRO_OPENED, false);
    }
    public void setIntroOpenInfo(final boolean opened) {
        HandyExecutor.execute(new Runnable() {

            public void run() {
                // Skips the save once true is stored, so the flag cannot be set back to false this
                // way; only a stored false can be overwritten.
                if(!isIntroOpened()) {
                    saveIntroOpenInfo(opened);
                }
            }
        });
    }

    private void saveIntroOpenInfo(boolean opened) {
        SharedPreferences.Editor e = 
        context.getSharedPreferences(PREFS_MY_FONT_INTRO_OPEN_INFO,
                Context.MODE_MULTI_PROCESS).edit();
        
        e.putBoolean(PREF_IS_INTRO_OPENED, opened);
        e.commit();
    }
}
