/*
 * Test screen with a single button. The button opens the BBS help activity using fixed settings:
 * service id qa_test1, test mode on and the Korean locale.
 */
package jp.quatenex.common.android.bbshelp.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

import jp.quatenex.common.android.bbshelp.BBSHelpActivity;
import jp.quatenex.common.android.bbshelp.BBSHelpSettingInfo;
import jp.quatenex.common.android.bbshelp.LanguageConfig;

public class TestBBSHelpActivity extends Activity {
	
	public static final LanguageConfig CONFIG = new LanguageConfig();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initUI();
	}
	
	
	
	public void initUI() {
		LinearLayout ll = new LinearLayout(this);		
		// The root fills the window vertically, and the button below keeps its wrapped size.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0f);
		ll.setLayoutParams(llParams);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams wcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		Button btnShowBbs = new Button(this);
		btnShowBbs.setLayoutParams(wcParams);
		btnShowBbs.setText("show BBS-Help");
		
		ll.addView(btnShowBbs);		
		
		setContentView(ll);
		
		// Each click goes to onClickShowBBSHelp, so that method can also be called directly with
		// any view.
		btnShowBbs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickShowBBSHelp(v);
			}
		});
	}
	
	/**
	 * 버튼을 눌렀을 때 BBS 도움말 Activity 호출
	 */
	public void onClickShowBBSHelp(View v) {
		// Each click builds fresh settings, so there is no state shared between launches.
		BBSHelpSettingInfo settingInfo = new BBSHelpSettingInfo();
		
		settingInfo.setServiceId("qa_test1");
		settingInfo.setTest(true);
		// A non-null locale is what makes HelpUtils fill in the lang parameter of the help URL.
		settingInfo.setLocale(Locale.KOREAN);

		// Passes this activity as the context, and the settings, to BBSHelpActivity.startActivity.
		BBSHelpActivity.startActivity(this, settingInfo);		
	}
}
