/*
 * Lists three photo sharing resolutions, each with a label resource, a quality of 100, 95 or 90,
 * and a click code string.
 */
package jp.quatenex.pick.android.camera.common.model;

import jp.quatenex.pick.R;

public enum SharingPhotoResolutionType {

	HIGHEST(R.string.setting_save_resolution_highest, 100, "highest"),
	HIGH(R.string.setting_save_resolution_high, 95, "high"),
	MEDIUM(R.string.setting_save_resolution_medium, 90, "medium");

	public final int resId;
	public final int quality;
	public final String nClickCode;

	SharingPhotoResolutionType(int resId, int quality, String nClickCode) {
		this.resId = resId;
		this.quality = quality;
		this.nClickCode = nClickCode;
	}
	
}
