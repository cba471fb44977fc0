/*
 * Read access to rotation, flip state and the parameter holder for each filter type.
 */
package jp.quatenex.pick.android.camera.deco.filter;

public interface FilterParamAware {
	boolean isFlipped();

	FilterTypeHolder getFilterTypeHolder(FilterType filterType);

	int getRotatedDegrees();
}
