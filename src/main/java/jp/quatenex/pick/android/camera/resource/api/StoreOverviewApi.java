/*
 * Contract for loading the store list, asking whether a load has completed, and reading the loaded
 * stores.
 */
package jp.quatenex.pick.android.camera.resource.api;

import java.util.List;

import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.model.Store;

public interface StoreOverviewApi {
    void load(OnLoadListener listener);

    boolean isLoaded();

    List<Store> getList();
}
