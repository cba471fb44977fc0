package jp.quatenex.pick.android.camera.resource.bo;

import jp.quatenex.pick.android.camera.resource.model.stamp.StoreOverviewContainer;

/**
 * Store overview for one store id, which must be set before load.
 */
public interface StoreContainerBo extends OverviewBo<StoreOverviewContainer> {

	void setStoreId(int storeId);

}
