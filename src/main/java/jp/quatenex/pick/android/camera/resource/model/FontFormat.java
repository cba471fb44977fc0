/*
 * Supported font file formats, each with a stored index and a file extension.
 */
package jp.quatenex.pick.android.camera.resource.model;

public enum FontFormat {
	TTF(0, ".ttf"),
	OTF(1, ".otf"),
	;
	public int idx;
	public String extension;
	private FontFormat(int idx, String extension) {
		this.idx = idx;
		this.extension = extension;
	}
	
	public int getValue() {
		return idx;
	}
	
	/**
	 * An unknown index, such as 5, falls back to TTF instead of failing.
	 */
	public static FontFormat getFontFormatFromValue(int idx) {
		for (FontFormat fontFormat : FontFormat.values()) {
			if (fontFormat.getValue() == idx) {
				return fontFormat;
			}
		}
		return FontFormat.TTF;
	}

}
