/*
 * Subclass of StampDrawActivity that adds no members, so it behaves exactly like its parent.
 */
package jp.quatenex.pick.android.camera.activity.proc;

import jp.quatenex.pick.android.camera.deco.stamp.draw.StampDrawActivity;

public class StampDrawActivityProc extends StampDrawActivity {
}
