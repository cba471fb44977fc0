/*
 * Reads and writes an int opacity for each filter type, kept separately for ordinary and beauty
 * opacity.
 */
package jp.quatenex.pick.android.camera.common.preference;

import jp.quatenex.pick.android.camera.deco.filter.FilterType;

public interface FilterPreference {

	public int getFilterOpacity(FilterType filterType);
	
	public void setFilterOpacity(FilterType filterType, int opacity);
	
	public int getBeautyFilterOpacity(FilterType filterType);
	
	public void setBeautyFilterOpacity(FilterType filterType, int opacity);
}
