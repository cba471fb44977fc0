/*
 * Carries one push or badge payload. The constructor gives fields fixed defaults, and the update
 * date is exposed as epoch milliseconds.
 */
package jp.quatenex.pick.android.model.domain.push;

import java.io.Serializable;
import java.util.Date;

public class PushBadgePayload implements Serializable {
	private static final long serialVersionUID = -5270001082736588265L;

	public int type = 0;
	public String img;
	public String msg;
	public String icon;
	public String title;
	public String userHash;
	public String userNick;
	public String phase;
	public Date updated;
	public int newsCount;
	public int dmCount;
	public String md5HashedDeviceToken;

	/**
	 * Counts start at -1 rather than 0, so a payload whose counts were never filled in differs
	 * from one that reports zero items.
	 */
	public PushBadgePayload() {
		this.userNick = "";
		this.userHash = "";
		this.newsCount = -1;
		this.dmCount = -1;
		this.phase = "REAL";
	}

	public long getUpdatedTime() {
		// A missing update date yields 0 instead of throwing.
		return (null == updated) ? 0 : updated.getTime();
	}
}
