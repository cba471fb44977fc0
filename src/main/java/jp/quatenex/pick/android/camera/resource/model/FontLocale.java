/*
 * Pairs a locale type with a font name for that locale. Its fields are package-private, so Font
 * and DownloadedFont read them directly while matching locales.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;

import jp.quatenex.pick.android.camera.common.preference.BasicPreference.LocaleType;
import jp.quatenex.pick.android.common.model.BaseModel;

public class FontLocale extends BaseModel implements Serializable {
	private static final long serialVersionUID = -6327903580944732951L;
	
	LocaleType language;
	String name;
	
	public FontLocale() {
		super();
	}
	
	public FontLocale(LocaleType language, String name) {
		super();
		this.language = language;
		this.name = name;
	}
	
	public LocaleType getLocaleType() {
		return language;
	}

}
