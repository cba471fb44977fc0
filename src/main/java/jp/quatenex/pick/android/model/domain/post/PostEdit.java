/*
 * Builds an editable copy of an existing Post to send back as an edit. The constructor copies the
 * id, type, text and flags, and wraps each Tag and BaseUser in its write-side form. Gson writes
 * postType under the key typeCode.
 */
package jp.quatenex.pick.android.model.domain.post;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.profile.BaseUserWrite;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagWrite;
import jp.quatenex.pick.android.model.type.PostType;
import com.google.gson.annotations.SerializedName;

public class PostEdit implements Serializable {

    private static final long serialVersionUID = 5298620716976709958L;

    public long postId;

    @SerializedName("typeCode")
    public PostType postType;

    public String postText;

    public List<TagWrite> tags = new ArrayList<TagWrite>();

    public List<BaseUserWrite> pointedUser = new ArrayList<BaseUserWrite>();

    public boolean joinCountryTag;

    public boolean decommentable;

    /**
     * コンストラクター
     * 
     * @param post
     */
    public PostEdit(Post post) {
        this.postId = post.postId;
        this.postType = post.postType;
        this.postText = post.postText;
        this.joinCountryTag = post.joinCountryTag;

        // A null or empty source list leaves the field as the empty list it was initialised with,
        // so after construction tags is empty rather than null.
        if (post.tags != null && !post.tags.isEmpty()) {
            for (Tag tag : post.tags) {
                this.tags.add(new TagWrite(tag));
            }
        }

        // Pointed users follow the same rule, and each BaseUser is wrapped in a BaseUserWrite in
        // source order.
        if (post.pointedUser != null && !post.pointedUser.isEmpty()) {
            for (BaseUser baseUser : post.pointedUser) {
                this.pointedUser.add(new BaseUserWrite(baseUser));
            }
        }

        this.decommentable = post.decommentable;

    }
}
