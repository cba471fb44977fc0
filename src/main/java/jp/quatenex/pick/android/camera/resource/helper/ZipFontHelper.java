/*
 * Builds file locations for downloaded fonts under a "font" folder inside the app's external files
 * directory; every path is derived from getBaseFontDir.
 */
package jp.quatenex.pick.android.camera.resource.helper;

import java.io.File;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.pick.android.camera.resource.model.FontFormat;

public class ZipFontHelper {
	@Deprecated
	public static final String FONT_EXTENTION = ".ttf";
	
	/**
	 * Each font id has its own directory holding a font.zip.
	 */
	public static File getFontZipFile( long fontId) {
		return new File(getFontDir( fontId), "font.zip");
	}
	
	public static File getFontDir( long fontId) {
		return new File(getBaseFontDir() + "/" + fontId);
	}
	
	public static String getBaseFontDir() {
		File extDir = PlatformUtils.getExternalFilesDir();
		return extDir.getAbsolutePath() + "/font";
	}
	
	public static File getDownlaodedFontFile(File fontDir, long fontId, String fantFileName, FontFormat fontFormat) {
		// Produces "<fontId>_<fantFileName><extension>"; for id 7, name "a" and extension ".ttf"
		// the result is "7_a.ttf".
		return new File(fontDir, Long.toString(fontId) + "_" +fantFileName + fontFormat.extension);
	}
	
	public static File getFontFile(long fontId, FontFormat fontFormat) {
		// Placed directly in the base font directory, not in the font's own id directory.
		return new File(getBaseFontDir(), Long.toString(fontId) + fontFormat.extension);
	}
}
