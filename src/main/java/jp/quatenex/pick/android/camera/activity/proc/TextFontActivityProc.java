/*
 * Subclass of TextFontActivity that adds no members, so it behaves exactly like its parent.
 */
package jp.quatenex.pick.android.camera.activity.proc;

import jp.quatenex.pick.android.camera.activity.TextFontActivity;

public class TextFontActivityProc extends TextFontActivity {

}
