/*
 * Maps each kind of font source to a file path. System fonts sit under a fixed system directory,
 * downloaded fonts are found through ZipFontHelper by numeric id, and user fonts sit under a fonts
 * folder in the app's save directory. Each constant stores an integer value used to look it up.
 * The user directory is first taken from getSaveDirectoryANRSafely at class load and can be
 * refreshed in the background by populateFontsDir.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.File;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapSaver;
import jp.quatenex.pick.android.camera.resource.helper.ZipFontHelper;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

public enum FontType {
	SYSTEM(0) {
		@Override
		public File getFontPath(String fontName, FontFormat fontFormat) {
			return new File(SYSTEM_FONT_BASE_PATH, getFontFileName(fontName, fontFormat));
		}

		@Override
		public String getFontFileName(String fontName, FontFormat fontFormat) {
			return fontName + fontFormat.extension;
		}
	}, 

	DOWNLOADED(1) {
		@Override
		public File getFontPath(String fontName, FontFormat fontFormat) {
			// A fontName that is not a number is logged and id 0 is used, so a path for id 0 is
			// returned instead of an exception.
			long id = 0;
			try {
				id = Long.parseLong(fontName);
			}
			catch(Exception e) {
				LOG.warn(e);
			}
			
			return ZipFontHelper.getFontFile(id, fontFormat);
		}
		
		@Override
		public String getFontFileName(String fontName, FontFormat fontFormat) {
			// Same naming as the other types. For example, "12" with OTF gives "12.otf", although
			// getFontPath above builds its file through ZipFontHelper instead.
			return fontName + fontFormat.extension;
		}
	},
	
	USER(2) {
		@Override
		public File getFontPath(String fontName, FontFormat fontFormat) {
			return new File(userFontBasePath, getFontFileName(fontName, fontFormat));
		}
		
		@Override
		public String getFontFileName(String fontName, FontFormat fontFormat) {
			return fontName + fontFormat.extension;
		}
	},
	;

	
	static final LogObject LOG = new LogObject("njapp");

	
	public static final String SYSTEM_FONT_BASE_PATH = "/system/fonts/";
        
    /**
     * Volatile so that the value written by the background task in populateFontsDir is seen by
     * threads calling USER.getFontPath.
     */
    public static volatile String userFontBasePath = CameraBitmapSaver.getSaveDirectoryANRSafely().getAbsolutePath() + "/fonts/";

    public static void populateFontsDir() {
		// Runs on HandyExecutor, so the caller returns at once. Until the task finishes, USER
		// paths use the value set at class load.
		HandyExecutor.execute(new Runnable() {
			@Override
			public void run() {
				userFontBasePath = CameraBitmapSaver.getSaveDirectory().getAbsolutePath() + "/fonts/";
				if (AppConfig.isDebug()) {
					LOG.info("userFontBasePath "+userFontBasePath);
				}
				
				File f = new File(userFontBasePath);
				// Creates the folder and any missing parents. The result is not checked, so an
				// existing folder is fine.
				f.mkdirs();
			}
		});
    }
	
	private final int value;
	public int getValue() {
		return value;
	}
	
	private FontType(int value) {
		this.value = value;
	}
	
	public static FontType getFontTypeFromValue(int idx) {
		for (FontType fontType : FontType.values()) {
			if (fontType.getValue() == idx) {
				return fontType;
			}
		}
		// An unknown value, such as 7, falls back to SYSTEM.
		return FontType.SYSTEM;
	}
	
	public abstract File getFontPath (String fontName, FontFormat fontFormat);
	public abstract String getFontFileName(String fontName, FontFormat fontFormat);
}
