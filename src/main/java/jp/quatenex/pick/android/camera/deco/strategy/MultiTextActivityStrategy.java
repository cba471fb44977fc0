/*
 * Supplies the nine text-related activity classes for TextActivityStrategy by returning each base
 * activity class itself, with no subclass substituted. Every getter is a constant return with no
 * state, so instances are interchangeable. Its counterpart SingleTextActivityStrategy returns the
 * matching Proc subclasses instead.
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

public class MultiTextActivityStrategy implements TextActivityStrategy {

	/**
	 * A bound of Class<? extends T> admits T itself, which is why each getter here can return the
	 * base type.
	 */
	@Override
	public Class<? extends TextInputActivity> getTextInputActivityClass() {
		return TextInputActivity.class;
	}

	@Override
	public Class<? extends TextFontDeleteListActivity> getTextFontDeleteListActivityClass() {
		return TextFontDeleteListActivity.class;
	}

	@Override
	public Class<? extends TextFontDownloadListActivity> getTextFontDownloadListActivityClass() {
		return TextFontDownloadListActivity.class;
	}

	@Override
	public Class<? extends TextFontActivity> getTextFontActivityClass() {
		return TextFontActivity.class;
	}

	@Override
	public Class<? extends TextStampHistoryActivity> getTextStampHistoryActivityClass() {
		return TextStampHistoryActivity.class;
	}

	@Override
	public Class<? extends TextFontHistoryActivity> getTextFontHistoryActivityClass() {
		return TextFontHistoryActivity.class;
	}

	@Override
	public Class<? extends TextTabActivity> getTextTabActivityClass() {
		return TextTabActivity.class;
	}

	/**
	 * Changing a return here to a subclass changes which class callers of this strategy receive,
	 * without touching the interface.
	 */
	@Override
	public Class<? extends TextFontDownloadActivity> getTextFontDownloadActivityClass() {
		return TextFontDownloadActivity.class;
	}

	@Override
	public Class<? extends TextFontDownloadDetailActivity> getTextFontDownloadDetailActivityClass() {
		return TextFontDownloadDetailActivity.class;
	}
	
}
