/*
 * Stamp section order screen: the resource type is fixed to STAMP, and each section image is drawn
 * by that resource type's background update for the summary.
 */
package jp.quatenex.pick.android.camera.activity;

import android.view.View;
import android.widget.ImageView;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionSummary;

public class StampShopSectionOrderActivity extends AbstractShopSectionOrderActivity {

    @Override
	public void updateImageView(View layout, ImageView sectionImg, AbstractSectionSummary sectionSummary) {
	    ResourceType resourceType = getResourceType();
		resourceType.updateSectionImageViewBackground(sectionImg, sectionSummary);
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.STAMP;
	}
}
