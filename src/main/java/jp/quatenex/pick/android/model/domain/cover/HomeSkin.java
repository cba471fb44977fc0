/*
 * Serializable holder for a result flag and two home skin background image URLs, one plain and one
 * OBS.
 */
package jp.quatenex.pick.android.model.domain.cover;

import java.io.Serializable;

public class HomeSkin implements Serializable {

    private static final long serialVersionUID = -5905706759669798842L;

    public boolean result;
    public String homeSkinBGImageUrl;
    public String homeSkinBGOBSImageUrl;

}
