/*
 * History categories, each with a storage name, a maximum entry count and a line count. Enum
 * constants exist once per process, so setHistoryMax changes the STAMP limit for every user of it.
 */
package jp.quatenex.pick.android.camera.deco.model;

public enum HistoryType {
	STAMP("stamp", 100, 5),
	MYSTAMP_PHOTO("mystamp_photo_new", 100, 0),
	MYSTAMP_PHOTO_OLD("mystamp_photo", 100, 0),
	MYSTAMP_DATE("mystamp_date", 30, 0),
	MYSTAMP_MANUAL("mystamp_manual", 100, 0),
	MYSTAMP_BRUSH("mystamp_brush", 100, 0),
	MYSTAMP_TEXT("mystamp_text", 100, 0),
	BRUSH("brush", 100, 2),
	COLOR("color", 8, 0),
	OUT_LINE_COLOR("stroke_color", 8, 0),
	COLLAGE_FREE_BG_COLOR("collage_free_bg_color", 8, 0),
	COLLAGE_FREE_BORDER_COLOR("collage_free_border_color", 8, 0),
	COLLAGE_FREE_SHADOW_COLOR("collage_free_shadow_color", 8, 0),
	COLLAGE_GRID_BORDER_COLOR("collage_grid_border_color", 8, 0),
	COLLAGE_GRID_INNER_BORDER_COLOR("collage_grid_inner_border_color", 8, 0);
	
	public String typeName;
	public int max;
	public int maxLine;
	
	private HistoryType(String typeName, int max, int maxLine) {
		this.typeName = typeName;
		this.max = max;
		this.maxLine = maxLine;
	}
	
	public static void setHistoryMax(int max) {
		STAMP.max = max;
	}
	
	public boolean isMyStamp() {
		// Matches by typeName, so it is true only for MYSTAMP_PHOTO, MYSTAMP_PHOTO_OLD,
		// MYSTAMP_DATE and MYSTAMP_MANUAL, while MYSTAMP_BRUSH and MYSTAMP_TEXT give false.
		return typeName.equals(MYSTAMP_PHOTO.typeName) || typeName.equals(MYSTAMP_DATE.typeName) || typeName.equals(MYSTAMP_MANUAL.typeName) || typeName.equals(MYSTAMP_PHOTO_OLD.typeName);
	}
}
