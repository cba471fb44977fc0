/*
 * Lists the two camera aspect ratios, each with the drawable for its selector button.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import jp.quatenex.pick.camera.R;

public enum AspectRatioType {
    ONE_TO_ONE(R.drawable.camera_selector_ratio1_btn),
    FOUR_TO_THREE(R.drawable.camera_selector_ratio4_btn);
    
    public int btnDrawable;
    
    private AspectRatioType(int btnDrawable) {
		this.btnDrawable = btnDrawable;
	}
    
	/**
	 * Case-insensitive name match, so "one_to_one" gives ONE_TO_ONE; null or any unknown name
	 * falls back to FOUR_TO_THREE.
	 */
	public static AspectRatioType getType(String typeName) {
        for (AspectRatioType type : AspectRatioType.values()) {
            if (type.toString().equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return AspectRatioType.FOUR_TO_THREE;
    }
}
