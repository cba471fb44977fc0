/*
 * Summary header for one tag: its name, favorite flag, ranking, and counts of new and hot items.
 */
package jp.quatenex.pick.android.model.domain.tag;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class TagHeader implements Serializable {

    private static final long serialVersionUID = -3052287776972540654L;
    
    public String tagName;

    public boolean favorite;

    public int ranking;

    /**
     * The JSON key "new" is a Java keyword, so the field is renamed here.
     */
    @SerializedName("new")
    public int newCount;

    @SerializedName("hot")
    public int hotCount;
   
}
