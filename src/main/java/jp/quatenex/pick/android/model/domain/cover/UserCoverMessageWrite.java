/*
 * Serializable payload holding only the text of a cover message to be written.
 */
package jp.quatenex.pick.android.model.domain.cover;

import java.io.Serializable;

public class UserCoverMessageWrite implements Serializable {

    private static final long serialVersionUID = 479513095550430551L;

    public String message;

    public UserCoverMessageWrite(String message) {
        this.message = message;
    }
}
