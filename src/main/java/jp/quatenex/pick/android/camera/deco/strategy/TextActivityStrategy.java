/*
 * Declares which activity class to use for each of nine text and font activities. Each return is
 * bounded by its own base activity type, so implementations may substitute subclasses.
 * MultiTextActivityStrategy returns the base classes and SingleTextActivityStrategy returns Proc
 * subclasses.
 */
package jp.quatenex.pick.android.camera.deco.strategy;

import jp.quatenex.pick.android.camera.activity.TextFontActivity;
import jp.quatenex.pick.android.camera.activity.TextFontDeleteListActivity;
import jp.quatenex.pick.android.camera.activity.TextFontDownloadActivity;
import jp.quatenex.pick.android.camera.activity.TextFontDownloadDetailActivity;
import jp.quatenex.pick.android.camera.activity.TextFontDownloadListActivity;
import jp.quatenex.pick.android.camera.activity.TextFontHistoryActivity;
import jp.quatenex.pick.android.camera.activity.TextInputActivity;
import jp.quatenex.pick.android.camera.activity.TextStampHistoryActivity;
import jp.quatenex.pick.android.camera.activity.TextTabActivity;

public interface TextActivityStrategy {

	/**
	 * Each implementing class must supply all nine getters, so a new declaration here breaks both
	 * implementations until they add it.
	 */
	public Class<? extends TextInputActivity>				getTextInputActivityClass();
	public Class<? extends TextFontDeleteListActivity>		getTextFontDeleteListActivityClass();
	public Class<? extends TextFontDownloadListActivity>	getTextFontDownloadListActivityClass();
	public Class<? extends TextFontActivity>				getTextFontActivityClass();
	public Class<? extends TextStampHistoryActivity>		getTextStampHistoryActivityClass();
	public Class<? extends TextFontHistoryActivity>			getTextFontHistoryActivityClass();
	public Class<? extends TextTabActivity>					getTextTabActivityClass();
	public Class<? extends TextFontDownloadActivity>		getTextFontDownloadActivityClass();
	public Class<? extends TextFontDownloadDetailActivity>	getTextFontDownloadDetailActivityClass();
	
}
