/*
 * Result wrapper typed to carry a StampCategoryListContainer.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import jp.quatenex.pick.android.camera.resource.model.ResultContainer;

public class StampResultContainer extends ResultContainer<StampCategoryListContainer> {
    
}
