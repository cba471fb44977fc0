/*
 * Listener that ignores both load completion and exceptions, for callers that need no callback.
 */
package jp.quatenex.pick.android.camera.resource.bo;

public class EmptyOnLoadListener implements OnLoadListener {

	@Override
	public void onDataLoaded() {
	}

	@Override
	public void onException(Exception e) {
	}

}
