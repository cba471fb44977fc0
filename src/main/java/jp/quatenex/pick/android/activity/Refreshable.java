package jp.quatenex.pick.android.activity;

/**
 * A screen that can reload its content from the refresh menu, from an error view's retry button,
 * and after a login succeeds.
 */
public interface Refreshable {
	/**
	 * True when the refresh menu may reload this screen.
	 */
	boolean isRefreshableByMenu();

	void onRefreshByMenu();

	/**
	 * Reloads content after a login has succeeded.
	 */
	void onRefreshWhenLoginSucceeded();
}
