/*
 * A tag shown on the tag home, with its tagged count, its list type and recent image thumbnails.
 */
package jp.quatenex.pick.android.model.domain.tag;

import java.util.ArrayList;
import java.util.List;

/**
 * 태그홈
 */
public class TagHome extends Tag {

    private static final String LISTTYPE_HOT_TAG = "hot";

    private static final long serialVersionUID = -1613353881681684243L;

    public long taggedCount;

    public String listType;

    public List<TagHomeThumbnail> recentImagePostList = new ArrayList<TagHomeThumbnail>();

    public boolean isFromHot() {

        // The constant is on the left, so a null listType returns false. Only the exact string
        // "hot" returns true.
        return LISTTYPE_HOT_TAG.equals(listType);
    }
}
