/*
 * Declares a single setter through which callers pass a landscape flag.
 */
package jp.quatenex.pick.android.common.attribute;

public interface LandscapeSupported
{

	void setLandscapeFlag(boolean flag);

}
