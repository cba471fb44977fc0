package android.support.v4.interfaces;

/**
 * A page of a StoppableViewPager that may forbid swiping away from it.
 */
public interface IFragmentSwipable {

    /** @return whether the pager may move to the page on the left (the finger moving right) */
    boolean canSwipeLeft();

    /** @return whether the pager may move to the page on the right (the finger moving left) */
    boolean canSwipeRight();

    /** Called when the page has been moved out of sight. */
    void onHidden();

    /**
     * StoppableViewPager never asks for this; it only reads canSwipeLeft and canSwipeRight.
     */
    int getPosition();
}
