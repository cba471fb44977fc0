/*
 * A user listed in a tag's ranking, with their own rank, post count and recent posts.
 */
package jp.quatenex.pick.android.model.domain.tag;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;

public class TagRanker extends BaseUser {
    private static final long serialVersionUID = -4729908712229339087L;

    public int myRanking = 0;

    public int postCount = 0;

    public List<SimplePost> userRecentPosts = new ArrayList<SimplePost>();

    /**
     * These fields are transient, so both Java serialization and getGson skip ranking and
     * viewType, and they read back as 0.
     */
    public transient int ranking = 0;

    public transient int viewType = 0;
}
