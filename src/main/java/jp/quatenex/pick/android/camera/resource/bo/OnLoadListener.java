/*
 * Callback for a load: onDataLoaded on success, onException with the failure.
 */
package jp.quatenex.pick.android.camera.resource.bo;

public interface OnLoadListener {
	
	void onDataLoaded();
	
	void onException(Exception e);
	
}
