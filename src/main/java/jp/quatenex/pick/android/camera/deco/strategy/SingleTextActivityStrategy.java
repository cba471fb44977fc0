/*
 * Supplies the nine text-related activity classes for TextActivityStrategy by returning, for each
 * base activity, its Proc counterpart from the activity.proc package. Each return must be a
 * subtype of the base type named in the interface, since the Class<? extends T> bound is checked
 * at compile time. The getters hold no state and return the same class on every call. The choice
 * between this class and MultiTextActivityStrategy therefore decides which activity classes
 * callers get.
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
import jp.quatenex.pick.android.camera.activity.proc.TextFontActivityProc;
import jp.quatenex.pick.android.camera.activity.proc.TextFontDeleteListActivityProc;
import jp.quatenex.pick.android.camera.activity.proc.TextFontDownloadActivityProc;
import jp.quatenex.pick.android.camera.activity.proc.TextFontDownloadDetailActivityProc;
import jp.quatenex.pick.android.camera.activity.proc.TextFontDownloadListActivityProc;
import jp.quatenex.pick.android.camera.activity.proc.TextFontHistoryActivityProc;
import jp.quatenex.pick.android.camera.activity.proc.TextInputActivityProc;
import jp.quatenex.pick.android.camera.activity.proc.TextStampHistoryActivityProc;
import jp.quatenex.pick.android.camera.activity.proc.TextTabActivityProc;

public class SingleTextActivityStrategy implements TextActivityStrategy {
	
	@Override
	public Class<? extends TextInputActivity> getTextInputActivityClass() {
		// TextInputActivityProc compiles here only because it is a subtype of TextInputActivity.
		return TextInputActivityProc.class;
	}

	@Override
	public Class<? extends TextFontDeleteListActivity> getTextFontDeleteListActivityClass() {
		return TextFontDeleteListActivityProc.class;
	}

	@Override
	public Class<? extends TextFontDownloadListActivity> getTextFontDownloadListActivityClass() {
		return TextFontDownloadListActivityProc.class;
	}

	@Override
	public Class<? extends TextFontActivity> getTextFontActivityClass() {
		return TextFontActivityProc.class;
	}

	@Override
	public Class<? extends TextStampHistoryActivity> getTextStampHistoryActivityClass() {
		return TextStampHistoryActivityProc.class;
	}

	@Override
	public Class<? extends TextFontHistoryActivity> getTextFontHistoryActivityClass() {
		return TextFontHistoryActivityProc.class;
	}

	@Override
	public Class<? extends TextTabActivity> getTextTabActivityClass() {
		return TextTabActivityProc.class;
	}

	@Override
	public Class<? extends TextFontDownloadActivity> getTextFontDownloadActivityClass() {
		// Adding a getter to TextActivityStrategy requires a matching Proc class here and a base
		// class return in MultiTextActivityStrategy.
		return TextFontDownloadActivityProc.class;
	}

	@Override
	public Class<? extends TextFontDownloadDetailActivity> getTextFontDownloadDetailActivityClass() {
		return TextFontDownloadDetailActivityProc.class;
	}

}
