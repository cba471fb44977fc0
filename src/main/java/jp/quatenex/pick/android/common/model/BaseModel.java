/*
 * Base for model classes whose toString dumps the runtime class's own declared fields through
 * HandyToStringBuilder.
 */
package jp.quatenex.pick.android.common.model;

import jp.quatenex.pick.android.common.util.HandyToStringBuilder;

public abstract class BaseModel {

    @Override
    public String toString() {
        return HandyToStringBuilder.toString(this);
    }

}
