/*
 * Contract for holding the chosen GraphUser list and a modified flag, which the privacy fragments
 * fill after loading selections.
 */
package jp.quatenex.pick.android.fragment.select;

import java.util.List;

import jp.quatenex.pick.android.model.domain.profile.GraphUser;

public abstract interface UserSelectable {
    public abstract void setSelectUserList(List<GraphUser> paramList);

    public abstract List<GraphUser> getSelectUserList();

    public abstract boolean isModified();

    public abstract void setModified(boolean paramBoolean);
}
