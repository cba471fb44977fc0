/*
 * Pairs a downloaded font with the locale entry that names it. The name and locale type come from
 * the FontLocale, while the file, id, format, English name and every expiry check are forwarded to
 * the DownloadedFont. The constructor checks both arguments with AssertException.assertNotNull
 * before storing them.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.File;
import java.io.Serializable;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.common.model.BaseModel;

public class LocaledDownloadedFont extends BaseModel implements Serializable, Expirable {

	private static final long serialVersionUID = -2620189314956721734L;
	
	public DownloadedFont downloadedFont;

	public FontLocale fontLocale;

	public LocaledDownloadedFont(DownloadedFont downloadedFont, FontLocale fontLocale) {
		AssertException.assertNotNull(downloadedFont);
		AssertException.assertNotNull(fontLocale);

		this.downloadedFont = downloadedFont;
		this.fontLocale = fontLocale;
	}

	public String getName() {
		return fontLocale.name;
	}

	public File getFontFile() {
		return downloadedFont.getFontFile();
	}

	/**
	 * The locale adds no expiry rules of its own; all three Expirable answers come from the
	 * downloaded font.
	 */
	@Override
	public boolean isReallyExpired() {
		return downloadedFont.isReallyExpired();
	}

	public long getId() {
		return downloadedFont.id;
	}

	public FontFormat getFontFormat() {
		return downloadedFont.fontFormat;
	}

	public BasicPreference.LocaleType getLocaleType() {
		return fontLocale.getLocaleType();
	}

	public String getEnglishFontName() {
		return downloadedFont.getEnglishFontName();
	}

	@Override
	public boolean needToExpire() {
		return downloadedFont.needToExpire();
	}

	@Override
	public boolean needToShowExpireWarnning() {
		return  downloadedFont.needToShowExpireWarnning();
	}
}
