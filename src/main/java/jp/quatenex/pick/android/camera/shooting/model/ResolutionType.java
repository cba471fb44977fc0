/*
 * Lists the resolution choices for saving images. Each constant holds its settings label resource,
 * two output heights chosen by aspect ratio, a statistics item name, the int stored in
 * preferences, and sectionImageWidth. The constructor takes the 1:1 height before the 4:3 height,
 * so HIGH gives 1280 for 1:1 and 960 for 4:3. The stored ints are not in declaration order: HIGH
 * is 0, MEDIUM 1 and HIGHEST 2.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import jp.quatenex.pick.R;

public enum ResolutionType {
	HIGHEST(
			R.string.setting_save_resolution_highest, 
			5120, 
			3840, 
			"highest", 
			2, 
			2560),
	HIGH(
			R.string.setting_save_resolution_high, 
			1280, 
			960, 
			"high", 
			0, 
			1280),
	MEDIUM(
			R.string.setting_save_resolution_medium, 
			640, 
			480, 
			"medium",
			1, 
			640);
	
	public final int resId;
	public final int imageHeightAtFourToThree;
	public final int imageHeightAtOneToOne;
	public final String nstatItemName;
	public final int valueInPreference;
	public final int sectionImageWidth;
	
	private ResolutionType(int resId, int imageHeightAtOneToOne, int imageHeightAtFourToThree, String nstatItemName, int valueInPreference, int sectionImageWidth) {
		this.resId = resId;
		this.imageHeightAtFourToThree = imageHeightAtFourToThree;
		this.imageHeightAtOneToOne = imageHeightAtOneToOne;
		this.nstatItemName = nstatItemName;
		this.valueInPreference = valueInPreference;
		this.sectionImageWidth = sectionImageWidth;
	}
	
	public int getImageHeight(AspectRatioType aspectRatioType) {
		// Any ratio other than ONE_TO_ONE, including null, gets the 4:3 height. equals is called
		// on the constant, so a null argument does not throw.
		return AspectRatioType.ONE_TO_ONE.equals(aspectRatioType) ? imageHeightAtOneToOne : imageHeightAtFourToThree;
	}

	/**
	 * Linear scan over the constants. A stored value matching none of them returns defaultValue.
	 */
	public static ResolutionType getResolutionTypeFromValue(int valueInPreference, ResolutionType defaultValue) {
		for (ResolutionType resolutionType : ResolutionType.values()) {
			if (resolutionType.valueInPreference == valueInPreference) {
				return resolutionType;
			}
		}
		return defaultValue;
	}
	
	public static ResolutionType getResolutionTypeFromValue(int valueInPreference) {
		// Unknown stored values fall back to HIGH. For example, 5 gives HIGH.
		return getResolutionTypeFromValue(valueInPreference, ResolutionType.HIGH);
	}
}
