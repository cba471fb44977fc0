/*
 * Describes a recommended user on top of BaseUser, adding profile text, a score, a count of
 * follows in common and a list of recent posts.
 */
package jp.quatenex.pick.android.model.domain.follow;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;

public class UserRecommend extends BaseUser {

    private static final long serialVersionUID = -832094971847418600L;

    public String profile;

    public long score;

    public int commonFollowCount;
    public List<SimplePost> userRecentPosts = new ArrayList<SimplePost>();

    /**
     * The identifier reported here is the score, so anything keyed on getId treats two
     * recommendations with the same score as the same item.
     */
    @Override
    public long getId() {
        return score;
    }

}
