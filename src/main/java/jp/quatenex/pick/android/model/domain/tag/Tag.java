/*
 * Holds one tag's name, id, recommendation flags and image URLs, as read from and written to JSON.
 * getId exposes tagId as the Identifiable id, mark sets the primary flag, and clone returns a
 * shallow field copy made by Object.clone.
 */
package jp.quatenex.pick.android.model.domain.tag;

import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.model.able.Identifiable;
import com.google.gson.annotations.Expose;

/**
 * Tag equality uses tagName and, only when both sides have a non-default tagId, tagId as well.
 * hashCode uses tagName alone, so equal tags always hash alike.
 */
public class Tag implements Identifiable, Cloneable {

    private static final long serialVersionUID = 1566254645561807107L;

    public static final int DEFAULT_TAG_ID = 0;

    public String tagName;

    @Expose
    public boolean primary;

    public boolean recommendedTag = false;

    public boolean recommendedFlag = false;

    @Expose
    public TagHelper.RowType rowType = TagHelper.RowType.CONTENT;

    /**
     * Zero means no id, and equals treats it as matching any id.
     */
    public int tagId = DEFAULT_TAG_ID;

    public String recommendedImageUrl;

    public String recommendedImageMediumUrl;

    public String recommendedImageSmallUrl;

    public Tag() {
    }

    /**
     * Leaves tagId at DEFAULT_TAG_ID and recommendedImageMediumUrl unset.
     */
    public Tag(String newTagName, boolean recommendedFlag, String recommendedImageUrl, String recommendedImageSmallUrl) {
        tagName = newTagName;
        this.recommendedFlag = recommendedFlag;
        this.recommendedImageUrl = recommendedImageUrl;
        this.recommendedImageSmallUrl = recommendedImageSmallUrl;
    }

    @Override
    public long getId() {
        return tagId;
    }

    public void mark(boolean mark) {
        primary = mark;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((tagName == null) ? 0 : tagName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Tag))
            return false;
        Tag other = (Tag) obj;

        // tagName이 일치해야 함. tagId는 둘 다 기본값이 아닐 때만 비교함
        if (tagName == null) {
            if (other.tagName != null)
                return false;
        } else if (!tagName.equals(other.tagName))
            return false;

        // Example: "cat" with id 0 equals "cat" with id 7, but "cat" with id 3 does not equal
        // "cat" with id 7.
        if (tagId != DEFAULT_TAG_ID && other.tagId != DEFAULT_TAG_ID && tagId != other.tagId) {
            return false;
        }

        return true;
    }

    @Override
    public Object clone() {
        // Starts as this, so if Object.clone throws, the error is logged and the same instance
        // comes back instead of a copy. Otherwise the copy shares the String references and
        // rowType with the original.
        Object o = this;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            Base.LOG.error(e.getMessage(), e);
        }
        return o;
    }
}
