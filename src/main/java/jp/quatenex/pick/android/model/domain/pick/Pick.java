/*
 * Records that a user picked a post, extending BaseUser with pick and post ids, a creation time
 * and recent posts. Equality and hashing build on BaseUser's and add both ids.
 */
package jp.quatenex.pick.android.model.domain.pick;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;

public class Pick extends BaseUser {

    private static final long serialVersionUID = -3201215951708709507L;

    public long pickId;

    public long postId;

    public Date created;

    public List<SimplePost> userRecentPosts = new ArrayList<SimplePost>();

    @Override
    public long getId() {
        return pickId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds each 64-bit id into an int by XOR of its two halves. For example, pickId
        // (1L<<32)|5 gives 1 XOR ((1L<<32)|5), whose low 32 bits are 4.
        result = prime * result + (int) (pickId ^ (pickId >>> 32));
        result = prime * result + (int) (postId ^ (postId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Delegating first means BaseUser's check must pass as well. created and userRecentPosts
        // never take part in equality.
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof Pick))
            return false;
        Pick other = (Pick) obj;
        if (pickId != other.pickId)
            return false;
        if (postId != other.postId)
            return false;
        return true;
    }

}
