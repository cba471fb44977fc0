/*
 * A horizontal scroll view that reports whether its content can scroll and whether it sits at the
 * start or the end. The scroll range max is the first child's width minus the view's own width,
 * recomputed on every layout. The size listener is told after each layout, and at once when it is
 * registered after a layout has run. The scroll listener gets start and end flags on every scroll
 * change.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class TabButtonScrollView extends HorizontalScrollView {

  private OnScrollListener scrollListener;

  public interface OnScrollListener {
    void onScroll(boolean atStart, boolean atEnd);
  }

  public void setOnScrollListener(OnScrollListener listener) {
    scrollListener = listener;
  }

  public TabButtonScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TabButtonScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TabButtonScrollView(Context context) {
    super(context);
  }

  private int max;
  private boolean inited;

  // child 폭과 자신의 폭 차이로 최대 scroll 값을 구합니다.
  private void init() {
    // The view's first child must be a ViewGroup. For example, a child 900 wide in a view 600 wide
    // gives max 300.
    ViewGroup v = (ViewGroup) getChildAt(0);
    int width = v.getWidth();
    max = width - getWidth();
    inited = true;
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    init();
    // Reported as scrollable whenever max is not zero. For example, 600 inside 600 gives false.
    if(sizeChangedListener != null) {
      sizeChangedListener.onSizeChanged(max != 0);
    }
  }

  private OnSizeChangedListener sizeChangedListener;
  public void setOnSizeChangedListener(OnSizeChangedListener listener) {
    this.sizeChangedListener = listener;
    if(inited && sizeChangedListener != null) {
      sizeChangedListener.onSizeChanged(max != 0);
    }
  }
  
  public static interface OnSizeChangedListener {
    public void onSizeChanged(boolean scrollable);
  }
  
  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (scrollListener != null) {
      // A zero max is measured again here, for example when scrolling comes before layout.
      if (max == 0) {
        ViewGroup v = (ViewGroup) getChildAt(0);
        int width = v.getWidth();
        max = width - getWidth();
      }
      
      int curr = getScrollX();
      // Position 0 reports the start, even when max is also 0. For example, scrollX 300 with max
      // 300 gives (false, true).
      if (curr == 0) {
        scrollListener.onScroll(true, false);
      }
      else if (curr == max) {
        scrollListener.onScroll(false, true);
      }
      else {
        scrollListener.onScroll(false, false);
      }
    }
  }
}
