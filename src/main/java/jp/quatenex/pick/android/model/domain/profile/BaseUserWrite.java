/*
 * Carries only a user's hash and nickname, copied from a BaseUser; a null source leaves both
 * fields null.
 */
package jp.quatenex.pick.android.model.domain.profile;

import java.io.Serializable;

public class BaseUserWrite implements Serializable {
	private static final long	serialVersionUID	= -2754183370515589173L;

	public String				userHash;
	public String				userNick;

	public BaseUserWrite(BaseUser baseUser) {
		if (baseUser != null) {
			this.userHash = baseUser.userHash;
			this.userNick = baseUser.userNick;
		}
	}
}
