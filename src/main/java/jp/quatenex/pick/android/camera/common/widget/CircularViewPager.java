package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * <pre>
 * 어댑터를 CircularPagerAdapter로 감싸서 의사 무한 스크롤을 구현한 ViewPager.
 * </pre>
 */
public class CircularViewPager extends ViewPager {
    private static final String XML_NS = "http://schemas.android.com/apk/res/android";
    
    private boolean isPagingEnabled = true;
    private float heightRatio;

    public CircularViewPager(Context context) {
        super(context);
    }

    public CircularViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        heightRatio = attrs.getAttributeFloatValue(XML_NS, "layout_scale", 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is derived from the width only when the parent leaves it unspecified. For
        // example, a width of 400 with a layout_scale of 0.75 gives an exact height of 300.
        if (heightRatio > 0.0f && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * heightRatio), MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    //
    // OnPageChangeListener 코드들...
    //
    
    // PageChangeListener
    private OnPageChangeListener mOnPageChangeListener;
    
    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        mOnPageChangeListener = listener;
    }
    
    //
    // PagerAdapter 코드들...
    //
    
    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (!(adapter instanceof CircularPagerAdapter)) {
            adapter = new CircularPagerAdapter(adapter);
        }
        
        super.setAdapter(adapter);
        
        CircularPagerAdapter pagerAdapter = (CircularPagerAdapter) adapter;
        // This starts near the middle of the virtual range, rounded down to a multiple of
        // realCount, so that position maps to real item 0. An empty adapter makes realCount 0, and
        // the rounding is then skipped.
        int position = pagerAdapter.getCount() / 2;
        int realCount = pagerAdapter.getRealCount();
        if (realCount > 0) {
            position = (position / realCount) * realCount;
        }
        super.setCurrentItem(position);
        
        // 현재 아이템이 하나이면 페이징이 되지 않도록 함
        if (realCount == 1) {
            setPagingEnabled(false);
            
            // 더 이상 뷰를 변경할 필요가 없고, 기준을 새로 만들기 위해서 "의도적"으로 한번 호출해준다.
            if (mOnPageChangeListener != null) {
                // With a single page, no selection event would ever fire, so one is sent by hand
                // for position 0.
                mOnPageChangeListener.onPageSelected(position);
            }
        }
    }
    
    /** 내부에서 사용하는 {@link ViewPager#getAdapter()}와 같은 역할을 하지만 호출시 캐스팅을 회피하기 위해 만듬 **/
    private CircularPagerAdapter getCircularPagerAdapter() {
        return (CircularPagerAdapter) getAdapter();
    }
    
    /** 현재 아이템의 페이지 번호 리턴. 실제 페이지 번호를 구함 **/
    @Override
    public int getCurrentItem() {
        CircularPagerAdapter adapter = getCircularPagerAdapter();
        // This returns the real index from 0 to realCount-1, not the virtual position.
        return super.getCurrentItem() % adapter.getRealCount();
    }
    
    /**
     * 가장 가까운 페이지 위치 계산. 순서는 시계방향
     * 
     * ex)
     * |< item count: 10, current item position: 1 >|
     * setCurrentItem(0)하면 position: 10이 걸림. 그래서 9로 이동해야하는지, 11로 이동해야하는지 결정하는 메소드
     * 즉, 10과 0은 허상의 position을 가지는 item이므로 각각 1과 9의 item을 가리켜야함
     *  
     * @param item 이동할 position
     */
    private int getCloseItemPosition(int item) {
        CircularPagerAdapter adapter = getCircularPagerAdapter();
        int realCount = adapter.getRealCount();
        int currentItem = super.getCurrentItem();
        // For example, with realCount 10 and a current virtual position of 5001, a request for
        // item 0 gives diff -1 and moves to 5000, which is the adjacent page.
        if (Math.abs(item-currentItem) > (realCount/2)) {
            int oldModPosition = currentItem % realCount;
            int newModPosition = item % realCount;
            
            int diff = newModPosition - oldModPosition;
            if (diff < -(realCount/2)) {
                diff += realCount;
            } else if (diff > (realCount/2)) {
                diff -= realCount;
            }
            
            item = currentItem + diff;
        }
        return item;
    }
    
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        item = getCloseItemPosition(item);
        super.setCurrentItem(item, smoothScroll);
    }
    
    @Override
    public void setCurrentItem(int item) {
        item = getCloseItemPosition(item);
        super.setCurrentItem(item);
    }
    
    private void setPagingEnabled(boolean enable) {
        isPagingEnabled = enable;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When paging is disabled, touches are neither consumed nor intercepted, so swiping does
        // nothing.
        return isPagingEnabled ? super.onTouchEvent(ev) : false;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isPagingEnabled ? super.onInterceptTouchEvent(ev) : false;
    }
    
    //
    // CircularPagerAdapter
    //
    
    private static class CircularPagerAdapter extends PagerAdapter {
        private static final String TAG = "CircularPagerAdapter";
        private static final boolean DEBUG = true;
        
        private PagerAdapter adapter;
        
        public CircularPagerAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
        }
        
        @Override
        public int getCount() {
            // This count is large enough to feel unbounded while leaving room to avoid int
            // overflow on position math. Adapters with 0 or 1 items are not repeated.
            return adapter.getCount() <= 1 ? adapter.getCount() : 8388607;// Integer.MAX_VALUE / 256(2^8)
        }
        
        public int getRealCount() {
            return adapter.getCount();
        }
        
        private int getVirtualPosition(int position) {
            return position % getRealCount();
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int virtualPosition = getVirtualPosition(position);
            Object object = adapter.instantiateItem(container, virtualPosition);
            if (DEBUG) debug("instantiateItem: real position: " + position + ", " + virtualPosition + ", children=" + container.getChildCount() + ", obj=" + object);
            return object;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int virtualPosition = getVirtualPosition(position);
            if (DEBUG) debug("destroyItem: real position: " + position + ", " + virtualPosition + ", children=" + container.getChildCount() + ", obj=" + object);
            adapter.destroyItem(container, virtualPosition, object);
        }
        
        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }
        
        @Override
        public void restoreState(Parcelable bundle, ClassLoader classLoader) {
            adapter.restoreState(bundle, classLoader);
        }
        
        @Override
        public Parcelable saveState() {
            return adapter.saveState();
        }
        
        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }
        
        @Override
        public int getItemPosition(Object object) {
            return adapter.getItemPosition(object);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // The position is wrapped to a real index, as in instantiateItem.
            return adapter.getPageTitle(getVirtualPosition(position));
        }
        
        // support-v4 r7's PagerAdapter has no getPageWidth: every page is the pager's full width
        public float getPageWidth(int position) {
            return 1.f;
        }
        
        @Override
        public void notifyDataSetChanged() {
            adapter.notifyDataSetChanged();
            super.notifyDataSetChanged();
        }
        
        private void debug(String msg) {
            Log.d(TAG, msg);
        }
    }
}
