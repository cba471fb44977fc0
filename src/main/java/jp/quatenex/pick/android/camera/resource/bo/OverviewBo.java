/*
 * Contract to load, expiry-check, refresh and read a container, reporting through OnLoadListener.
 */
package jp.quatenex.pick.android.camera.resource.bo;

public interface OverviewBo<T> {

	boolean load(OnLoadListener onLoadListener);

	boolean checkExpired(OnLoadListener onLoadListener);

	T getContainer();

	boolean isContainerEmpty();

	void refresh(OnLoadListener onLoadListener);

}
