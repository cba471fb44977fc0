/*
 * Shows a special-thanks web page: onCreate gives a WebviewHelper the title resource and a URL
 * built from the current server type's static server, key presses go to the helper first, and the
 * refresh menu item reloads that URL. It also supplies the error view group that
 * ExceptionViewHelper.ErrorView asks for.
 */
package jp.quatenex.pick.android.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.share.helper.WebviewHelper;

public class SettingCameraSpecialThanksActivity extends Activity implements ExceptionViewHelper.ErrorView {

	private WebviewHelper helper;

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, SettingCameraSpecialThanksActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new WebviewHelper(this, R.string.setting_special_thanks, buildUrl(), true);
	}

	private String buildUrl() {
		// Rebuilt on each call, so a refresh uses whatever static server ServerTypeHelper reports
		// at that moment.
		return ServerTypeHelper.getserverType().getStaticServer() + "/font/specialthanks";
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The helper sees each key first; only keys it does not consume fall through to default
		// Activity handling.
		return helper.onKeyDown(keyCode) ? true: super.onKeyDown(keyCode, event);
	}
	
	@Override
	public ViewGroup getErrorViewGroup() {
		return (ViewGroup) findViewById(R.id.exception_layout);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId() ){
		case R.id.refresh_menu:
			helper.loadUrl(buildUrl());
			break;
		}
		// Super is still called after a refresh, so the selection also reaches default handling.
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_only_menu, menu);
		return true;
	}
	
}
