package jp.quatenex.gallery.android.camera;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Activity events that the camera activity hands on to its camera fragment. The key and back
 * methods return true when the fragment handled the event.
 */
public interface FragmentActivityEventListener {
	/**
	 * A false result means the fragment did not use the event, so the activity handles it itself.
	 */
	public boolean onBackPressed();
	public boolean onKeyDown(int keyCode, KeyEvent event);
	public boolean onKeyUp(int keyCode, KeyEvent event);
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void onPageChanged(int currentPage);
}
