/*
 * Stamp overview contract: overview loading, a dirty flag and ProductPriceMap extra data.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;

public interface StampOverviewBo extends OverviewBo<StampOverviewContainer>, AbleToSetDirty, OverviewExtraData<ProductPriceMap> {

}
