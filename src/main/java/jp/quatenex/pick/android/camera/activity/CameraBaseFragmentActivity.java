/*
 * Base activity for the camera screens: it builds a BaseActivityHelper in onCreate and hands the
 * resume, pause, save and restore lifecycle calls on to it. Finish, content-view inflation, start,
 * stop, destroy, activity results and back presses are logged only when AppConfig reports a debug
 * build. Subclasses change the helper's setup by overriding useDownloadBroadcastHelper.
 */
package jp.quatenex.pick.android.camera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.helper.BaseActivityHelper;

public class CameraBaseFragmentActivity extends FragmentActivity {
    public static final LogObject LOG = new LogObject("njapp");
    /**
     * Stays null until onCreate runs, so the resume, pause, save and restore overrides rely on
     * onCreate having run first.
     */
    BaseActivityHelper baseActivityHelper;
    
    /**
     * @return true for make helper with DownloadBroadcastHelper.
     */
    protected boolean useDownloadBroadcastHelper() {
        // Read only once, inside onCreate, so an override must give its answer before the helper
        // is built.
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate, with the flag taken from the overridable hook above.
        baseActivityHelper = new BaseActivityHelper(this, useDownloadBroadcastHelper());
        baseActivityHelper.onCreate();
    }
    
    @Override
    public void finish() {
        if (AppConfig.isDebug()) LOG.info("=== finish " + this);
        super.finish();
    }
    
    @Override
    public void setContentView(int layoutResID) {
        // Created before inflation so the profiler's tock measures only the super.setContentView
        // call.
        HandyProfiler profiler = new HandyProfiler(LOG);
        super.setContentView(layoutResID);
        if (AppConfig.isDebug()) profiler.tockWithInfo("=== setContentView " + this);
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        baseActivityHelper.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        if (AppConfig.isDebug()) LOG.debug("=== onStart " + this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (AppConfig.isDebug()) LOG.debug("=== onStop " + this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppConfig.isDebug()) LOG.info("=== onDestroy " + this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        baseActivityHelper.onPause();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The helper restores its state before the superclass restores view and fragment state.
        baseActivityHelper.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The helper writes its entries into outState before the superclass saves its own.
        baseActivityHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (AppConfig.isDebug()) LOG.info(String.format("=== onActivityResult (reqesetCode = %d, resultCode = %d, data = %s)", requestCode, resultCode, data));
    }
    
    @Override
    public void onBackPressed() {
        if (AppConfig.isDebug()) LOG.debug("=== onBackPressed " + this);
        // Calls finish directly and never calls super.onBackPressed, so the superclass's default
        // back handling is skipped.
        finish();
    }
}
