/*
 * FragmentActivity counterpart of BaseActivity, for screens built from support-library fragments.
 * It keeps the same menu inflation, the same settings action for any selected item, and the same
 * timed setContentView, but has no helper. Its lifecycle overrides only log. Here finish and
 * setContentView check AppConfig.isDebug before logging, while the other lifecycle messages are
 * written through LOG.debug without that check.
 */
package jp.quatenex.pick.android.camera.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.camera.R;

public class BaseFragmentActivity extends FragmentActivity {
	
	/**
	 * Same "njapp" tag as BaseActivity, but package-private rather than public.
	 */
	final static LogObject LOG = new LogObject("njapp");
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("=== activity.onCreate " + this);
    }
	
	@Override
    public void setContentView(int layoutResID) {
    	// Built before inflation so the debug report covers the time spent in
    	// super.setContentView.
    	HandyProfiler profiler = new HandyProfiler(LOG);
    	super.setContentView(layoutResID);
		if(AppConfig.isDebug()) profiler.tockWithInfo("=== activity.setContentView " + this);
    }
	
	@Override
    public void finish() {
		if(AppConfig.isDebug()) LOG.info("=== finish " + this);
		super.finish();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.basic_menu, menu);
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// As in BaseActivity, any menu item triggers the settings action with a null second
		// argument, and the super call still follows.
		BeanContainer con = BeanContainerImpl.instance();
		con.getBean(LibraryStrategy.class).onClickSettingsBtn(this, null);
		return super.onMenuItemSelected(featureId, item);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		LOG.debug("=== activity.onResume " + this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LOG.debug("=== activity.onStart " + this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LOG.debug("=== activity.onStop " + this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LOG.debug("=== activity.onDestroy " + this);
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		LOG.debug("=== activity.onPause " + this);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Logged before super, so the message comes before the framework restores view state.
		LOG.debug("=== activity.onRestoreInstanceState " + this);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		LOG.debug("=== activity.onSaveInstanceState " + this);
		super.onSaveInstanceState(outState);
	}
}
