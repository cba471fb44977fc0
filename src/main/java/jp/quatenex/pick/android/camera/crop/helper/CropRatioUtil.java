/*
 * Tracks which crop ratio is selected for a bitmap and the two sizes tied to it: aspectRatio holds
 * the preset's nominal ratio, while effectiveAspectRatio holds the bitmap's own dimensions when
 * the bitmap already matches the preset, or the free-mode default size. init sets the starting
 * state, either from a fixed wrapper or by measuring the bitmap. toggleCropRatio cycles 1:1, 4:3,
 * 3:4, free and back to 1:1, sending one analytics event per press. getOutputSize passes the right
 * pair to the CropRatio constant to get pixel dimensions, and the Size getters return a new Size
 * built from the stored field rather than the field itself.
 */
package jp.quatenex.pick.android.camera.crop.helper;

import jp.quatenex.pick.android.camera.activity.param.CropRatioWrapper;
import jp.quatenex.pick.android.camera.crop.model.CropRatio;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class CropRatioUtil {
	private CropRatio cropRatio;
	private Size aspectRatio;
	private Size effectiveAspectRatio;
	
	/**
	 * Starts at 1:1 with both sizes 1x1, so the getters return usable values even before init is
	 * called.
	 */
	public CropRatioUtil() {
		cropRatio = CropRatio.ONE_TO_ONE;
		aspectRatio = new Size(CropRatio.ONE_TO_ONE.aspectX, CropRatio.ONE_TO_ONE.aspectY);
		effectiveAspectRatio = new Size(CropRatio.ONE_TO_ONE.aspectX, CropRatio.ONE_TO_ONE.aspectY);
	}
	
	/**
	 * With no fixed wrapper, the short-to-long side ratio picks the preset: 0.99 to 1.01 is 1:1,
	 * 0.74 to 0.76 is 4:3 or 3:4 depending on orientation, and anything else is free. Example:
	 * 3000x4000 gives 0.75 and portrait, so THREE_TO_FOUR with aspectRatio 3x4 and
	 * effectiveAspectRatio 3000x4000.
	 */
	public void init(CropRatioWrapper fixedCropRatioWrapper, int bitmapWidth, int bitmapHeight) {
		if(fixedCropRatioWrapper != null) {
			cropRatio = fixedCropRatioWrapper.cropRatio;
			aspectRatio.set(fixedCropRatioWrapper.aspectX, fixedCropRatioWrapper.aspectY);
			effectiveAspectRatio.set(fixedCropRatioWrapper.aspectX, fixedCropRatioWrapper.aspectY);
		} else {
			float ratio = (float)Math.min(bitmapWidth, bitmapHeight) / (float)Math.max(bitmapWidth, bitmapHeight);
			if(ratio >= 0.99f && ratio <= 1.01f) { // 1:1
				cropRatio = CropRatio.ONE_TO_ONE;
				aspectRatio.set(cropRatio.aspectX, cropRatio.aspectY);
				// The exact bitmap size is kept here, but getOutputSize reads effectiveAspectRatio
				// only in FREE and USER_DEFINE modes.
				effectiveAspectRatio.set(bitmapWidth, bitmapHeight);
			} else if(ratio >= 0.74f && ratio <= 0.76f) { // 3:4, 4:3
				if(bitmapWidth > bitmapHeight) {
					cropRatio = CropRatio.FOUR_TO_THREE;
				} else {
					cropRatio = CropRatio.THREE_TO_FOUR;
				}
				aspectRatio.set(cropRatio.aspectX, cropRatio.aspectY);
				effectiveAspectRatio.set(bitmapWidth, bitmapHeight);
			} else { // 자유
				cropRatio = CropRatio.FREE;
				Size ratioSize = getFreeModeDefaultRatio(bitmapWidth, bitmapHeight);
				aspectRatio.set(ratioSize.width, ratioSize.height);
				effectiveAspectRatio.set(ratioSize.width, ratioSize.height);
			}
		}
	}
	
	public CropRatio getCropRatio() {
		return cropRatio;
	}
	
	/**
	 * Writes the saved values into the existing Size fields through set instead of replacing the
	 * field references.
	 */
	public void restoreCropRatio(CropRatio cropRatio, Size aspectRatio, Size effectiveAspectRatio) {
		this.cropRatio = cropRatio;
		this.aspectRatio.set(aspectRatio);
		this.effectiveAspectRatio.set(effectiveAspectRatio);
	}
	
	/**
	 * Puts the same pair into both sizes and leaves cropRatio unchanged, so output sizing uses
	 * this ratio whichever mode is active.
	 */
	public void setAspectRatio(int aspectX, int aspectY) {
		aspectRatio.set(aspectX, aspectY);
		effectiveAspectRatio.set(aspectX, aspectY);
	}
	
	public Size getAspectRatio() {
		return new Size(aspectRatio);
	}
	
	public Size getEffectiveAspectRatio() {
		return new Size(effectiveAspectRatio);
	}
	
	public boolean isFreeRatio() {
		return cropRatio == CropRatio.FREE;
	}
	
	public int getCropRatioIconId() {
		return cropRatio.iconId;
	}
	
	/**
	 * FREE and USER_DEFINE size the output from effectiveAspectRatio, and the fixed presets use
	 * the nominal aspectRatio. Example: FREE with 1000x1600 at MEDIUM gives height 640 and width
	 * 640*0.625 = 400.
	 */
	public Size getOutputSize(ResolutionType resolutionType) {
		int wR, hR;
		if(cropRatio == CropRatio.FREE || cropRatio == CropRatio.USER_DEFINE) {
			wR = effectiveAspectRatio.width;
			hR = effectiveAspectRatio.height;
		} else {
			wR = aspectRatio.width;
			hR = aspectRatio.height;
		}
		
		return cropRatio.getOutputSize(resolutionType, wR, hR);
	}
	
	public CropRatio toggleCropRatio(int bitmapWidth, int bitmapHeight) {
		if(cropRatio == CropRatio.ONE_TO_ONE) {
			// Each event names the ratio that was active before the press, not the one being
			// switched to.
			NStatHelper.sendEvent("cmr_crp", "ratio11button");

			cropRatio = CropRatio.FOUR_TO_THREE;
			setFourToThreeAspectRatio(cropRatio.aspectX, cropRatio.aspectY, bitmapWidth, bitmapHeight);
		} else if(cropRatio == CropRatio.FOUR_TO_THREE) {
			NStatHelper.sendEvent("cmr_crp", "ratio43button");
			cropRatio = CropRatio.THREE_TO_FOUR;
			setThreeToFourAspectRatio(cropRatio.aspectX, cropRatio.aspectY, bitmapWidth, bitmapHeight);
		} else if(cropRatio == CropRatio.THREE_TO_FOUR) {
			NStatHelper.sendEvent("cmr_crp", "ratio34button");

			cropRatio = CropRatio.FREE;
			// Entering free mode resets both sizes to the bitmap's free-mode default, discarding
			// any ratio set earlier with setAspectRatio.
			Size ratioSize = getFreeModeDefaultRatio(bitmapWidth, bitmapHeight);
			aspectRatio.set(ratioSize.width, ratioSize.height);
			effectiveAspectRatio.set(ratioSize.width, ratioSize.height);
		} else if(cropRatio == CropRatio.FREE) {
			NStatHelper.sendEvent("cmr_crp", "ratiofreebutton");
			cropRatio = CropRatio.ONE_TO_ONE;
			setOneToOneAspectRatio(cropRatio.aspectX, cropRatio.aspectY, bitmapWidth, bitmapHeight);
		}
		
		return cropRatio;
	}
	
	/**
	 * effectiveAspectRatio takes the bitmap's dimensions only when the bitmap is within 1% of
	 * square; otherwise it copies the nominal 1x1.
	 */
	private void setOneToOneAspectRatio(int aspectX, int aspectY, int bitmapWidth, int bitmapHeight) {
		float ratio = (float)Math.min(bitmapWidth, bitmapHeight) / (float)Math.max(bitmapWidth, bitmapHeight);
		aspectRatio.set(aspectX, aspectY);
		if(ratio >= 0.99f && ratio <= 1.01f) {
			effectiveAspectRatio.set(bitmapWidth, bitmapHeight);
		} else {
			effectiveAspectRatio.set(aspectRatio);
		}
	}
	
	/**
	 * Same as the 4:3 case but also requires a portrait bitmap. Example: 4000x3000 has ratio 0.75
	 * but is landscape, so effectiveAspectRatio falls back to 3x4.
	 */
	private void setThreeToFourAspectRatio(int aspectX, int aspectY, int bitmapWidth, int bitmapHeight) {
		float ratio = (float)Math.min(bitmapWidth, bitmapHeight) / (float)Math.max(bitmapWidth, bitmapHeight);
		aspectRatio.set(cropRatio.aspectX, cropRatio.aspectY);
		if(ratio >= 0.74f && ratio <= 0.76f && bitmapWidth < bitmapHeight) {
			effectiveAspectRatio.set(bitmapWidth, bitmapHeight);
		} else {
			effectiveAspectRatio.set(aspectRatio);
		}
	}
	
	/**
	 * Uses the bitmap's dimensions only for a landscape bitmap near 0.75; otherwise it uses the
	 * nominal 4x3.
	 */
	private void setFourToThreeAspectRatio(int aspectX, int aspectY, int bitmapWidth, int bitmapHeight) {
		float ratio = (float)Math.min(bitmapWidth, bitmapHeight) / (float)Math.max(bitmapWidth, bitmapHeight);
		aspectRatio.set(cropRatio.aspectX, cropRatio.aspectY);
		if(ratio >= 0.74f && ratio <= 0.76f && bitmapWidth > bitmapHeight) {
			effectiveAspectRatio.set(bitmapWidth, bitmapHeight);
		} else {
			effectiveAspectRatio.set(aspectRatio);
		}
	}
	
	/**
	 * Keeps the bitmap's own size when its short/long ratio is at least 9/16 minus 0.01 (0.5525).
	 * Narrower bitmaps are clamped to 9x16 if portrait or 16x9 otherwise. Example: 1000x3000 gives
	 * 0.333, so it becomes 9x16, while 1000x1500 gives 0.667 and stays 1000x1500.
	 */
	private Size getFreeModeDefaultRatio(int bitmapWidth, int bitmapHeight) {
		float ratio = (float)Math.min(bitmapWidth, bitmapHeight) / (float)Math.max(bitmapWidth, bitmapHeight);
		float minCriteriaRatio = (float)CropRatio.FREE_MODE_MIN_RATIO / (float)CropRatio.FREE_MODE_MAX_RATIO;
		float maxCriteriaRatio = (float)CropRatio.FREE_MODE_MAX_RATIO / (float)CropRatio.FREE_MODE_MIN_RATIO;
		// 계산의 오차를 위해 0.01정도 더해준다
		if(ratio < minCriteriaRatio - 0.01f || ratio > maxCriteriaRatio + 0.01f) {
			if(bitmapHeight > bitmapWidth) {
				return new Size(CropRatio.FREE_MODE_MIN_RATIO, CropRatio.FREE_MODE_MAX_RATIO);
			} else {
				return new Size(CropRatio.FREE_MODE_MAX_RATIO, CropRatio.FREE_MODE_MIN_RATIO);
			}
		} else {
			return new Size(bitmapWidth, bitmapHeight);
		}
	}
	
}
