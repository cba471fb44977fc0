/*
 * Contract for a loadable overview of cloneable items: load starts the fetch and reports through
 * the listener, and the other methods expose the result.
 */
package jp.quatenex.pick.android.camera.resource.api;

import java.util.List;

import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.model.attribute.AbleToClone;

public interface GenericOverviewApi<T extends AbleToClone> {
    void load(OnLoadListener listener);

    List<T> getList();

    String getEtag();

    boolean isLoaded();
}
