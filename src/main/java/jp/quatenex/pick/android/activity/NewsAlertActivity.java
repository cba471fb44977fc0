/*
 * Shows one alert message attached to a news item, identified by a news id and a user nickname
 * passed in the launching intent. startActivity writes both extras. onCreate reads them back
 * before the layout is set, shows the nickname at once, and then fetches the message and its date
 * from NewsAPI in a progress task. The saved-state hooks add nothing beyond the base behaviour.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.NewsAPI;
import jp.quatenex.pick.android.model.domain.news.NewsAlertMessage;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.DateUtils;

public class NewsAlertActivity extends BaseActivity{
	
	private TextView nickTv;
	private TextView createdTv;
	private TextView alertMessage;
	/**
	 * Default used when the activity starts without extras; 0 is also the fallback read in
	 * restoreExtra.
	 */
	private long newsId = 0;
	private String userNick = "";
	
	public static void startActivity(Activity activity, long newsId, String userNick) {
		Intent intent = new Intent(activity, NewsAlertActivity.class);
		intent.putExtra("alertNewsId", newsId);
		intent.putExtra("alertUserNick", userNick);
		activity.startActivity(intent);
	}
	
	protected void restoreExtra() {
		Intent intent = getIntent();
		if (intent != null) {
			newsId = intent.getLongExtra("alertNewsId", 0);
			// getStringExtra returns null when the extra is absent, which replaces the empty
			// default.
			userNick = intent.getStringExtra("alertUserNick");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		restoreExtra();
		restoreInstanceState(savedInstanceState);
		setContentView(R.layout.news_alert_main);
		
		// Views are looked up only after setContentView; the nickname can be set before the load
		// because it comes from the intent.
		nickTv = (TextView) findViewById(R.id.nick_tv);
		createdTv = (TextView) findViewById(R.id.created_tv);
		alertMessage = (TextView) findViewById(R.id.news_alert_message);
		
		nickTv.setText(userNick);
		
		loadAlertMessage();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    	if (savedInstanceState != null) {
    		restoreInstanceState(savedInstanceState);
    	}
	}
	
	protected void restoreInstanceState(Bundle savedInstanceState) {
	}
	
	@Override
	protected void restore() {
		
	}
	
	private void loadAlertMessage() {
		ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
			private NewsAlertMessage newsAlertMessage;
			
			@Override
			public boolean executeExceptionSafely() {
				NewsAPI api = new NewsAPI();
				newsAlertMessage = api.getNewsAlertMessage(newsId);
				// A null message makes the task report failure.
				return newsAlertMessage != null;
			}

			@Override
			public void onResult(boolean result, Exception error) {
				// On failure, the date and message views keep whatever text they already had.
				if( true == result && newsAlertMessage != null) {
					createdTv.setText(DateUtils.getDateString(newsAlertMessage.created));
					alertMessage.setText(newsAlertMessage.message);
				}
			}
		});
		
		task.execute();
	}

	
}
