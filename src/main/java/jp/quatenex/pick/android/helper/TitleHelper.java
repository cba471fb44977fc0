/*
 * Static helpers for the header area of the current screen. They set the title text and
 * background, switch header buttons and badges through TransitionHelper, and make a tap on the
 * title scroll a list or scroll view back to the top. In container screens that tap goes through
 * an OnClickContainerHeaderListener kept in the shared BeanContainer. A global running-job counter
 * drives the title progress indicator through two delayed runnables on a static Handler. Callers
 * pair incrementRunningJob with decrementRunningJob, or set a count directly, and initProgress
 * resets everything.
 */
package jp.quatenex.pick.android.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.widget.listview.CommonListView;
import jp.quatenex.common.android.widget.textview.AutoFitTextImageView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.helper.activity.ActivityStackManager;
import jp.quatenex.pick.android.model.UserInfo;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Header領域に表示するTitleに関してのHelper
 *
 */
public abstract class TitleHelper {
    protected static final LogObject LOG = new LogObject("njapp");
    protected static BeanContainer container = BeanContainerImpl.instance();

    /**
     * Because each runnable re-checks state when it runs, a job that finishes within this delay
     * never shows the indicator.
     */
    private static final int PROGRESS_DISPLAY_DELAY_MILLIS = 200;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that first
     * initializes this class.
     */
    private static final Handler handler = new Handler();
    /**
     * Shared by every screen; a value above 0 means the progress indicator should be visible.
     */
    private static final AtomicInteger runningJobCounter = new AtomicInteger(0);

    /**
     * Shows the indicator only if jobs are still running when it fires. It looks in the top-most
     * activity first and otherwise in the main frame's current title layout.
     */
    private static final Runnable progressVisiableRunnable = new Runnable() {
        @Override
        public void run() {
            int jobCount = runningJobCounter.get();
            if (jobCount > 0) {
                ActivityStackManager activityStackManager = BeanContainerImpl.instance().getBean(ActivityStackManager.class);
                if (activityStackManager != null) {
                    Activity activity = activityStackManager.getTopMost();
                    View view = null;
                    if (activity != null) {
                        view = activity.findViewById(R.id.title_progress);
                    }
                    else {
                        MainFrameFragmentActivity mainFrameFragmentActivity = MainFrameFragmentActivity.getMainFrameFragmentActivity();
                        if (mainFrameFragmentActivity != null) {
                            ViewGroup currentTitleLayout = mainFrameFragmentActivity.getCurrentTitleLayout();
                            if (currentTitleLayout != null) {
                                view = currentTitleLayout.findViewById(R.id.title_progress);
                            }
                        }
                    }

                    if (view != null && view.getVisibility() != View.VISIBLE) {
                        TransitionHelper.setVisibility(view, View.VISIBLE, null);
                    }
                }
            }
        }
    };

    /**
     * Uses the same lookup as the show runnable but hides unconditionally, regardless of the
     * counter.
     */
    private static final Runnable progressGoneRunnable = new Runnable() {
        @Override
        public void run() {
            ActivityStackManager activityStackManager = BeanContainerImpl.instance().getBean(ActivityStackManager.class);
            if (activityStackManager != null) {
                Activity activity = activityStackManager.getTopMost();
                View view = null;
                if (activity != null) {
                    view = activity.findViewById(R.id.title_progress);
                }
                else {
                    MainFrameFragmentActivity mainFrameFragmentActivity = MainFrameFragmentActivity.getMainFrameFragmentActivity();
                    if (mainFrameFragmentActivity != null) {
                        ViewGroup currentTitleLayout = mainFrameFragmentActivity.getCurrentTitleLayout();
                        if (currentTitleLayout != null) {
                            view = currentTitleLayout.findViewById(R.id.title_progress);
                        }
                    }
                }

                if (view != null && view.getVisibility() != View.GONE) {
                    TransitionHelper.setVisibility(view, View.GONE, null);
                }
            }
        }
    };

    /**
     * Only SETTING makes the settings button visible; NONE and MESSAGE both hide it.
     */
    public enum TitleButtonType {
        NONE,
        SETTING,
        MESSAGE
    }

    /**
     * Set the title.
     * 
     * @param activity
     * @param title
     */
    public static void setTitleText(Activity activity, String title) {
        View view = activity.findViewById(R.id.title_text);
        if (view != null) {
            // AutoFitTextImageView wraps its own TextView; any other view with this id must be a
            // TextView or the cast fails.
            if (view instanceof AutoFitTextImageView) {
                AutoFitTextImageView autoFitTexitView = (AutoFitTextImageView) view;
                autoFitTexitView.getTextView().setText(title);
            } else {
                TextView textView = (TextView) view;
                textView.setText(title);
            }
        }
    }

    /**
     * Returns null when the activity is null or the title view is not an AutoFitTextImageView.
     */
    public static AutoFitTextImageView getTitleTextView(Activity activity) {
        AutoFitTextImageView view = null;
        if (activity == null) {
            return view;
        }

        View titleView = activity.findViewById(R.id.title_text);

        if (titleView instanceof AutoFitTextImageView) {
            view = (AutoFitTextImageView) titleView;
        }

        return view;
    }

    public static void autoFitTitleText(Activity activity) {
        ViewGroup view = (ViewGroup) activity.findViewById(R.id.title_layout);
        view.requestLayout();
    }

    /**
     * Set the background of title
     * 
     * @param activity
     * @param resourceId
     */
    public static void setTitleBackground(Activity activity, int resourceId) {
        View titleLayout = activity.findViewById(R.id.title_layout);
        TitleHelper.setTitleBackground(titleLayout, resourceId);
    }
    
    /**
     * View.findViewById also matches the view itself, so passing the title_layout view directly
     * sets its own background.
     */
    public static void setTitleBackground(View titleLayout, int resourceId) {
        View bottomLayout = titleLayout.findViewById(R.id.title_layout);
        BitmapDrawable d = ImageUtils.getTile(titleLayout.getContext(), resourceId);
        bottomLayout.setBackgroundDrawable(d);
    }

    /**
     * Captures lv in the click listener; a CommonListView scrolls smoothly to the top while other
     * lists jump to position 0.
     */
    public static void initListLayout(final Activity activity, final AbsListView lv) {
        View titleLayout = activity.findViewById(R.id.title_layout);
        if (titleLayout != null) {
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lv != null) {
                        LOG.info("TitleHelper.onClickHeader");
                        if (lv instanceof CommonListView) {
                            CommonListView clv = (CommonListView) lv;
                            clv.setSmoothSelectionTop();
                        } else {
                            lv.setSelection(0);
                        }
                    }
                }
            });
        }
    }
	
	public static void initScrollLayout(final Activity activity, final ScrollView sv) {
		View titleLayout = activity.findViewById(R.id.title_layout);
		if (titleLayout != null) {
			titleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sv.scrollTo(0, 0);
				}
			});
		}
	}

	/**
	 * The listener is fetched from the container at click time, so it uses whichever listener the
	 * container holds when the tap happens.
	 */
	public static void initTitleLayoutForContainer(final Activity activity) {
		View titleLayout = activity.findViewById(R.id.title_layout);
		if (titleLayout != null) {
			titleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OnClickContainerHeaderListener listener = container.getNullableBean(OnClickContainerHeaderListener.class);
					if (listener != null) {
						listener.onClickContainerHeader();
					}
				}
			});
		}
	}

	/**
	 * Registers rather than attaches: the tap arrives through initTitleLayoutForContainer's click
	 * listener. It scrolls lv to the top and, if a NewPostChecker bean exists, refreshes that list
	 * type.
	 */
	public static void initHeaderListenerForContainedActivity(final Activity activity,
            final AbsListView lv, final ListType listType) {
		OnClickContainerHeaderListener headerListener = new OnClickContainerHeaderListener() {
			@Override
			public void onClickContainerHeader() {
				LOG.info("TitleHelper.OnClickContainerHeaderListener");
				if (lv instanceof CommonListView) {
					CommonListView clv = (CommonListView) lv;
					clv.setSmoothSelectionTop();
				} else {
					lv.setSelection(0);
				}
				
				if (listType != null && container.getNullableBean(MainFrameFragmentActivity.NewPostChecker.class) != null) {
					container.getBean(MainFrameFragmentActivity.NewPostChecker.class).update(listType, false);
				}
			}
		};

		container.registerBean(OnClickContainerHeaderListener.class, headerListener);
	}
	
	/**
	 * Only the settings button depends on the type; any value other than SETTING hides it.
	 */
	public static void initTitleButtonLayout(Activity activity, final TitleButtonType titleButtonType) {
        showSettingsButton(activity, TitleButtonType.SETTING.equals(titleButtonType));
    }

    public static void showSettingsButton(Activity activity, boolean on) {
        View settingsButton = activity.findViewById(R.id.settings_btn);
        if (settingsButton != null) {
            TransitionHelper.setVisibility(settingsButton, on ? View.VISIBLE : View.GONE, null);
        }
    }

    public static void showSettingsNewBadge(Activity activity, boolean on) {
        View settingsNewBadge = activity.findViewById(R.id.settings_new_badge);
        if (settingsNewBadge != null) {
            TransitionHelper.setVisibility(settingsNewBadge, on ? View.VISIBLE : View.GONE, null);
        }
    }

    /**
     * Intent extras that are missing or empty fall back to the logged-in user's own hash and
     * nickname before the title is set.
     */
    public static UserInfo initLeftTitleAndGetUserInfo(Activity activity, String extraHashName,
            String extraNickName) {
        Intent intent = activity.getIntent();

        String userHash = intent.getStringExtra(extraHashName);
        String userNick = intent.getStringExtra(extraNickName);

        if (StringUtils.isEmpty(userHash)) {
            userHash = UserProfileHelper.getUserHash();
        }
        if (StringUtils.isEmpty(userNick)) {
            userNick = UserProfileHelper.getUserNick();
        }

        UserInfo userInfo = new UserInfo(userHash, userNick);

        TitleHelper.initLeftTitle(activity, userInfo);

        return userInfo;
    }

    /**
     * The settings button is shown only when the user being displayed is the logged-in user.
     */
    public static void initLeftTitle(Activity activity, UserInfo userInfo) {
        if (activity == null || userInfo == null) {
            return;
        }

        TitleHelper.setTitleText(activity, userInfo.userNick);

        TitleButtonType titleButtonType = TitleButtonType.NONE;
        if (LoginFacade.isLoginedUser(userInfo.userHash)) {
            titleButtonType = TitleButtonType.SETTING;
        }
        TitleHelper.initTitleButtonLayout(activity, titleButtonType);
    }

    public static void showListOrThumbnailToggleBtn(Activity activity) {
        View titleLayout = activity.findViewById(R.id.list_or_thumbnail_toggle_btn);
        if (titleLayout != null) {
            TransitionHelper.setVisibility(titleLayout, View.VISIBLE, null);
        }
    }

    public static void hideListOrThumbnailToggleBtn(Activity activity) {
        View titleLayout = activity.findViewById(R.id.list_or_thumbnail_toggle_btn);
        if (titleLayout != null) {
            TransitionHelper.setVisibility(titleLayout, View.GONE, null);
        }
    }

	/**
	 * Returns null for a null activity, for the logged-in user's own page, or when the layout has
	 * no favorite button.
	 */
	public static View getFavoriteButtonView(Activity activity, String userHash) {
		if(activity == null) {
			return null;
		}

		if(StringUtils.isNotBlank(userHash) && LoginFacade.isLoginedUser(userHash) == true) {
			return null;
		}
		
		View view = activity.findViewById(R.id.favorite_btn);
		if(view == null) {
			return null;
		}
		
		return view;
	}
	

    /**
     * The container layout shows if either icon shows. Example: isCrop false and hasHashTag true
     * give layout visible, flag gone and tag visible.
     */
    public static void switchPostEndTitleMode(Activity activity, boolean isCrop, boolean hasHashTag) {
        if (activity != null) {
            int layoutVisibility = ((isCrop || hasHashTag) ? View.VISIBLE : View.GONE);
            int flagVisibility = (isCrop ? View.VISIBLE : View.GONE);
            int tagVisibility = (hasHashTag ? View.VISIBLE : View.GONE);
            setViewVisiable(activity, R.id.title_imageview_layout, layoutVisibility);

            setViewVisiable(activity, R.id.title_imageview_flag, flagVisibility);

            setViewVisiable(activity, R.id.title_imageview_tag, tagVisibility);
        }
    }

    protected static void setViewVisiable(Activity activity, int rId, int visiable) {
        View mainImageView = activity.findViewById(rId);
        if (mainImageView != null) {
            TransitionHelper.setVisibility(mainImageView, visiable, null);
        }
    }

    /**
     * Only a change across zero posts anything. Example: going from 0 to 3 queues the show
     * runnable, 2 to 5 does nothing, and 4 to 0 queues the hide runnable.
     */
    public synchronized static void setRunningJob(int count) {
        int oldCount = runningJobCounter.get();
        runningJobCounter.set(count);
        if ((oldCount > 0 && count > 0) || (oldCount <= 0 && count <= 0)) {
            return;
        }

        // visible or gone progress
        Runnable runnable = (count > 0) ? progressVisiableRunnable : progressGoneRunnable;
        // Removing first keeps at most one pending copy of that runnable in the queue.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, PROGRESS_DISPLAY_DELAY_MILLIS);
    }

    public synchronized static void incrementRunningJob() {
        // A counter left negative by extra decrements is reset to 1 so this job still counts as
        // running.
        int jobCount = runningJobCounter.incrementAndGet();
        if (jobCount <= 0) {
            runningJobCounter.set(1);
        }

        // Restarting the delay on each increment postpones showing the indicator while jobs keep
        // starting.
        handler.removeCallbacks(progressVisiableRunnable);
        handler.postDelayed(progressVisiableRunnable, PROGRESS_DISPLAY_DELAY_MILLIS);
    }

    public synchronized static void decrementRunningJob() {
        int jobCount = runningJobCounter.decrementAndGet();

        // Only an exact drop to 0 schedules hiding. A pending show runnable stays queued, but
        // finds the count at 0 and does nothing.
        if (jobCount == 0) {
            handler.postDelayed(progressGoneRunnable, PROGRESS_DISPLAY_DELAY_MILLIS);
        }
    }

    /**
     * Clears the count and hides the indicator at once on the calling thread, bypassing the delay.
     */
    public synchronized static void initProgress() {
        runningJobCounter.set(0);
        progressGoneRunnable.run();
    }

    /**
     * Implemented by screens inside a container and stored in the BeanContainer under this
     * interface type.
     */
    public interface OnClickContainerHeaderListener {
        void onClickContainerHeader();
    }

    /**
     * Only fragments extending BaseFragment with a non-null list are scrolled; anything else is
     * ignored.
     */
    public static void selectTopCurrentFragmentList(BaseFragmentActivity activity) {
        Fragment currentFragment = activity.getCurrentFragment();
        if (currentFragment instanceof BaseFragment) {
            ListView lv = ((BaseFragment) currentFragment).getListView();
            if (lv != null) {
                if (lv instanceof CommonListView) {
                    ((CommonListView) lv).setSmoothSelectionTop();
                } else {
                    lv.setSelection(0);
                }
            }
        }
    }
    
}
