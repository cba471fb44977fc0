/*
 * Result of a privacy list request, holding the group id and a userAlreadyExists flag that both
 * constructors leave false.
 */
package jp.quatenex.pick.android.model.domain.privacy;

import java.io.Serializable;

public class PrivacyGroupResponse implements Serializable {

    private static final long serialVersionUID = -6590605898999259368L;

    public long groupId;

    public boolean userAlreadyExists = false;

    public PrivacyGroupResponse() {
        super();
    }

    public PrivacyGroupResponse(long groupId) {
        this.groupId = groupId;
        this.userAlreadyExists = false;
    }
}
