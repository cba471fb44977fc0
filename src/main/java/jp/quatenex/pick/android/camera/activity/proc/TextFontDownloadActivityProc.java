/*
 * Subclass of TextFontDownloadActivity that adds no members, so it behaves exactly like its
 * parent.
 */
package jp.quatenex.pick.android.camera.activity.proc;

import jp.quatenex.pick.android.camera.activity.TextFontDownloadActivity;

public class TextFontDownloadActivityProc extends TextFontDownloadActivity {
}
