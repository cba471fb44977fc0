/*
 * Holds one popup entry's fixed sort id, title and icon plus a changeable background resource and
 * selection flag. QuickAction reads these once, when it builds the entry's view, and afterwards
 * rewrites the selection flag on every tap.
 */
package jp.quatenex.gallery.android.view;

import android.graphics.drawable.Drawable;

import jp.quatenex.gallery.android.enums.SortType;

/**
 * One entry of a QuickAction popup: the sort it stands for, its title, icon and background.
 */
public class ActionItem {
	private final SortType actionId;
	private final String title;
	private final Drawable icon;
	/**
	 * 0 means no background, because QuickAction sets a background resource only for a non-zero
	 * value.
	 */
	private int backgroundImg = 0;
	private boolean selected = false;

	public ActionItem(SortType actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public SortType getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setBackgroundImg(int backgroundImg) {
		this.backgroundImg = backgroundImg;
	}

	public int getBackgroundImg() {
		return backgroundImg;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}
}
