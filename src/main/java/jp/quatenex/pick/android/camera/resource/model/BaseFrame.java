/*
 * Declares what a frame exposes: its name, sticker list, stretch and mask margins, frame type,
 * transparency, rendering type and new-mark date. No implementation is given here.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.util.Date;
import java.util.List;

public interface BaseFrame {
	
	public static enum FrameType {
		BOTH, //top + bottom
		SEPARATED, //top / bottom
	}
	
	public abstract String getName();
	public abstract List<FrameSticker> getStickerList();
	public abstract FrameStretchMargin getStretchMargin();
	public abstract FrameRectMaskMargin getRectMaskMargin();
	public abstract FrameType getFrameType();
	public abstract int getTransparency();
	public abstract FrameRenderingType getRenderingType();
	public abstract Date getNewMarkDate();
}
