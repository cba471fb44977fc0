/*
 * Changes a view's visibility and animates the change through its parent's LayoutTransition,
 * telling a listener when the change begins and ends. When no animation is run (same visibility,
 * pre-Honeycomb, no parent, or another transition still pending below Jelly Bean), both callbacks
 * fire at once. A shared static flag serializes transitions below Jelly Bean, and a transition
 * created or reused for the parent is handed back to its previous value when it ends.
 */
package jp.quatenex.pick.android.animation;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import jp.quatenex.pick.android.util.DeviceUtils;

public class TransitionHelper {

	/**
	 * Set when a transition starts below Jelly Bean and cleared when any transition ends; while
	 * set, further changes below Jelly Bean skip animation.
	 */
	private static boolean needAnimationSync = false;

	/**
	 * Defers the change to the view's message queue; a null view is ignored and no callback fires.
	 */
	public static void postSetVisibility(final View childView, final int visibility,
			final TransitionHelperListener transitionHelperListener) {
		if (childView != null) {
			childView.post(new Runnable() {
				@Override
				public void run() {
					setVisibility(childView, visibility, transitionHelperListener);
				}
			});
		}
	}

	public static void setVisibility(final View childView, final int visibility,
			final TransitionHelperListener transitionHelperListener) {
		if (childView != null) {
			int oldVisiblity = childView.getVisibility();
			// Requesting the current visibility does nothing but still sends begin and end, so
			// callers can rely on the pair.
			if (oldVisiblity == visibility) {
				transitionExitCallback(childView, transitionHelperListener);
			} else {
				childView.setVisibility(visibility);
				if (DeviceUtils.isHoneycombOrHigher() == false) {
					transitionExitCallback(childView, transitionHelperListener);
				} else if (DeviceUtils.isJellyBeanOrHigher() == false && true == needAnimationSync) {
					transitionExitCallback(childView, transitionHelperListener);
				} else {
					// Marks a transition in progress, only for devices below Jelly Bean.
					if (DeviceUtils.isJellyBeanOrHigher() == false) {
						needAnimationSync = true; // 젤리빈 미만에서만 적용됨
					}
					ViewParent parent = childView.getParent();
					// A view without a parent has nothing to animate within, so the callbacks fire
					// at once.
					if (parent == null) {
						childView.setVisibility(visibility);
						transitionExitCallback(childView, transitionHelperListener);
					} else {
						final ViewGroup container = (ViewGroup) parent;
						// The container's own transition is kept so it can be restored, even if
						// null, after this change ends.
						final LayoutTransition oldTransition = container.getLayoutTransition();
						LayoutTransition transition = oldTransition;
						if (transition == null) {
							// 선언된 LayoutTransition가 없으면 새로 만들어 container에 설정한다.
							transition = new LayoutTransition();
							container.setLayoutTransition(transition);
						}
						transition.addTransitionListener(new LayoutTransition.TransitionListener() {
							@Override
							public void startTransition(LayoutTransition transition, ViewGroup container, View view,
									int transitionType) {
								if (transitionHelperListener != null) {
									transitionHelperListener.beginTransition(view);
								}
							}

							@Override
							public void endTransition(LayoutTransition transition, ViewGroup container, View view,
									int transitionType) {
								// The listener removes itself, so it fires for one transition only
								// and does not stack on a reused LayoutTransition.
								transition.removeTransitionListener(this);
								container.setLayoutTransition(oldTransition);
								if (transitionHelperListener != null) {
									transitionHelperListener.endTransition(view);
								}
								needAnimationSync = false;
							}
						});
						// Only VISIBLE animates as showing; INVISIBLE and GONE both animate as
						// hiding.
						switch (visibility) {
						case View.VISIBLE:
							transition.showChild(container, childView);
							break;
						default:
							transition.hideChild(container, childView);
							break;
						}

					}
				}
			}
		}

	}

	public static interface TransitionHelperListener {
		public void endTransition(View view);

		public void beginTransition(View view);
	}

	/**
	 * Calls begin and then end on the same view so a listener always sees both in order; a null
	 * listener is skipped.
	 */
	private static void transitionExitCallback(View childView, TransitionHelperListener transitionHelperListener) {
		if (transitionHelperListener != null) {
			transitionHelperListener.beginTransition(childView);
			transitionHelperListener.endTransition(childView);
		}
	}
}
