/*
 * Holds a residence as a numeric code and a name.
 */
package jp.quatenex.pick.android.model.domain.profile;

import java.io.Serializable;

public class UserResidence implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -671627107113497377L;

    public int code;
    public String name;
}
