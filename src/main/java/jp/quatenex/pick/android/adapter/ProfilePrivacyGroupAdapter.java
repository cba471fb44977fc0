/*
 * Shows privacy groups as selectable rows. For PRIVACYGROUP rows it hides the parent layout's
 * arrow and member count views, shows a toggle, and marks the toggle selected when the group's id
 * is in a caller-supplied set. Other row types are left to PrivacyGroupAdapter.
 */
package jp.quatenex.pick.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.Set;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroup;

public class ProfilePrivacyGroupAdapter extends PrivacyGroupAdapter {
    private Set<Long> selectIdSet;

    public ProfilePrivacyGroupAdapter(FragmentActivity owner, List<PrivacyGroup> dataList, SupplyAdapter<PrivacyGroup> headerSupplyAdapter, SupplyAdapter<PrivacyGroup> footerSupplyAdapter) {
        super(owner, dataList, headerSupplyAdapter, footerSupplyAdapter);
    }

    public void setSelectIdSet(Set<Long> selectIdSet) {
        // The set is held as given, not copied. Nothing here refreshes the list, so a new or
        // changed set shows only after rows are bound again.
        this.selectIdSet = selectIdSet;
    }

    @Override
    protected void setHelperObject(int position, View convertView, int viewType, Enum<?> viewTypeEnum, Object helperObj) {
        // The parent's setup runs first so that these visibility changes override whatever it set.
        super.setHelperObject(position, convertView, viewType, viewTypeEnum, helperObj);
        PrivacyGroupAdapter.RowType rowType = (RowType) viewTypeEnum;
        switch (rowType) {
            case PRIVACYGROUP : {
                View arrowView = convertView.findViewById(R.id.item_arrow);
                arrowView.setVisibility(View.GONE);

                View countView = convertView.findViewById(R.id.groupcount_text);
                countView.setVisibility(View.GONE);

                View itemToggleView = convertView.findViewById(R.id.item_toggle);
                itemToggleView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    protected void postHandleView(int position, View convertView, ViewGroup parent, PrivacyGroup item, int viewType, Enum<?> viewTypeEnum,
            Object helperObj) {
        super.postHandleView(position, convertView, parent, item, viewType, viewTypeEnum, helperObj);
        PrivacyGroupAdapter.RowType rowType = (RowType) viewTypeEnum;
        switch (rowType) {
            case PRIVACYGROUP : {
                // A null set means no group is selected.
                boolean select = selectIdSet == null ? false : selectIdSet.contains(item.id);
                ImageView toggleView = (ImageView) convertView.findViewById(R.id.item_toggle);
                toggleView.setSelected(select);
                break;
            }
        }
    }
}
