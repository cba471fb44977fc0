/*
 * Subclass of TextTabActivity that adds no members, so it behaves exactly like its parent.
 */
package jp.quatenex.pick.android.camera.activity.proc;

import jp.quatenex.pick.android.camera.activity.TextTabActivity;

public class TextTabActivityProc extends TextTabActivity {
}
