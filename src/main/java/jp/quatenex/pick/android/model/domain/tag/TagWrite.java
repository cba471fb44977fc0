/*
 * Wraps only a tag's name for sending and drops every other Tag field.
 */
package jp.quatenex.pick.android.model.domain.tag;

import java.io.Serializable;

/**
 * tagName 하나의 필드만을 가지는 object
 */
public class TagWrite implements Serializable {
    private static final long serialVersionUID = -3181393978136032127L;

    public String tagName;

    public TagWrite(Tag aTag) {
        // A null tag leaves tagName null.
        if (aTag != null) {
            tagName = aTag.tagName;
        }
    }

}
