/*
 * Adapts the follow-user picker for privacy settings: it swaps in a toolbar layout, turns off the
 * select count and size limit, and builds its cache and preference keys from a "privacy_" prefix.
 * Previously chosen users are loaded through PrivacyHelper and spread to this fragment, the
 * UserSelectable and the adapter. The toolbar button calls handleFinish on the host activity, and
 * its label tracks how many users are selected.
 */
package jp.quatenex.pick.android.fragment.select;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.UserSelectAdapter;
import jp.quatenex.pick.android.fragmentactivity.PrivacySelectFrameFragmentActivity;
import jp.quatenex.pick.android.helper.PrivacyHelper;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;

public class PrivacyFollowUserFragment extends PointedFollowUserFragment {

    private ViewGroup selectButtonLayout;
    private TextView selectButtonText;
    /**
     * The click does nothing when the host activity is not a PrivacySelectFrameFragmentActivity.
     */
    private final View.OnClickListener onClickSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
            if (activity instanceof PrivacySelectFrameFragmentActivity) {
                PrivacySelectFrameFragmentActivity parent = (PrivacySelectFrameFragmentActivity) activity;
                parent.handleFinish();
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.search_friend_with_toolbar_main;
    }

    @Override
    protected void initUI() {
        // The views are looked up on the activity, not on the fragment's own view, so they must
        // already be in the activity's hierarchy here. A missing button makes findViewById return
        // null, and setSelected then throws.
        super.initUI();
        FragmentActivity activity = getActivity();
        selectButtonLayout = (ViewGroup) activity.findViewById(R.id.select_item_button);
        // The button starts in the selected state whatever the count is.
        selectButtonLayout.setSelected(true);
        selectButtonLayout.setOnClickListener(onClickSelect);
        selectButtonText = (TextView) activity.findViewById(R.id.select_item_text);
    }

    @Override
    protected boolean isSupportSelectCount() {
        return false;
    }

    @Override
    protected String getCacheKeyPrefix() {
        // For a followType whose name() is FOLLOW, the key is "privacy_FOLLOW". getPreferenceKey
        // builds the same string.
        return new StringBuilder().append("privacy_").append(followType.name()).toString();
    }

    @Override
    protected String getPreferenceKey() {
        return new StringBuilder().append("privacy_").append(followType.name()).toString();
    }

    @Override
    protected boolean isSupportLimitedSize() {
        return false;
    }

    @Override
    protected void handleUserSelectable(final UserSelectable userSelectable, final UserSelectAdapter adapter) {
        PrivacyHelper.loadSelectUserList(getActivity(), userSelectable, new PrivacyHelper.OnResponse<List<GraphUser>>() {

            @Override
            public void onSuccess(List<GraphUser> list) {
                // The loaded list goes to the fragment, the UserSelectable and the adapter before
                // the redraw, so all three refer to the same result.
                selectUserList = list;
                userSelectable.setSelectUserList(list);
                adapter.setSelectUserList(list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(Exception error) {
                // On failure only the fragment and the UserSelectable get a fresh empty list; the
                // adapter keeps its old list and is not redrawn.
                selectUserList = new ArrayList<GraphUser>();
                userSelectable.setSelectUserList(selectUserList);
            }
        });
    }

    @Override
    protected void onChangeSelectCount(int selectCount) {
        // With selectCount 3, the label is the setting_public_add_friend text followed by " (3)".
        // With 0 or below, the suffix is dropped. This relies on initUI having set
        // selectButtonText.
        StringBuilder buf = new StringBuilder();
        buf.append(getString(R.string.setting_public_add_friend));
        if (selectCount > 0) {
            buf.append(" (").append(selectCount).append(")");
        }
        selectButtonText.setText(buf.toString());
    }
}
