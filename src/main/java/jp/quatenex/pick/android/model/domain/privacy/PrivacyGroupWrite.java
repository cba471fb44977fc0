/*
 * Request for creating a privacy list from a name and the user hashes to add. id stays 0 and takes
 * no part in equality.
 */
package jp.quatenex.pick.android.model.domain.privacy;

import java.io.Serializable;
import java.util.List;

public class PrivacyGroupWrite implements Serializable {

    private static final long serialVersionUID = -4637279311831925079L;

    public int id = 0;

    public String name;

    public List<String> addUserHashList;

    public PrivacyGroupWrite(String name, List<String> addUserHashList) {
        this.name = name;
        this.addUserHashList = addUserHashList;
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equals both use the list contents and the name, so two requests with the same
        // name and equal lists in the same order compare equal. A null list or name matches only
        // null.
        result = prime * result + ((addUserHashList == null) ? 0 : addUserHashList.hashCode());
        result = prime * result + ((name != null) ? name.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        PrivacyGroupWrite other = (PrivacyGroupWrite) obj;
        if (addUserHashList == null) {
            if (other.addUserHashList != null) return false;
        } else if (!addUserHashList.equals(other.addUserHashList)) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        return true;
    }
}
