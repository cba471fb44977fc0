/*
 * Serializable record of a stamp category id, a frame category id and a section id.
 */
package jp.quatenex.pick.android.camera.deco.model;

import java.io.Serializable;

public class TabScrollPosition implements Serializable {

	private static final long serialVersionUID = 3478464594830934471L;
	
	/**
	 * Sentinel section ids. The tab-based constructor sets NULL_SECTION_ID, and a null tab there
	 * leaves its category id null.
	 */
	public static final long NULL_SECTION_ID = -1L;
	public static final long ALWAYS_TOP = -2L;
	
	public String stampCategoryId;
	public String frameCategoryId;
	public long sectionId;
	
	public TabScrollPosition(ShopTabType stampTab, ShopTabType frameTab) {
		
		if (stampTab != null) {
			stampCategoryId = stampTab.getCategoryId();
		}
		
		if (frameTab != null) {
			frameCategoryId = frameTab.getCategoryId();
		}
		
		sectionId = NULL_SECTION_ID;
	}
	
	public TabScrollPosition(String stampCategoryId, String frameCategoryId, long sectionId) {
		this.stampCategoryId = stampCategoryId;
		this.frameCategoryId = frameCategoryId;
		this.sectionId = sectionId;
	}
	
}
