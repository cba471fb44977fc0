/*
 * Generic lookup of a view by id, returned as the caller's view type.
 */
package jp.quatenex.pick.android.camera.activity.attribute;

import android.view.View;

public interface ViewFindableById {
    <T extends View> T findViewById(int id);
}
