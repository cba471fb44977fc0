/*
 * Holds the frame picker's mutable, package-visible state. FrameAdapter reads paused, thumbnail,
 * indicatedFrame and itemGap directly from it. Aspect ratio, deco type and crop mode are forwarded
 * to the DecoModel.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.resource.model.BaseFrame;

public class FrameControllerModel {
	int outerPadding;
	int itemGap;
	boolean hideManualLayoutByLongPress;
	boolean rotationReserved = false;

	FramePropertyModel selectedFrame;
	FramePropertyModel prevFrame;
	String prevFrameName;
	/**
	 * A null value means no frame is indicated, and FrameAdapter then shows the indicator on the
	 * no-frame cell instead.
	 */
	FramePropertyModel indicatedFrame;
	DecoImageProperties prevDecoProperties;

	int savedChildCount;
	int savedListPosition;
	boolean detailPropertiesSaved;
	boolean longPressed;
	HorizontalListView.ScrollPosition lastPosition;

	/**
	 * While true, FrameAdapter reports zero items.
	 */
	boolean paused;
	
	SafeBitmap thumbnail = new SafeBitmap();
	/**
	 * Starts out as the very same object as thumbnail, not a copy.
	 */
	SafeBitmap lastThumbnail = thumbnail;
	DecoModel decoModel;
	
	public FrameControllerModel(DecoModel decoModel) {
		this.decoModel = decoModel;
	}
	
	AspectRatio getAspectRatio() {
		return decoModel.getAspectRatio();
	}
	
	DecoType getCurrentDecoType() {
		return decoModel.getCurrentDecoType();
	}
	
	/**
	 * Each selected-frame accessor dereferences selectedFrame, so a frame must be selected first;
	 * with none they throw NullPointerException.
	 */
	String getSelectedFrameImageUrl(AspectRatio aspectRatio) {
		return this.selectedFrame.getImageUrl(aspectRatio);
	}
	
	String getSelectedFrameThumbImageUrl() {
		return this.selectedFrame.getThumbImageUrl(decoModel.getAspectRatio());
	}
	
	DecoImageProperties getSelectedFrameDecoProperties() {
		return this.selectedFrame.decoImageProperty;
	}
	
	boolean isSelectedFramePropertiesChanged() {
		return this.selectedFrame.decoImageProperty.isPropertiesChanged();
	}
	
	boolean needSelectedFrameApplyBHST() {
		return selectedFrame.decoImageProperty.needToApplyBHST();
	}
	
	BaseFrame.FrameType getSelectedFrameType() {
		return selectedFrame.getFrameType();
	}
	
	boolean isDecoCropMode() {
	    return decoModel.isCropMode();
	}
}
