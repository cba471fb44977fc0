/*
 * Extends BaseUser with recent posts and a creation date. It derives its id from that date and its
 * unique key from userHash.
 */
package jp.quatenex.pick.android.model.domain.profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.pick.android.model.able.Uniquable;
import jp.quatenex.pick.android.model.domain.post.SimplePost;

public class GraphUser extends BaseUser implements Uniquable {
	private static final long	serialVersionUID	= -3938101271403579950L;

	public Date					recentPostCreated;
	/**
	 * Starts as an empty list, so a new user has no recent posts rather than null.
	 */
	public List<SimplePost>		userRecentPosts		= new ArrayList<SimplePost>();
	public Date					created;

	public GraphUser() {
	}

	/**
	 * Copies the shared fields from a BaseUser, both profile image URLs included. A null source
	 * gives an empty user.
	 */
	public GraphUser(BaseUser baseUser) {
		if (baseUser != null) {
			this.userHash = baseUser.userHash;
			this.userNick = baseUser.userNick;
			this.coverSkinType = baseUser.coverSkinType;
			this.coverHomeSkinType = baseUser.coverHomeSkinType;
			this.followFlag = baseUser.followFlag;
			this.blockMe = baseUser.blockMe;
			this.userProfileImageProxyUrl = baseUser.userProfileImageProxyUrl;
			this.userProfileOBSImageUrl = baseUser.userProfileOBSImageUrl;
			this.itemType = baseUser.itemType;
		}
	}

	@Override
	public long getId() {
		// Milliseconds since the epoch of created, for example 1000 for one second past it, or 0
		// when created is null.
		return created != null ? created.getTime() : 0;
	}

	@Override
	public String getUniqueKey() {
		return userHash;
	}
}
