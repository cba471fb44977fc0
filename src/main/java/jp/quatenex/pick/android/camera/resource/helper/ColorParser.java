package jp.quatenex.pick.android.camera.resource.helper;

import android.graphics.Color;

import jp.quatenex.android.commons.lang.StringUtils;

/**
 * Colour codes of the resource server ("#RRGGBB", "RRGGBB" or with alpha); -1 means no colour.
 */
public class ColorParser {

	public static int getColor(String colorCode) {
		if (StringUtils.isBlank(colorCode)) {
			return -1;
		}
		String code = colorCode.trim();
		// A bare "FF0000" gets the leading "#" that Color.parseColor needs. "#FF0000" passes
		// unchanged.
		if (!code.startsWith("#")) {
			code = "#" + code;
		}
		try {
			return Color.parseColor(code);
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}
}
