/*
 * Contract for a screen that reports and switches its currently shown frame by an integer index.
 */
package jp.quatenex.pick.android.fragmentactivity;

public interface FrameSelectable {
    int getSelectedFrame();

    void selectFrame(int pageIdx);
}
