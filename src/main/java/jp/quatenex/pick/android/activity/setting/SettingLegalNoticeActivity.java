/*
 * Shows the license text read from a raw resource in a scrolling view, and scrolls back to the top
 * when the title bar is tapped.
 */
package jp.quatenex.pick.android.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.quatenex.common.android.bbshelp.BBSHelpActivity;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.util.StringUtils;

public class SettingLegalNoticeActivity extends BBSHelpActivity {

	private ScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_legal_notice);
		TitleHelper.setTitleText(this, getString(R.string.setting_legal_notice));
		scrollView = (ScrollView) findViewById(R.id.scroller);

		TextView legalNoticeText = (TextView) findViewById(R.id.legal_notice_text);
		String license = StringUtils.readRawTextFile(getApplicationContext(), R.raw.license);

		// When the file reads as empty, the text view keeps whatever the layout gives it.
		if (StringUtils.isEmpty(license) == false) {
			legalNoticeText.setText(license);
		}
	}

	public void onClickTitleBar(View v) {
		scrollView.scrollTo(0, 0);
	}
}
