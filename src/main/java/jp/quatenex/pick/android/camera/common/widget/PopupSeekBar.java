/*
 * A SeekBar that shows a PopupWindow bubble above its thumb while the user drags. When the
 * listener given to setOnSeekBarChangeListener also implements OnPopupViewListener, it is wrapped.
 * The popup view is created once, the popup is shown at start of tracking, it is refreshed and
 * moved on user progress changes, and its dismissal is scheduled through handler at stop. The
 * position comes from the window location cached in mViewXY and the thumb bounds kept by setThumb,
 * and nothing is shown until both popup and thumb exist. A showPopupManually call made before the
 * first layout is held until onLayout.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * SeekBar에 bubble 형태로 advanced View를 출력할 수 있습니다.
 * 
 */
public class PopupSeekBar extends SeekBarCompat {

  private static final LogObject LOG = new LogObject("PopupSeekBar");

  /**
   * tracking 중 progress 변화가 1회 이하였을 때 popup을 숨기기 전까지 기다리는 시간(ms)입니다.
   */
  private static final int DEFAULT_DURATION_FOR_HIDE = 400;

  /**
   * waiting flag가 설정되었을 때 popup을 숨기기 전까지 기다리는 기본 시간(ms)입니다. {@link #setDurationBeforHide(long)}로 변경할 수 있습니다.
   */
  private static final int DEFAULT_WAITING_DURATION_FOR_HIDE = 1000;

  private static final int INVALID_POSITION = -1;

  private enum HideType {
    IMMEDIATELY, WATING_DEFAULT, WATING_CUSTOMIZE
  }

  private PopupWindow popup;

  private Drawable thumb;

  /**
   * Window position of this view. It stays at INVALID_POSITION until onLayout or the first show
   * fills it.
   */
  private final int[] mViewXY = new int[] { INVALID_POSITION, INVALID_POSITION };

  private OnPopupViewListener popupListener;

  /**
   * Gates the progress and stop callbacks. It is cleared by onStopTracking and cancelTracking.
   */
  private boolean isTracking;

  private boolean isWaitingBeforeHide = false;
  /**
   * Counts progress changes during the current drag, capped at Integer.MAX_VALUE. onStopTracking
   * uses it to choose the delay.
   */
  private int progressCount = 0;

  /**
   * Set when showPopupManually runs before the view has a location, so that onLayout shows the
   * popup later.
   */
  private boolean reservedPopupShowing = false;

  /**
   * Buffer reused on every show and update to hold the computed popup position.
   */
  final private int[] tempXY = new int[2];

  public static interface OnPopupSeekBarChangeListener extends OnSeekBarChangeListener, OnPopupViewListener {

  }

  public static interface OnPopupViewListener {

    /**
     * listener가 등록될 때 1번 호출됩니다. popup에 사용될 view를 return해야 합니다.
     */
    public View onCreateView(Context context);

    /**
     * popup을 보여줄 때마다 호출됩니다.
     */
    public void onUpdateView(View existingView, SeekBar seekBar);
  }

  private Handler handler = new Handler();
  private Runnable popupDismissRunnable = new Runnable() {
    @Override
    public void run() {
      hidePopupImmediately();
    }
  };

  public PopupSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // The location is read again only when the layout actually changed.
    super.onLayout(changed, left, top, right, bottom);

    if (changed) {
      getLocationInWindow(mViewXY);

      if (reservedPopupShowing) {
        showPopupManually();
      }
    }
  }

  @Override
  public void setOnSeekBarChangeListener(final OnSeekBarChangeListener l) {
    if (l instanceof OnPopupViewListener) {
      popupListener = (OnPopupViewListener) l;

      OnSeekBarChangeListener listenerWrapper = new OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          onStartTracking(l, seekBar);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          onSeekBarProgressChanged(l, seekBar, progress, fromUser);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          onStopTracking(l, seekBar);
        }
      };

      // Each registration with a popup listener builds a new PopupWindow from onCreateView.
      popup = createPopupWindow(popupListener.onCreateView(getContext()));

      super.setOnSeekBarChangeListener(listenerWrapper);
    }
    else {
      super.setOnSeekBarChangeListener(l);
      // Clearing the listener dismisses a visible popup. popupListener and popup keep their
      // values.
      if (l == null) {
        hidePopupImmediately();
      }
    }
  }

  // user가 SeekBar를 누르기 시작한 상태. popup을 보여줍니다.
  private void onStartTracking(OnSeekBarChangeListener l, SeekBar seekBar) {
    isTracking = true;
    progressCount = 0;

    l.onStartTrackingTouch(seekBar);

    // Checked again after the client callback, so a client that calls cancelTracking inside
    // onStartTrackingTouch stops the popup from showing.
    if (isTracking) {
      showPopup(popupListener);
    }
  }

  // user의 dragging이 끝난 상태
  private void onStopTracking(OnSeekBarChangeListener l, SeekBar seekBar) {
    // After cancelTracking, the client's onStopTrackingTouch is not called for that drag.
    if (isTracking) {
      l.onStopTrackingTouch(seekBar);

      // popup dismissal, delayed or immediate.
      HideType hideType = isWaitingBeforeHide ? HideType.WATING_CUSTOMIZE : (progressCount <= 1 ? HideType.WATING_DEFAULT : HideType.IMMEDIATELY);

      // For example, with the waiting flag off, one progress change waits 400 ms, and five changes
      // dismiss at once.
      hidePopup(hideType);

      progressCount = 0;
      isTracking = false;
    }
  }

  private void onSeekBarProgressChanged(OnSeekBarChangeListener l, SeekBar seekBar, int progress, boolean fromUser) {
    if (isTracking) {
      if (progressCount < Integer.MAX_VALUE) {
        progressCount++;
      }

      l.onProgressChanged(seekBar, progress, fromUser);

      // Changes made by code during a drag still reach the client, but they do not move the popup.
      if (fromUser) {
        showPopup(popupListener);
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    hidePopupImmediately();
  }

  public void cancelTracking() {
    if (isTracking) {
      isTracking = false;

      hidePopupImmediately();
    }
  }

  private void showPopup(OnPopupViewListener listener) {

    // popup 또는 thumb가 아직 초기화 되지 않은 상태일 수 있으므로 NPE를 회피합니다.
    if (popup == null || thumb == null) {
      return;
    }

    View v = popup.getContentView();
    if (listener != null) {
      listener.onUpdateView(v, this);
    }

    try {
      // A popup that is already showing is only moved. A new show reads the view location again
      // first.
      if (popup.isShowing()) {
        getPopupXY(v, tempXY);
        popup.update(tempXY[0], tempXY[1], -1, -1);
      }
      else {
        getLocationInWindow(mViewXY);
        getPopupXY(v, tempXY);

        popup.showAtLocation(getRootView(), Gravity.NO_GRAVITY, tempXY[0], tempXY[1]);
      }
    }
    catch (Exception e) {
      LOG.warn(e);
    }

    // Cancels any earlier scheduled dismissal so it cannot close the popup just shown.
    handler.removeCallbacks(popupDismissRunnable);
  }

  /**
   * Centres the popup over the thumb centre and places its bottom edge at the view's top plus top
   * padding. For example, a view at (100,500), a popup of 80x40, thumb centreX 60, thumb offset
   * 10, paddingLeft 16 and paddingTop 8 give x = 100-40+60-10+16 = 126 and y = 500-40+8 = 468.
   */
  private void getPopupXY(View v, int[] xy) {
    // An unspecified measure lets the popup content take its natural size.
    v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

    int popupWidth = v.getMeasuredWidth();
    int popupHeight = v.getMeasuredHeight();
    Rect thumbBound = thumb.getBounds();

    xy[0] = mViewXY[0] - popupWidth / 2 + thumbBound.centerX() - getThumbOffset() + getPaddingLeft();
    xy[1] = mViewXY[1] - popupHeight + getPaddingTop();
  }

  private void hidePopup(HideType hideType) {
    // Removing first leaves at most one dismissal pending.
    handler.removeCallbacks(popupDismissRunnable);

    if (hideType == HideType.WATING_CUSTOMIZE) {
      handler.postDelayed(popupDismissRunnable, watingDurationBeforeHide);
    }
    else if (hideType == HideType.WATING_DEFAULT) {
      handler.postDelayed(popupDismissRunnable, DEFAULT_DURATION_FOR_HIDE);
    }
    else {
      hidePopupImmediately();
    }

  }

  /**
   * Does nothing when no popup exists or it is not showing.
   */
  public void hidePopupImmediately() {
    if (popup != null && popup.isShowing()) {
      try {
        popup.dismiss();
      }
      catch (Exception e) {
        LOG.warn(e);
      }
    }
  }

  @Override
  public void setThumb(Drawable thumb) {
    super.setThumb(thumb);

    // The popup stays hidden until a thumb has been stored here.
    this.thumb = thumb;
  }

  /**
   * The popup has no background, wraps its content and uses the dialog animation. Below API 11,
   * width and height are also set to wrap content.
   */
  private static PopupWindow createPopupWindow(View v) {
    PopupWindow p = new PopupWindow(v.getContext());
    p.setBackgroundDrawable(null);
    p.setContentView(v);
    p.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    if (android.os.Build.VERSION.SDK_INT < 11) {
      p.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      p.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    p.setAnimationStyle(android.R.style.Animation_Dialog);

    return p;
  }

  @Override
  public void setVisibility(int v) {
    super.setVisibility(v);

    // Only GONE dismisses the popup; INVISIBLE leaves it as it is.
    if (v == View.GONE) {
      hidePopupImmediately();
    }
  }

  /**
   * When set, dismissal waits watingDurationBeforeHide, whatever the progress count.
   */
  public void setWatingBeforeHideFlag(boolean isWaiting) {
    this.isWaitingBeforeHide = isWaiting;
  }

  public void setDurationBeforHide(long durationMillis) {
    this.watingDurationBeforeHide = durationMillis;
  }

  public void showPopupManually() {
    // (-1,-1) means the view has no location yet, so showing is deferred to onLayout. Otherwise
    // the popup is shown and a delayed hide is scheduled.
    reservedPopupShowing = mViewXY[0] == -1 && mViewXY[1] == -1;

    if (!reservedPopupShowing) {
      showPopup(popupListener);
      hidePopup(isWaitingBeforeHide ? HideType.WATING_CUSTOMIZE : HideType.WATING_DEFAULT);
    }
  }

  /**
   * Starts at 1000 ms and can be changed with setDurationBeforHide.
   */
  private long watingDurationBeforeHide = DEFAULT_WAITING_DURATION_FOR_HIDE;
}
