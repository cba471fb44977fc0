/*
 * Describes a store: its id, image names, background colour strings and new-mark summaries. Image
 * URLs are the camera server base, then store/<id>/, then the image name with a fixed extension.
 * Colour codes come from ColorParser. clone gives the copy its own list of cloned summaries, so
 * changing the copy's list leaves the original alone.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.resource.helper.ColorParser;
import jp.quatenex.pick.android.camera.resource.model.stamp.NewmarkSectionSummary;

/**
 * 스토어 정보.
 */
public class Store implements Cloneable {

	public int id;
	
	String logo;

	String banner;

	String representativeImage;

	String startBgColor;

	String endBgColor;
	
	/**
	 * Starts as an empty immutable list, so isNewmarkVisible returns false and clone builds an
	 * empty list without null checks.
	 */
	public List<NewmarkSectionSummary> newmarkSectionSummaries = Collections.emptyList();

	public boolean isNewmarkVisible() {
		for (NewmarkSectionSummary newmark : newmarkSectionSummaries) {
			// Checks each summary against the current time and returns at the first visible one.
			if (SectionDateHelper.isNewMarkVisible(newmark, new Date(System.currentTimeMillis()))) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Object clone() {
		Store clone = null;
		try {
			// super.clone copies fields shallowly, so the next lines replace the shared list with
			// clones of each summary.
			clone = (Store) super.clone();
			clone.newmarkSectionSummaries = new ArrayList<NewmarkSectionSummary>(newmarkSectionSummaries.size());
			for (NewmarkSectionSummary summary : newmarkSectionSummaries) {
				clone.newmarkSectionSummaries.add((NewmarkSectionSummary) summary.clone());
			}
		} catch (CloneNotSupportedException e) {
			// never
		}
		return clone;
	}
	
	private StringBuilder getBaseImageUrl() {
		StringBuilder sb = new StringBuilder(CameraServerHelper.getServer());
		// For id 12, this appends store/12/ to whatever base CameraServerHelper returns.
		sb.append("store/").append(id).append("/");
		return sb;
	}

	public String getNewMarkThumbnailImageUrl() {
		StringBuilder sb = getBaseImageUrl().append(representativeImage).append(".jpg");
		return sb.toString();
	}
	
	public String getTopLogoImageUrl() {
		StringBuilder sb = getBaseImageUrl().append(logo).append(".png");
		return sb.toString();
	}
	
	public String getBannerImageUrl() {
		StringBuilder sb = getBaseImageUrl().append(banner).append(".jpg");
		return sb.toString();
	}
	
	public int getStartBgColorCode() {
		return ColorParser.getColor(startBgColor);
	}
	
	public int getEndBgColorCode() {
		return ColorParser.getColor(endBgColor);
	}
}
