package jp.quatenex.pick.android.common.widget;

/** 
 * Default interface for animated rotatable widgets. 
 */
public interface Rotatable {

    /**
     * Degree is expected to be a multiple of 90; animation says whether to animate the change.
     */
    public void setOrientation(int degree, boolean animation);
}
