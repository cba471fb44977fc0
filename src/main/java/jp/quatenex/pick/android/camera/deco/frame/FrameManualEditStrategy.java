/*
 * Connects the manual image edit menu to the frame controller. getOriginalBitmap renders the
 * selected frame at the preview size and stores that selection, which setBitmap then uses to hand
 * edited bitmaps back to the controller; the other calls delegate to FrameController or handle
 * menu visibility.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.preference.TooltipPreferenceBoImpl;
import jp.quatenex.pick.android.camera.common.tooltip.SmartTooltipType;
import jp.quatenex.pick.android.camera.deco.controller.ManualEditStrategy;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.camera.R;

public class FrameManualEditStrategy implements ManualEditStrategy {

	private FrameController frameCtl;
	private ViewGroup parent;
	private DecoModel decoModel;
	private FrameMaker frameMaker;
	private FramePropertyModel frameProperty;

	public FrameManualEditStrategy(FrameController frameCtl, ViewGroup parent, DecoModel decoModel) {
		this.frameCtl = frameCtl;
		this.parent = parent;
		this.decoModel = decoModel;

		frameMaker = new FrameMaker();
	}

	@Override
	public SafeBitmap getOriginalBitmap() {

		// Caches the selection in the field that setBitmap checks, so setBitmap has no effect
		// until this has run with a frame selected.
		frameProperty = frameCtl.getSelectedFrame();

		if (frameProperty == null) {
			return null;
		} else {
			// Live mode uses the controller's orientation, otherwise the rotation stored in the
			// deco model; the preview size is then taken for that rotation.
			float rotatedDegrees = frameCtl.isLiveMode() ? frameCtl.getOrientation() : decoModel.getRotatedDegrees();

			Size decoSize = decoModel.getRotatedPreviewSize(rotatedDegrees);
			return frameMaker.makeFrame(frameProperty, decoSize.width, decoSize.height, false);
		}
	}

	@Override
	public SafeBitmap getCurrentBitmap() {
		return frameCtl.getCurrentFrameBitmap();
	}

	@Override
	public void setBitmap(SafeBitmap currentImage, DecoImageProperties decoImageProperties) {
		// The properties argument is not used; the cached frameProperty supplies the image
		// properties passed to the controller.
		if (currentImage != null && frameProperty != null && frameProperty.decoImageProperty != null) {
			frameCtl.setBHSTBitmap(currentImage, frameProperty);
		}
	}

	@Override
	public DecoImageProperties getImageProperties() {
		return frameCtl.getCurrentImageProperties();
	}


	@Override
	public void onCloseManualEditMenu(boolean isApply, DecoImageProperties animationProperties) {
	}

	@Override
	public void onVisibilityAnimationBefore(boolean showing) {
		// Only opening the menu does work here, clearing the tooltip flag and hiding the flip
		// button; closing does not show the button again.
		if (showing) {
			// 매뉴얼에디트 메뉴 열었을 때
			TooltipPreferenceBoImpl.instance().clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_FRAME_DETAIL.tooltipId);
			parent.findViewById(R.id.detail_flip_btn).setVisibility(View.GONE);
		}

	}

	@Override
	public void onVisibilityAnimationAfter(boolean showing, AnimationEndListener listener) {
		// No animation runs here, so the listener is notified at once.
		if (listener != null) {
			listener.onAnimationEnd();
		}
	}

	@Override
	public void reset() {
		frameCtl.resetManualMode();
	}

	@Override
	public void onFlipAnimation(AnimationEndListener listener) {
		// do nothing
	}

}
