/*
 * Base activity that hands creation, resume, pause and instance-state saving and restoring to a
 * BaseActivityHelper. It logs the other lifecycle steps and times layout inflation when AppConfig
 * reports debug mode. Any options-menu selection runs the LibraryStrategy bean's settings action.
 * The helper is only built in onCreate, so every later callback that uses it depends on subclasses
 * calling super.onCreate first.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.android.camera.common.helper.BaseActivityHelper;
import jp.quatenex.pick.camera.R;

public class BaseActivity extends Activity {

	BaseActivityHelper baseActivityHelper;
    public final static LogObject LOG = new LogObject("njapp");

    /**
     * Read once in onCreate and passed to the helper's constructor; subclasses override it to pass
     * false instead.
     */
    protected boolean useDownloadBroadcastHelper() {
    	return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be built before helper.onCreate and before any onResume, onPause or state callback,
        // because those dereference this field.
        baseActivityHelper = new BaseActivityHelper(this, useDownloadBroadcastHelper());
		baseActivityHelper.onCreate();
    }
    
    @Override
    public void finish() {
    	if(AppConfig.isDebug()) LOG.info("=== finish " + this);
		super.finish();
	}
    
    @Override
    public void setContentView(int layoutResID) {
    	// The profiler is created before inflation so its tock measures super.setContentView; only
    	// the report is limited to debug mode.
    	HandyProfiler profiler = new HandyProfiler(LOG);
		super.setContentView(layoutResID);
		if(AppConfig.isDebug()) profiler.tockWithInfo("=== setContentView " + this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.basic_menu, menu);
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every menu item, whatever its id, leads to the settings action, which is given null as
		// its second argument.
		BeanContainer con = BeanContainerImpl.instance();
		con.getBean(LibraryStrategy.class).onClickSettingsBtn(this, null);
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
		if(AppConfig.isDebug()) LOG.debug("=== onStart " + this);
	}
    
    @Override
	protected void onStop() {
		super.onStop();
		if(AppConfig.isDebug()) LOG.debug("=== onStop " + this);
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if(AppConfig.isDebug()) LOG.info("=== onDestroy " + this);
		
	}
    
    @Override
    protected void onPause() {
		super.onPause();
		baseActivityHelper.onPause();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The helper reads the bundle before the framework restores view state.
		baseActivityHelper.onRestoreInstanceState(savedInstanceState);
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// The helper writes into outState before the framework adds its own entries.
    	baseActivityHelper.onSaveInstanceState(outState);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onBackPressed() {
		if(AppConfig.isDebug()) LOG.debug("=== onBackPressed " + this);
		// Back only calls finish and skips super.onBackPressed, so the debug log in finish still
		// runs.
		finish();
    }
}
