/*
 * Robolectric tests for StoppableViewPager. newPager lays out a 480 by 480 pager over a three-page
 * adapter, starts it on the middle page, and wires in a container whose current fragment is always
 * the shared Page. This lets a test change that page's left and right consent between gestures.
 * takesDrag replays a synthetic horizontal drag through onInterceptTouchEvent and reports whether
 * the pager claimed it. The tests check that the consent flags and setPagingEnabled decide the
 * outcome, and that scroll changes reach the listener only while it is set.
 */
package android.support.v4.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.os.SystemClock;
import android.support.v4.interfaces.IFragmentSwipable;
import android.support.v4.interfaces.IFragmentSwipableContainer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The camera and photo-detail pagers: paging can be switched off, and the current page can refuse
 * a swipe in one direction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoppableViewPagerTest {

    /**
     * The tests set these flags directly. The pager sees them only through the container's
     * getCurrentFragment.
     */
    private static class Page implements IFragmentSwipable {
        boolean left;
        boolean right;

        @Override
        public boolean canSwipeLeft() {
            return left;
        }

        @Override
        public boolean canSwipeRight() {
            return right;
        }

        @Override
        public void onHidden() {
        }

        @Override
        public int getPosition() {
            return 1;
        }
    }

    /**
     * One instance per test object, shared by newPager's container, so flag changes in a test
     * reach the pager it built.
     */
    private final Page page = new Page();

    private StoppableViewPager newPager() {
        final StoppableViewPager pager = new StoppableViewPager(RuntimeEnvironment.getApplication());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(View container, int position) {
                final View v = new View(container.getContext());
                ((ViewGroup) container).addView(v);
                return v;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewGroup) container).removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setContainer(new IFragmentSwipableContainer() {
            @Override
            public void registerFragment(int position, IFragmentSwipable fragment) {
            }

            @Override
            public IFragmentSwipable getCurrentFragment() {
                return page;
            }

            @Override
            public Object getContent(int position) {
                return "";
            }

            @Override
            public void toggleMode() {
            }
        });
        // Exact 480-pixel specs give the pager a known size, which the test checks through
        // getClientWidth.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 480);
        // The middle of three pages has a neighbour on both sides, so only consent or the paging
        // switch can refuse a drag.
        pager.setCurrentItem(1, false);
        return pager;
    }

    /** @return whether the pager takes over a horizontal drag by dx from the middle */
    private static boolean takesDrag(StoppableViewPager pager, float dx) {
        final long t = SystemClock.uptimeMillis();
        // The gesture goes down at the centre, then makes up to four moves, each a quarter of dx.
        // With dx 200 they reach x 290, 340, 390 and 440, and the loop stops at the first move the
        // pager intercepts.
        final MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 240, 0);
        boolean taken = pager.onInterceptTouchEvent(down);
        for (int i = 1; i <= 4 && !taken; i++) {
            final MotionEvent move = MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 240 + dx * i / 4, 240, 0);
            taken = pager.onInterceptTouchEvent(move);
        }
        // The cancel ends the gesture so the next drag starts fresh. Its own result is ignored.
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_CANCEL, 240, 240, 0));
        return taken;
    }

    @Test
    public void swipesFollowThePagesConsentAndTheSwitch() {
        final StoppableViewPager pager = newPager();
        assertEquals(480, pager.getClientWidth());

        // With only left consent, a positive dx (finger moving right) is taken and a negative one
        // refused. The next block swaps both outcomes.
        page.left = true;
        page.right = false;
        assertTrue(takesDrag(pager, 200));
        assertFalse(takesDrag(pager, -200));

        page.left = false;
        page.right = true;
        assertFalse(takesDrag(pager, 200));
        assertTrue(takesDrag(pager, -200));

        // Turning paging off overrides the page's right consent, and the pager no longer consumes
        // a touch down either.
        pager.setPagingEnabled(false);
        assertFalse(pager.isPagingEnabled());
        assertFalse(takesDrag(pager, -200));
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 240, 0)));
    }

    @Test
    public void scrollingIsReported() {
        final StoppableViewPager pager = newPager();
        final int[] calls = new int[1];
        pager.setOnPagerScrollChangedListener(new StoppableViewPager.OnPagerScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                calls[0]++;
            }
        });
        // The first scroll must report at least once. Once the listener is cleared, a further
        // scroll must leave the count unchanged.
        pager.scrollTo(100, 0);
        assertTrue(calls[0] > 0);
        pager.setOnPagerScrollChangedListener(null);
        pager.scrollTo(200, 0);
        final int after = calls[0];
        pager.scrollTo(300, 0);
        assertEquals(after, calls[0]);
    }
}
