/*
 * Serializable value object for a cover image: its URLs, pixel size, owning and source post ids,
 * and a status that starts as RELEASE, plus a local temporary image path held privately behind a
 * getter and setter.
 */
package jp.quatenex.pick.android.model.domain.cover;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.pick.android.model.type.StatusType;

public class Cover implements Serializable {

    private static final long serialVersionUID = 6586370180195291016L;

    public String oid;

    public StatusType status = StatusType.RELEASE;

    public String imageUrl;
    public String obsImageUrl;
    public int width;
    public int height;

    public long postId = 0L;
    public long sourcePostId;
    public Date created;

	/**
	 * Stays null until setTempImagePath is called; unlike the public fields it is reached only
	 * through the accessors below.
	 */
	private String tempImagePath = null;

    public void setTempImagePath(String tempImagePath) {
        this.tempImagePath = tempImagePath;
    }

    public String getTempImagePath() {
        return this.tempImagePath;
    }

}
