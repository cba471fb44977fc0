/*
 * Lets a holder be asked to show an extra selection view.
 */
package jp.quatenex.pick.android.camera.activity.attribute;

public interface AbleToShowMoreSelectionView {
	void showMoreSelectionView();
}
