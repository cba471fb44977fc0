/*
 * Decides when each in-app tooltip should appear, shows it as a popup over an activity's window,
 * and keeps a counter for each tooltip in a private preference file. Each ToolTipType constant
 * carries its own layout, position and display rule plus a mutable counter. restoreToolTip loads
 * the counters into the constants, triggerToolTip compares a counter with its thresholds, and
 * storeToolTip writes a new counter to both the constant and preferences. The singleton holds at
 * most one popup and one pending show task: each showToolTip closes the previous popup and cancels
 * any delayed show before posting a new one. A counter of -1 marks a tooltip as disabled for good.
 */
package jp.quatenex.pick.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import java.util.Arrays;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.common.helper.HandyExecutor;
import jp.quatenex.pick.android.fragmentactivity.SearchFriendFragmentActivity;

/**
 * Reached only through getInstance; the lazy holder creates the single instance the first time
 * getInstance is called.
 */
public final class ToolTipHelper {
    /**
     * Delay in milliseconds that callers can pass to showToolTip; it goes straight to
     * Handler.postDelayed.
     */
    public static final int DEFAULT_DELAY_TIME = 250;

    private static final LogObject LOG = new LogObject("ToolTipHelper");

    private static final String PREFERENCE_NAME = "toolTip";

    /**
     * Thresholds checked against a counter; with exact matching the tooltip shows only when the
     * counter equals one of these, here the 5th, 15th and 35th count.
     */
    private static final int[] CONDITION_DOUBLETAP_PICK = { 5, 15, 35 };
    private static final int[] CONDITION_PULLDOWN_CLEAR = { 10 };
    /**
     * A single zero matches only while the counter is still at its initial 0, so storing any other
     * value stops the tooltip.
     */
    private static final int[] CONDITION_ONCE_VIEW = { 0 };
    private static final int[] CONDITION_DECOMMENT = { 4, 9, 14 };

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * calls getInstance; delayed shows run there.
     */
    private final Handler handler = new Handler();
    private PopupWindow popupWindow;
    /**
     * Type of the popup currently scheduled or shown; hideToolTip compares against it so one type
     * cannot close another type's popup.
     */
    private ToolTipType popupToolTipType;
    private Runnable popupWindowRunnable;

    /**
     * オブジェクト保持用クラス
     */
    private static final class InstanceHolder {
        static final ToolTipHelper instance = new ToolTipHelper();
    }

    /**
     * Each key names a preference entry, and storeToolTip looks constants up by key, so keys must
     * stay unique. A layoutResId of 0 means the type is tracked but never drawn.
     */
    public enum ToolTipType {
        DOUBLETAP_PICK("pick", true, false, CONDITION_DOUBLETAP_PICK, //
                R.layout.tooltip_pick_popup, Gravity.TOP | Gravity.CENTER, //
                R.dimen.tooltip_pick_top_margin, //
                null, null),

        PULLDOWN_CLEAR("news", false, true, CONDITION_PULLDOWN_CLEAR, //
                R.layout.tooltip_pulldown_clear_popup, Gravity.TOP | Gravity.CENTER, //
                R.dimen.tooltip_pulldown_clear_top_margin, //
                null, null),

        NEW_TAGHOME("new_taghome", false, false, CONDITION_ONCE_VIEW, //
                0, 0, 0, null, null),

        NEW_COUNTRY("new_country", false, false, CONDITION_ONCE_VIEW, //
                0, 0, 0, null, null),

        SOCIAL_SEARCH("social_search", false, false, CONDITION_ONCE_VIEW, //
                R.layout.tooltip_social_search_popup, Gravity.TOP | Gravity.RIGHT, //
                R.dimen.tooltip_social_search_top_margin, //
                onClickSocialSearchListener, onClickSocialCloseButtonListener),

        DECOMMENT("decomment", false, false, CONDITION_DECOMMENT, //
                R.layout.tooltip_decomment, Gravity.TOP | Gravity.LEFT, //
                R.dimen.tooltip_decomment_top_margin, //
                null, null),

        DECOMMENT_ONCE("decomment_once", false, false, CONDITION_ONCE_VIEW, //
                0, 0, 0, null, null),

        ;

        final String key;
        /**
         * When true, every triggerToolTip call adds one to value before matching; when false,
         * value changes only through storeToolTip or restoreToolTip.
         */
        final boolean increment;
        /**
         * Selects at-least matching (value >= threshold) instead of exact matching.
         */
        final boolean greaterThan;
        final int[] condition;
        final int layoutResId;
        final int viewGravity;
        final int topMarginDimenResId;
        final View.OnClickListener viewClickListener;
        final View.OnClickListener closeClickListener;

        /**
         * Mutable state on the enum constant, shared by all users in the process; -1 means
         * disabled, and restoreToolTip overwrites it from preferences.
         */
        public int value;
        public boolean visiable;

        private ToolTipType(final String key, final boolean incrementFlag, final boolean greaterThan,
                final int[] condition, final int layoutResId, final int viewGravity,
                final int topMarginDimenResId, final View.OnClickListener clickListener,
                final View.OnClickListener closeClickListener) {
            this.key = key;
            this.increment = incrementFlag;
            this.greaterThan = greaterThan;
            this.condition = condition;
            this.layoutResId = layoutResId;
            this.viewGravity = viewGravity;
            this.topMarginDimenResId = topMarginDimenResId;
            this.viewClickListener = clickListener;
            this.closeClickListener = closeClickListener;

            value = 0;
            visiable = true;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append(super.toString());
            builder.append(" [");
            builder.append(" key: ").append(key);
            builder.append(", increment: ").append(increment);
            builder.append(", greaterThan: ").append(greaterThan);
            builder.append(", condition: ").append(Arrays.toString(condition));
            builder.append(", value: ").append(value);
            builder.append(", visiable: ").append(visiable);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Preference取得
     * @return SharedPreferences
     */
    protected SharedPreferences getPreferences() {
        return PickApplication.getPickApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    // Singletonを取得
    public static ToolTipHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * ToolTipを表示するかどうかを判断
     * @param toolTipType
     * @return true/false
     */
    public boolean triggerToolTip(final ToolTipType toolTipType) {
        if (toolTipType == null) {
            return false;
        }
        LOG.verbose("triggerToolTip() - toolTipType: " + toolTipType);

        // A negative counter means -1 was stored by disableToolTip, so the tooltip never triggers
        // again; a non-visible type returns without counting.
        if (!toolTipType.visiable || toolTipType.value < 0) {
            return false;
        }

        // The incremented value stays only in memory; it survives a restart only if a caller
        // passes it to storeToolTip.
        if (toolTipType.increment) {
            toolTipType.value++;
        }

        // Example: DOUBLETAP_PICK at value 4 becomes 5, which equals the first threshold, so this
        // returns true; at 5 it becomes 6 and nothing matches. PULLDOWN_CLEAR at 12 matches 10 by
        // at-least matching without counting.
        for (final int condition : toolTipType.condition) {
            boolean matched;
            if (toolTipType.greaterThan) {
                matched = (toolTipType.value >= condition);
            } else {
                matched = (toolTipType.value == condition);
            }
            if (matched) {
                return true;
            }
        }
        return false;
    }

    /**
     * ToolTipを表示しない
     * @param toolTipType
     */
    public void disableToolTip(final ToolTipType toolTipType) {
        if (toolTipType == null) {
            return;
        }
        // Skips the write when the type is already disabled; storeToolTip would also refuse to
        // change a -1 value.
        if (toolTipType.value != -1) {
            storeToolTip(toolTipType, -1);
        }
    }

    /**
     * ToolTipを表示
     * @param activity
     * @param toolTipType
     */
    public void showToolTip(final Activity activity, final ToolTipType toolTipType) {
        // Shows with no delay, using the listeners configured on the type.
        showToolTip(activity, toolTipType, 0, toolTipType.viewClickListener, toolTipType.closeClickListener);
    }

    /**
     * toolTipを表示
     * @param activity
     * @param toolTipType
     * @param delay
     */
    public void showToolTip(final Activity activity, final ToolTipType toolTipType, final int delay) {
        showToolTip(activity, toolTipType, delay, toolTipType.viewClickListener, toolTipType.closeClickListener);
    }

    /**
     *  ポップアップウインドウを表示する
     * @param activity
     * @param toolTipType ToolTipType
     * @param delay
     * @param viewClickListener
     * @param closeClickListener
     */
    public void showToolTip(final Activity activity, final ToolTipType toolTipType, final int delay,
            final View.OnClickListener viewClickListener, final View.OnClickListener closeClickListener) {
        if (toolTipType == null || activity == null) {
            return;
        }
        LOG.verbose("showToolTip() - toolTipType: " + toolTipType + ", delayTime: " + delay + ", clickListener: "
                + viewClickListener + ", closeClickListener: " + closeClickListener);

        // Types built with layout 0, such as NEW_TAGHOME, return here without closing any popup
        // already on screen.
        switch (toolTipType.layoutResId) {
        case 0:
            // レイアウトのないToolTipは表示しない
            return;
        default:
            break;
        }

        final View actionView = LayoutInflater.from(activity).inflate(toolTipType.layoutResId, null);

        // Closing first keeps only one popup alive. It also clears popupToolTipType, which is set
        // again only after the new show is scheduled.
        closePopupWindow();
        popupWindow = new PopupWindow(actionView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.animationToolTipUp);

        final View touchArea = actionView.findViewById(R.id.tooltip_view);
        if (touchArea != null && viewClickListener != null) {
            touchArea.setOnClickListener(viewClickListener);
        }

        final View closeView = actionView.findViewById(R.id.tooltip_close);
        // Without a type-specific close listener the close view only dismisses the popup, so a
        // later trigger may show the tooltip again.
        if (closeView != null) {
            if (closeClickListener != null) {
                closeView.setOnClickListener(closeClickListener);
            } else {
                closeView.setOnClickListener(onClickCloseButtonListener);
            }
        }

        // Cancels a show still waiting from an earlier call, so an old delayed task cannot display
        // this new popup.
        clearPopupWindowRunnable();
        popupWindowRunnable = new Runnable() {
            @Override
            public void run() {
                int topMargin = 0;
                // The top margin becomes the y offset from the gravity anchor; types with no
                // dimension resource sit at offset 0.
                if (toolTipType.topMarginDimenResId != 0) {
                    topMargin = activity.getResources().getDimensionPixelSize(toolTipType.topMarginDimenResId);
                }
                // The task reads the popupWindow field when it runs, not when it was posted. Any
                // exception from showing is swallowed, and the popup simply stays hidden.
                try {
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), toolTipType.viewGravity, 0,
                            topMargin);
                } catch (final Exception e) {
                    // ignore
                }
                // Cleared after running so that clearPopupWindowRunnable does not try to remove a
                // task that already ran.
                popupWindowRunnable = null;
            }
        };

        popupToolTipType = toolTipType;
        handler.postDelayed(popupWindowRunnable, delay);
    }

    /**
     * ツールチップを非表示にする
     * @param toolTipType
     */
    public void hideToolTip(final ToolTipType toolTipType) {
        // Matches only the type last passed to showToolTip; after a close button has run,
        // popupToolTipType is null and this does nothing.
        if (popupToolTipType == toolTipType) {
            clearPopupWindowRunnable();
            closePopupWindow();
        }
    }

    /**
     * 表示待ちのRunnableを削除
     */
    protected void clearPopupWindowRunnable() {
        if (popupWindowRunnable != null) {
            handler.removeCallbacks(popupWindowRunnable);
            popupWindowRunnable = null;
        }
    }

    /**
     * ポップアップウインドウを閉じる
     */
    protected void closePopupWindow() {
        // Cleared even when there is no popup, so hideToolTip stops matching once anything has
        // closed the popup.
        popupToolTipType = null;

        if (popupWindow == null) {
            return;
        }

        try {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } catch (final Exception e) {
            // ignore
        } finally {
            // Dropped in finally so that a failing dismiss still leaves no stale popup reference.
            popupWindow = null;
        }
    }

    private static final View.OnClickListener onClickSocialSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Context context = v.getContext();
            SearchFriendFragmentActivity.startActivity(context);
        }
    };

    /**
     * Closing the social search tooltip also stores -1, so it never triggers again.
     */
    private static final View.OnClickListener onClickSocialCloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final ToolTipHelper instance = ToolTipHelper.getInstance();
            instance.closePopupWindow();
            instance.disableToolTip(ToolTipType.SOCIAL_SEARCH);
        }
    };

    private static final View.OnClickListener onClickCloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final ToolTipHelper instance = ToolTipHelper.getInstance();
            instance.closePopupWindow();
        }
    };

    /**
     * Preferenceから値を復元
     */
    public void restoreToolTip() {
        final Runnable restoreRunnable = new Runnable() {
            @Override
            public void run() {
                final SharedPreferences preferences = getPreferences();

                final ToolTipType[] types = ToolTipType.values();
                for (final ToolTipType type : types) {
                    final String key = type.key;
                    // Only keys present in preferences overwrite the counter; other types keep
                    // their in-memory value, which is 0 from construction unless changed since.
                    if (preferences.contains(key)) {
                        final int value = preferences.getInt(key, 0);
                        type.value = value;
                    }
                }
            };
        };
        // The read and the counter updates both happen inside the task handed to HandyExecutor, so
        // when they take effect depends on when that task runs.
        HandyExecutor.execute(restoreRunnable);
    }

    /**
     * 格納
     * @param toolTipType
     * @param value
     */
    public void storeToolTip(final ToolTipType toolTipType, final int value) {
        LOG.verbose("storeToolTip() - toolTipType: " + toolTipType + ", value: " + value);

        final Runnable storeRunnable = new Runnable() {
            @Override
            public void run() {

                final String key = toolTipType.key;
                final ToolTipType[] types = ToolTipType.values();
                for (final ToolTipType type : types) {
                    // Finds the constant by key; with unique keys this is toolTipType itself.
                    if (!type.key.equals(key)) {
                        continue;
                    }
                    // A disabled tooltip keeps -1: the task returns before updating the counter or
                    // writing preferences.
                    if (type.value == -1) {
                        return;
                    }
                    type.value = value;
                    break;
                }

                final SharedPreferences preferences = getPreferences();
                final Editor editor = preferences.edit();
                // commit writes synchronously inside the task; the in-memory counter was already
                // updated above.
                editor.putInt(key, value);
                editor.commit();
            };
        };
        HandyExecutor.execute(storeRunnable);
    }
}
