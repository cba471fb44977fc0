/*
 * Binds the generic overview contract to stamp categories.
 */
package jp.quatenex.pick.android.camera.resource.api;

import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;

public interface StampOverviewApi extends GenericOverviewApi<StampCategory> {
}
