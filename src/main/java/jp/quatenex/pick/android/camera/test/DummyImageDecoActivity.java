/*
 * Shows the bitmap handed over through the shared process policy strategy and runs that strategy's
 * queued save tasks. onCreate pops one SafeBitmap, puts it into a full-size ImageView and then
 * calls release on it. Every onResume runs all pending save tasks, and onDestroy releases the
 * bitmap held by the view.
 */
package jp.quatenex.pick.android.camera.test;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.BaseActivity;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;

public class DummyImageDecoActivity extends BaseActivity{
        
    ImageView iv;
    /**
     * The strategy is read from the holder when the activity is constructed, so it is whatever
     * policy the holder had at that moment.
     */
    ProcessPolicyStrategy strategy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        iv = new ImageView(this);
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));        
        
        SafeBitmap sb = strategy.popSafeBitmap();
        ImageCacheHelper.setSafeBtimapInImageView(sb, iv);
        sb.release();
        
        setContentView(iv);
    }
    @Override
    protected void onResume() {
        super.onResume();
        strategy.popAndRunAllSaveTask();
    }
    
    @Override
    protected void onDestroy() {
        ImageCacheHelper.releaseBitmapInImageView(iv);
        super.onDestroy();
    }
}
