/*
 * The crop presets, each with a nominal X:Y aspect, an icon resource and its own rule for output
 * pixel size. Every rule uses 640 as the base edge for MEDIUM and 1280 for any other resolution
 * type. FREE and USER_DEFINE carry 0:0 and size purely from the wR and hR passed in, and
 * USER_DEFINE delegates to FREE.
 */
package jp.quatenex.pick.android.camera.crop.model;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;

public enum CropRatio {
	/**
	 * Always square at the base edge; wR and hR are ignored.
	 */
	ONE_TO_ONE(1, 1, R.drawable.camera_album_icon_ratio1) {
		@Override
		public Size getOutputSize(ResolutionType resolutionType, int wR, int hR) {
			int width = resolutionType == ResolutionType.MEDIUM ? 640 : 1280;
			int height = resolutionType == ResolutionType.MEDIUM ? 640 : 1280;
			return new Size(width, height);
		}
	},
	
	/**
	 * Width is the base edge and height is base*hR/wR, truncated. Example: 4:3 at MEDIUM gives
	 * 640x480.
	 */
	FOUR_TO_THREE(4, 3, R.drawable.camera_album_icon_ratio3) {
		@Override
		public Size getOutputSize(ResolutionType resolutionType, int wR, int hR) {
			int width = resolutionType == ResolutionType.MEDIUM ? 640 : 1280;
			float ratio = (float)hR / (float)wR;
			int height = (int)((float)(resolutionType == ResolutionType.MEDIUM ? 640 : 1280) * ratio);
			return new Size(width, height);
		}
    },
    
    /**
     * Height is the base edge and width is base*wR/hR, truncated. Example: 3:4 at a non-MEDIUM
     * type gives 960x1280.
     */
    THREE_TO_FOUR(3, 4, R.drawable.camera_album_icon_ratio2) {
    	@Override
		public Size getOutputSize(ResolutionType resolutionType, int wR, int hR) {
			float ratio = (float)wR / (float)hR;
			int width = (int)((float)(resolutionType == ResolutionType.MEDIUM ? 640 : 1280) * ratio);
			int height = resolutionType == ResolutionType.MEDIUM ? 640 : 1280;
			return new Size(width, height);
		}
    },
    
    /**
     * The longer side gets the base edge and the other side scales proportionally; equal sides
     * take the width branch. Example: 16:9 at MEDIUM gives 640x360.
     */
    FREE(0, 0, R.drawable.camera_album_icon_ratio4) {
    	@Override
		public Size getOutputSize(ResolutionType resolutionType, int wR, int hR) {
			int width, height;
			if(wR >= hR) {
				width = resolutionType == ResolutionType.MEDIUM ? 640 : 1280;
				float ratio = (float)hR / (float)wR;
				height = (int)(width * ratio);
			} else {
				height = resolutionType == ResolutionType.MEDIUM ? 640 : 1280;
				float ratio = (float)wR / (float)hR;
				width = (int)(height * ratio);
			}
			
			return new Size(width, height);
		}
	},
	
	USER_DEFINE(0, 0, 0) {
		@Override
		public Size getOutputSize(ResolutionType resolutionType, int wR, int hR) {
			return FREE.getOutputSize(resolutionType, wR, hR);
		}
	},
	;
	
	/**
	 * Free-mode limits read by CropRatioUtil: a short-to-long side ratio of 9/16, or 0.5625.
	 */
	public static final int FREE_MODE_MIN_RATIO = 9;
	public static final int FREE_MODE_MAX_RATIO = 16;
	
	public int aspectX;
	public int aspectY;
	public int iconId;
	
	private CropRatio(int aspectX, int aspectY, int iconId) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.iconId = iconId;
	}
	
	public abstract Size getOutputSize(ResolutionType resolutionType, int wR, int hR);
}
