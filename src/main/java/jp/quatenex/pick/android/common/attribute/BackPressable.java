/*
 * Declares one back-press callback that returns a boolean to its caller.
 */
package jp.quatenex.pick.android.common.attribute;

public interface BackPressable
{

	boolean onBackPressed();

}
