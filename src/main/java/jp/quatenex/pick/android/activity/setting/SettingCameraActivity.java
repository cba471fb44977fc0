/*
 * Camera settings screen: onCreate sets the layout, the title text and a title bar that scrolls
 * the page back to the top, and each click handler sends an event through NStatHelper tagged with
 * AREA_CODE and its own label before opening the matching settings screen.
 */
package jp.quatenex.pick.android.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class SettingCameraActivity extends Activity {

    /* pck  */ static final String AREA_CODE = "set_hom";
    
    private ScrollView scrollView;
	
    /**
     * Lets other classes, such as ExternalLibraryStrategy, open this screen without building the
     * Intent themselves.
     */
    public static void startActivity(Context context) {
    	Intent intent = new Intent(context, SettingCameraActivity.class);
    	context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_camera_main);

		ViewGroup title = (ViewGroup)findViewById(R.id.title_layout);
		// The listener reads scrollView only at click time, so assigning it a few lines later
		// still works; no click can arrive before onCreate returns.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.scrollTo(0, 0);
			}
		});
		
		scrollView = (ScrollView) findViewById(R.id.scroller);
		
		TitleHelper.setTitleText(this, getString(R.string.setting_photograph_title));
	}

    ///////////////////////////////////////////////////////////////////////////
    // Event Handler
    public void onClickPhotographSetting(View v) {
    	// Each handler sends its event before starting the next screen; all four share AREA_CODE
    	// and differ only in the label.
    	NStatHelper.sendEvent(AREA_CODE, "takeaphoto");
    	Intent intent = new Intent(this, SettingPhotographActivity.class);
    	startActivity(intent);
    }

    public void onClickDecoSetting(View v) {
    	NStatHelper.sendEvent(AREA_CODE, "deco");
    	Intent intent = new Intent(this, SettingDecoActivity.class);
    	startActivity(intent);
    }

    public void onClickSavePhoto(View v) {
    	NStatHelper.sendEvent(AREA_CODE, "save");
    	Intent intent = new Intent(this, SettingSavePhotoActivity.class);
    	startActivity(intent);
    }

    public void onClickSpecialThanks(View view) {
    	NStatHelper.sendEvent(AREA_CODE, "specialthanks");
    	SettingCameraSpecialThanksActivity.startActivity(this);
    }
}
