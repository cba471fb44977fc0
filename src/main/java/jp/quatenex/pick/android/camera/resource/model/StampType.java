/*
 * Distinguishes image and date stamps; any ordinal other than DATE's maps back to IMAGE.
 */
package jp.quatenex.pick.android.camera.resource.model;

public enum StampType {

	IMAGE, 
	DATE;
	
	public static StampType getStampTypeFromOrdinal(int ordinal) {
		
		return ((DATE.ordinal() == ordinal ) ? DATE : IMAGE);
	}
}
