package android.support.v4.interfaces;

/**
 * What holds the pages of a StoppableViewPager.
 */
public interface IFragmentSwipableContainer {

    /**
     * Pages hand themselves to the container here. StoppableViewPager only reads them back through
     * getCurrentFragment.
     */
    void registerFragment(int position, IFragmentSwipable fragment);

    /** @return the page shown now, or null when it sets no limit on swiping */
    IFragmentSwipable getCurrentFragment();

    Object getContent(int position);

    void toggleMode();
}
