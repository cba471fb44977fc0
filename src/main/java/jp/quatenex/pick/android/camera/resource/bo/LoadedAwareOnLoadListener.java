/*
 * Listener base that records whether onDataLoaded has run; subclasses that override it call super
 * to keep the flag set.
 */
package jp.quatenex.pick.android.camera.resource.bo;

abstract class LoadedAwareOnLoadListener implements OnLoadListener {
	private boolean loaded = false;

	public boolean isLoaded() {
		return loaded;
	}

	protected void setLoaded() {
		this.loaded = true;
	}

	@Override
	public void onDataLoaded() {
		setLoaded();
	}

}
