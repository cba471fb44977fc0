/*
 * Adapts the friend-search picker for privacy settings: it uses a toolbar layout and turns off the
 * select count, the size limit and storing of searched nicknames. Earlier selections come from
 * PrivacyHelper and are shared with the adapter on success. On failure the fragment and the
 * UserSelectable get an empty list instead. A toolbar button calls handleFinish on a
 * PrivacySelectFrameFragmentActivity host, and its text shows the number selected.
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

public class PrivacySearchFriendFragment extends PointedSearchFriendFragment {

    private ViewGroup selectButtonLayout;
    private TextView selectButtonText;
    /**
     * Any other kind of host activity makes this click a no-op.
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
        // The parent setup runs first, then the toolbar views are fetched from the activity. They
        // must exist there, or the null result breaks setSelected.
        super.initUI();
        FragmentActivity activity = getActivity();
        selectButtonLayout = (ViewGroup) activity.findViewById(R.id.select_item_button);
        selectButtonLayout.setSelected(true);
        selectButtonLayout.setOnClickListener(onClickSelect);
        selectButtonText = (TextView) activity.findViewById(R.id.select_item_text);
    }

    @Override
    protected boolean isSupportSelectCount() {
        return false;
    }

    @Override
    protected boolean isSupportStoreSearchUserNick() {
        return false;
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
                // The same loaded list reaches the fragment, the selectable holder and the
                // adapter, and then the adapter redraws.
                selectUserList = list;
                userSelectable.setSelectUserList(list);
                adapter.setSelectUserList(list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(Exception error) {
                // The adapter is left as it was on failure; only the fragment and the
                // UserSelectable get the new empty list.
                selectUserList = new ArrayList<GraphUser>();
                userSelectable.setSelectUserList(selectUserList);
            }
        });
    }

    @Override
    protected void onChangeSelectCount(int selectCount) {
        // For a selectCount of 2, the text becomes the setting_public_add_friend string plus "
        // (2)". A count of zero shows the bare string.
        StringBuilder buf = new StringBuilder();
        buf.append(getString(R.string.setting_public_add_friend));
        if (selectCount > 0) {
            buf.append(" (").append(selectCount).append(")");
        }
        selectButtonText.setText(buf.toString());
    }
}
