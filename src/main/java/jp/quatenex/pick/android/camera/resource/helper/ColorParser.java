package jp.quatenex.pick.android.camera.resource.helper;

import android.graphics.Color;

import jp.quatenex.android.commons.lang.StringUtils;

/**
 * Colour codes of the resource server ("#RRGGBB", "RRGGBB" or with alpha); -1 means no colour, so
 * opaque white, which parses to -1 too, comes back one step short of opaque.
 */
public class ColorParser {

	public static int getColor(String colorCode) {
		if (StringUtils.isBlank(colorCode)) {
			return -1;
		}
		String code = colorCode.trim();
		if (!code.startsWith("#")) {
			code = "#" + code;
		}
		try {
			int color = Color.parseColor(code);
			return color == -1 ? 0xFEFFFFFF : color;
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}
}
