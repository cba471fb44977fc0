/*
 * Cover message entry that serves as both Identifiable and Searchable through the same id,
 * carrying status, month, text, a new-entry flag and a view type that defaults to a message row.
 */
package jp.quatenex.pick.android.model.domain.cover;

import java.util.Date;

import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.Searchable;
import jp.quatenex.pick.android.model.type.StatusType;

public class UserCoverMessage implements Identifiable, Searchable {

    private static final long serialVersionUID = -9039130177910364635L;

    public long id;

    public Date created;

    public StatusType status;
    public Date month;
    public String message;
    public boolean newAdded = false;

    public ViewType viewType = ViewType.VIEW_MESSAGE;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getKey() {
        // The search key is simply the id, identical to what getId returns.
        return id;
    }

    /**
     * Instances default to VIEW_MESSAGE; VIEW_SEPARATOR has to be assigned explicitly.
     */
    public static enum ViewType { // 화면단 뷰 타입
        VIEW_SEPARATOR,
        VIEW_MESSAGE
    }
}
