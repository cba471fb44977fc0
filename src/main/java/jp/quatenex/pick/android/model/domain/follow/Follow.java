/*
 * Wraps a list of user hash strings as a serializable value. Its equality and hash code come only
 * from that list, so two instances with equal lists, or both with a null list, compare equal.
 */
package jp.quatenex.pick.android.model.domain.follow;

import java.io.Serializable;
import java.util.List;

public class Follow implements Serializable {

    private static final long serialVersionUID = -4572897482180951440L;

    public List<String> interestUserHash;

    public Follow(List<String> interestUserHash) {
        this.interestUserHash = interestUserHash;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null list contributes 0, which gives a hash of 31. Otherwise the list's own hash code,
        // which depends on element order, is mixed in.
        result = prime * result + ((interestUserHash == null) ? 0 : interestUserHash.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Using instanceof rather than a class comparison lets a subclass instance equal a plain
        // Follow that holds the same list.
        if (!(obj instanceof Follow))
            return false;
        Follow other = (Follow) obj;
        if (interestUserHash == null) {
            if (other.interestUserHash != null)
                return false;
        } else if (!interestUserHash.equals(other.interestUserHash))
            return false;
        return true;
    }

}
