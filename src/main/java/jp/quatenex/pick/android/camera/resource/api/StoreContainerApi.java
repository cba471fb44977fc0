/*
 * Contract for loading one store's stamp section summaries by store id and reading them
 * afterwards.
 */
package jp.quatenex.pick.android.camera.resource.api;

import java.util.List;

import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;

public interface StoreContainerApi {
    void load(int storeId, OnLoadListener listener);
    List<StampSectionSummary> getList();
}
