/*
 * Serializable payload for sending a direct message: the target user's hash and the message text.
 */
package jp.quatenex.pick.android.model.domain.dm;

import java.io.Serializable;

public class DirectMessageWrite implements Serializable {

    private static final long serialVersionUID = -829966530393463821L;

    public String targetUserHash;

    public String messageText;

    public DirectMessageWrite(String targetUserHash, String messageText) {
        this.targetUserHash = targetUserHash;
        this.messageText = messageText;
    }
}
