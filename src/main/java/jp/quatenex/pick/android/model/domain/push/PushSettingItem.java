/*
 * Holds one on/off flag per push category and reports whether at least one of them is on.
 */
package jp.quatenex.pick.android.model.domain.push;

import java.io.Serializable;

public class PushSettingItem implements Serializable {
	private static final long serialVersionUID = 3465306863741877551L;

	public static final boolean DEFAULT_VALUE = true;
	
	public boolean follow = DEFAULT_VALUE;
	public boolean favorite = DEFAULT_VALUE;
	public boolean pick = DEFAULT_VALUE;
	public boolean feedback = DEFAULT_VALUE;
	public boolean pointed = DEFAULT_VALUE;
	public boolean friendJoin = DEFAULT_VALUE;
	public boolean directMessage = DEFAULT_VALUE;

	/**
	 * Field initializers run first and the body then overwrites every flag with bool, so new
	 * PushSettingItem(false) turns all seven categories off.
	 */
	public PushSettingItem(boolean bool) {
		follow = bool;
		favorite = bool;
		pick = bool;
		feedback = bool;
		pointed = bool;
		friendJoin = bool;
		directMessage = bool;
	}

	/**
	 * One flag is enough; for example, only directMessage true still gives true.
	 */
	public boolean isEnable() {
		boolean enabled = follow || favorite || pick || feedback || pointed || friendJoin || directMessage;
		return enabled;
	}
}
