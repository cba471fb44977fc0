/*
 * Lets an object expose the Context it works with.
 */
package jp.quatenex.pick.android.common.helper;

import android.content.Context;

public interface ContextAware {
    public Context getContext();
}
