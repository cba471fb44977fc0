/*
 * Mutable holder for the settings passed to BBSHelpActivity.startActivity: service id, locale,
 * test flag, header background resource, header text color and phase. The setters store their
 * values as given, except that setTest turns its boolean into a YesNo.
 */
package jp.quatenex.common.android.bbshelp;

import java.util.Locale;

import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.common.android.bbshelp.limited.YesNo;

public class BBSHelpSettingInfo {
	private String serviceId;
	private Locale locale;
	private YesNo test;
	private int headerBg;
	private String headerTextColor;
	private Phase phase;
	
	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public Locale getLocale() {
		return locale;
	}
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	public YesNo getTest() {
		return test;
	}
	/**
	 * getTest returns null until this has been called.
	 */
	public void setTest(boolean isyes) {
		this.test = isyes ? YesNo.Y : YesNo.N;
	}
	
	public int getHeaderBg() {
		return headerBg;
	}
	public void setHeaderBg(int headerBg) {
		this.headerBg = headerBg;
	}
	public String getHeaderTextColor() {
		return headerTextColor;
	}
	/**
	 * Hex digits without "#", because BBSHelpActivity adds the prefix before parsing.
	 */
	public void setHeaderTextColor(String headerTextColor) {
		this.headerTextColor = headerTextColor;
	}
	public Phase getPhase() {
		// An unset phase reads as RELEASE.
		return phase == null ? Phase.RELEASE : phase;
	}
	public void setPhase(Phase phase) {
		this.phase = phase;
	}
}
