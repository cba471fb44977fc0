/*
 * Attaches one Listener to a view's ViewTreeObserver for the callback kinds chosen by a bit mask,
 * and detaches it again. begin first runs end, then registers the listener for each set bit; end
 * removes it for each set bit. Both get the observer through getSafeViewTreeObserver, which reuses
 * the cached observer while it is alive and otherwise asks the view again. Listener supplies empty
 * defaults for all five callback interfaces, so a caller overrides only the ones it selected.
 */
package jp.quatenex.pick.android.helper.view;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewTreeObserverHelper
{
	/**
	 * The flags are distinct bits and can be combined, e.g. FLAG_ONGLOBALLAYOUT |
	 * FLAG_ONSCROLLCHANGED is 9, which registers the layout and scroll callbacks.
	 */
	public static final int FLAG_ONGLOBALLAYOUT = 1;
	public static final int FLAG_ONPREDRAW = 2;
	public static final int FLAG_ONGLOBALFOCUSCHANGE = 4;
	public static final int FLAG_ONSCROLLCHANGED = 8;
	public static final int FLAG_ONTOUCHMODECHANGE = 16;

	/**
	 * Cached between calls and replaced once isAlive reports false.
	 */
	private ViewTreeObserver viewTreeObserver;
	private final View view;
	private final int flag;
	private final Listener viewTreeObserverListener;

	/**
	 * @param v
	 *            View
	 * @param flag
	 *            (ViewTreeObserverHelper.FLAG_ONGLOBALLAYOUT
	 *            ViewTreeObserverHelper.FLAG_ONPREDRAW
	 *            ViewTreeObserverHelper.FLAG_ONGLOBALFOCUSCHANGE
	 *            ViewTreeObserverHelper.FLAG_ONSCROLLCHANGED
	 *            ViewTreeObserverHelper.FLAG_ONTOUCHMODECHANGE)
	 * @param listener
	 *            Listener
	 */
	public ViewTreeObserverHelper(View v, int flag, Listener listener)
	{
		this.view = v;
		this.flag = flag;
		this.viewTreeObserverListener = listener;
	}

	public Listener getListener()
	{
		return viewTreeObserverListener;
	}

	private ViewTreeObserver getSafeViewTreeObserver()
	{
		// An observer that is no longer alive rejects add and remove calls, so it is swapped for
		// the view's current one; with a null view there is nothing to observe.
		if (viewTreeObserver == null || viewTreeObserver.isAlive() == false) {
			if (view != null) {
				viewTreeObserver = view.getViewTreeObserver();
			} else {
				viewTreeObserver = null;
			}
		}

		return viewTreeObserver;
	}

	public void begin()
	{
		// Running end first means a repeated begin does not leave the listener registered twice.
		end();

		// A zero mask or a missing listener leaves nothing to register, so begin then does nothing
		// beyond the end call.
		if (flag == 0 || viewTreeObserverListener == null)
			return;

		ViewTreeObserver viewTreeObserver = getSafeViewTreeObserver();
		if (viewTreeObserver == null)
			return;

		if ((flag & ViewTreeObserverHelper.FLAG_ONGLOBALLAYOUT) != 0) {
			viewTreeObserver.addOnGlobalLayoutListener(viewTreeObserverListener);
		}

		if ((flag & ViewTreeObserverHelper.FLAG_ONPREDRAW) != 0) {
			viewTreeObserver.addOnPreDrawListener(viewTreeObserverListener);
		}

		if ((flag & ViewTreeObserverHelper.FLAG_ONGLOBALFOCUSCHANGE) != 0) {
			viewTreeObserver.addOnGlobalFocusChangeListener(viewTreeObserverListener);
		}

		if ((flag & ViewTreeObserverHelper.FLAG_ONSCROLLCHANGED) != 0) {
			viewTreeObserver.addOnScrollChangedListener(viewTreeObserverListener);
		}

		if ((flag & ViewTreeObserverHelper.FLAG_ONTOUCHMODECHANGE) != 0) {
			viewTreeObserver.addOnTouchModeChangeListener(viewTreeObserverListener);
		}
	}

	public void end()
	{
		// Uses the same guards as begin, so end is a no-op whenever begin could not have
		// registered anything.
		if (flag == 0 || viewTreeObserverListener == null)
			return;

		ViewTreeObserver viewTreeObserver = getSafeViewTreeObserver();
		if (viewTreeObserver == null)
			return;

		if ((flag & ViewTreeObserverHelper.FLAG_ONGLOBALLAYOUT) != 0) {
			// Each remove call takes its own interface type, all of which the Listener implements.
			viewTreeObserver.removeGlobalOnLayoutListener((ViewTreeObserver.OnGlobalLayoutListener)viewTreeObserverListener);
		}

		if ((flag & ViewTreeObserverHelper.FLAG_ONPREDRAW) != 0) {
			viewTreeObserver.removeOnPreDrawListener((ViewTreeObserver.OnPreDrawListener)viewTreeObserverListener);
		}

		if ((flag & ViewTreeObserverHelper.FLAG_ONGLOBALFOCUSCHANGE) != 0) {
			viewTreeObserver.removeOnGlobalFocusChangeListener((ViewTreeObserver.OnGlobalFocusChangeListener)viewTreeObserverListener);
		}

		if ((flag & ViewTreeObserverHelper.FLAG_ONSCROLLCHANGED) != 0) {
			viewTreeObserver.removeOnScrollChangedListener((ViewTreeObserver.OnScrollChangedListener)viewTreeObserverListener);
		}

		if ((flag & ViewTreeObserverHelper.FLAG_ONTOUCHMODECHANGE) != 0) {
			viewTreeObserver.removeOnTouchModeChangeListener((ViewTreeObserver.OnTouchModeChangeListener)viewTreeObserverListener);
		}
	}

	// Just override a need method.
	public static abstract class Listener implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnPreDrawListener,
			ViewTreeObserver.OnTouchModeChangeListener, ViewTreeObserver.OnScrollChangedListener,
			ViewTreeObserver.OnGlobalFocusChangeListener
	{
		@Override
		public void onGlobalLayout()
		{
		};

		@Override
		public boolean onPreDraw()
		{
			// Returning true lets the pending draw go ahead; an override that returns false
			// cancels drawing for that frame.
			return true;
		};

		@Override
		public void onTouchModeChanged(boolean isInTouchMode)
		{
		};

		@Override
		public void onScrollChanged()
		{
		};

		@Override
		public void onGlobalFocusChanged(View oldFocus, View newFocus)
		{
		};
	}

}
