/*
 * Lets an object report the ResourceType it belongs to.
 */
package jp.quatenex.pick.android.camera.common.attribute;

import jp.quatenex.pick.android.camera.common.model.ResourceType;

public interface ResourceTypeAware {
    ResourceType getResourceType();
}
