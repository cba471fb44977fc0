/*
 * Subclass of BrushGridActivity that adds no members, so it behaves exactly like its parent.
 */
package jp.quatenex.pick.android.camera.activity.proc;

import jp.quatenex.pick.android.camera.activity.BrushGridActivity;

public class BrushGridActivityProc extends BrushGridActivity {}
