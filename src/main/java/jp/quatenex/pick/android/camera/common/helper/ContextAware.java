/*
 * Lets an object expose the Context it works with to helpers.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.content.Context;

public interface ContextAware {
    public Context getContext();
}
