package jp.quatenex.pick.android.camera.activity.proc;

import android.app.Activity;

import jp.quatenex.pick.android.camera.activity.BrushTabActivity;

/**
 * Subclass of BrushTabActivity whose only change is to name BrushGridActivityProc as the activity
 * class used for the brush grid.
 */
public class BrushTabActivityProc extends BrushTabActivity {
    @Override
    protected Class<? extends Activity> getBrushGridActivityClass() {
        return BrushGridActivityProc.class;
    }
}
