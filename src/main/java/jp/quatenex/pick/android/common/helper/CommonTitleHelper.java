/*
 * Turns a tap on the title layout into a scroll back to the first list item. initTitleLayout does
 * this directly for an activity that owns its list. A container activity uses
 * initTitleLayoutForContainer, whose tap calls whatever OnClickContainerHeaderListener is in the
 * bean container. A contained activity supplies that listener through
 * initHeaderListenerForContainedActivity, which registers one that scrolls its own list.
 */
package jp.quatenex.pick.android.common.helper;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;

public abstract class CommonTitleHelper {

    protected static final LogObject LOG = new LogObject("njapp");

    public interface OnClickContainerHeaderListener {
        public void onClickContainerHeader();
    }

    static BeanContainer container = BeanContainerImpl.instance();

    public static void initTitleLayout(Activity activity, final AbsListView listView) {

        View titleLayout = activity.findViewById(R.id.title_layout);

        // Activities without R.id.title_layout get no click handler.
        if (titleLayout != null) {
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listView turns the tap into a no-op.
                    if (listView != null) {
                        LOG.info("TitleHelper.onClickHeader");
                        listView.setSelection(0);
                    }
                }
            });
        }
    }

    public static void initTitleLayoutForContainer(Activity activity) {

        View titleLayout = activity.findViewById(R.id.title_layout);

        if (titleLayout != null) {
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is looked up at tap time, so one registered after this setup is
                    // still found. With none registered, the tap does nothing.
                    OnClickContainerHeaderListener clickHeaderListener = container
                            .getNullableBean(OnClickContainerHeaderListener.class);
                    if (clickHeaderListener != null) {
                        clickHeaderListener.onClickContainerHeader();
                    }
                }
            });
        }
    }

    /**
     * Registers the listener in the shared container under the interface type, where
     * initTitleLayoutForContainer's tap handler looks it up.
     */
    public static void initHeaderListenerForContainedActivity(Activity activity, final AbsListView listView) {

        OnClickContainerHeaderListener headerListener = new OnClickContainerHeaderListener() {
            @Override
            public void onClickContainerHeader() {
                LOG.info("TitleHelper.OnClickContainerHeaderListener");
                // listView must be non-null by the time the container header is tapped.
                listView.setSelection(0);
            }
        };
        container.registerBean(OnClickContainerHeaderListener.class, headerListener);
    }
}
