/*
 * Serializable request payload for writing a cover, built from a source post id, a cover type code
 * and a skin type.
 */
package jp.quatenex.pick.android.model.domain.cover;

import java.io.Serializable;

public class CoverWrite implements Serializable {

    private static final long serialVersionUID = -1119536504086938817L;

    public long sourcePostId;

    public String skinType;

    public String coverTypeCode;

    public String refererTypeCode;

    public String oid;

    public int width;
    public int height;

    public CoverWrite(long sourcePostId, String coverTypeCode, String skinType) {
        this.sourcePostId = sourcePostId;
        this.coverTypeCode = coverTypeCode;
        this.skinType = skinType;
        // Every instance starts with referer type code "A"; oid, width and height keep their
        // defaults of null and 0 until assigned.
        this.refererTypeCode = "A";
    }
}
