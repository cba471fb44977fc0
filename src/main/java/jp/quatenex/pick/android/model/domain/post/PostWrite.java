/*
 * Request body for creating a post. The constructor copies the caller's values, wraps each Tag and
 * BaseUser in its write-side form and fixes the referer code. setMedia can then attach an image
 * description before the object is serialised, and Gson writes the post type under typeCode.
 */
package jp.quatenex.pick.android.model.domain.post;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.profile.BaseUserWrite;
import jp.quatenex.pick.android.model.domain.social.SnsShareRequest;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagWrite;
import jp.quatenex.pick.android.model.type.PostType;
import com.google.gson.annotations.SerializedName;

public class PostWrite implements Serializable {
    private static final long serialVersionUID = 9023805823211910454L;

    @SerializedName("typeCode")
    public PostType postType;
    public long sourcePostId;
    public long privacyGroupId;
    public String postText;
    public boolean joinCountryTag;
    public ArrayList<TagWrite> tags = new ArrayList<TagWrite>();
    public ArrayList<BaseUserWrite> pointedUser = new ArrayList<BaseUserWrite>();
    public String refererTypeCode;
    public SnsShareRequest snsShareRequest;
    public boolean decommentable;
    public Media media;

    public PostWrite(PostType postType, long sourcePostId, long privacyGroupId, String text, List<BaseUser> pointedUserList, boolean joinCountryTag,
            List<Tag> tagList, SnsShareRequest snsShareRequest, boolean decommentable) {
        this.postType = postType;
        this.sourcePostId = sourcePostId;
        this.privacyGroupId = privacyGroupId;
        this.postText = text;
        this.joinCountryTag = joinCountryTag;
        // Null or empty tag and user lists leave the pre-allocated empty ArrayLists in place
        // instead of null fields.
        if (tagList != null && !tagList.isEmpty()) {
            for (Tag tag : tagList) {
                this.tags.add(new TagWrite(tag));
            }
        }
        if (pointedUserList != null && !pointedUserList.isEmpty()) {
            for (BaseUser baseUser : pointedUserList) {
                this.pointedUser.add(new BaseUserWrite(baseUser));
            }
        }
        this.snsShareRequest = snsShareRequest;
        // The referer code is not a parameter, so every object built through this constructor
        // carries the same literal.
        this.refererTypeCode = "A";

        this.decommentable = decommentable;
    }

    /**
     * Each call builds a fresh Media and replaces any earlier one, so only the last oid and size
     * are kept.
     */
    public void setMedia(String oid, int width, int height) {
        Media media = new Media();
        media.oid = oid;
        media.width = width;
        media.height = height;
        this.media = media;
    }
    
}
