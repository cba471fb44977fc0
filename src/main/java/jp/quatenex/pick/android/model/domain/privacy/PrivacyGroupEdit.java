/*
 * Request describing a change to an existing privacy list: its id, its new name, and the user
 * hashes to add and to remove. The lists are stored as passed, without copying.
 */
package jp.quatenex.pick.android.model.domain.privacy;

import java.io.Serializable;
import java.util.List;

public class PrivacyGroupEdit implements Serializable {

    private static final long serialVersionUID = 3265544238030451376L;

    public long id;

    public String name;

    public List<String> addUserHashList;

    public List<String> removeUserHashList;

    public PrivacyGroupEdit(long id, String name, List<String> addUserHashList, List<String> removeUserHashList) {
        this.id = id;
        this.name = name;
        this.addUserHashList = addUserHashList;
        this.removeUserHashList = removeUserHashList;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        PrivacyGroupEdit other = (PrivacyGroupEdit) obj;
        if (id != other.id) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        return true;
    }
}
