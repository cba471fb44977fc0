/*
 * Carries the editable fields of one profile image, copied from a UserProfileImage. A null source
 * leaves them all unset, with mainFlag false.
 */
package jp.quatenex.pick.android.model.domain.profile;

import java.io.Serializable;

public class UserProfileImageEdit implements Serializable {
	/**
	 * serialVersionUID
	 */
	private static final long	serialVersionUID	= -1544292866317393181L;

	public String				mediaUrl;
	public String				mediaThumbnailUrl;
	public boolean				mainFlag;

	public String				oid;

	public UserProfileImageEdit(UserProfileImage target) {
		if (target == null)
			return;

		mediaUrl = target.mediaUrl;
		mediaThumbnailUrl = target.mediaThumbnailUrl;
		mainFlag = target.mainFlag;
		oid = target.oid;
	}

}
