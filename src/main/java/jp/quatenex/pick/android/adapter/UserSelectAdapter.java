/*
 * Backs a user-picking list in which each row is a user, a sort-type header or one of two
 * separator rows, and tracks which users are picked in a caller-supplied list. Each item's RowType
 * gives its view type, which picks the layout that inflateView inflates and the ViewHolder fields
 * that makeHelperObject fills. postHandleView tags every row view with its item, and the
 * click-time methods isCheckable, setChecked, isChecked and setFollowFlag read that tag back
 * instead of using a position. Changes to the selection are reported through EventListener, and
 * the selection count is pushed again after each data refresh and each toggle.
 */
package jp.quatenex.pick.android.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;

/**
 * Rows are typed by GraphUser items, with GraphUserEx letting non-user rows such as headers and
 * separators live in the same item list.
 */
@SuppressLint("ViewConstructor")
public class UserSelectAdapter extends ArrayAdapterEx<GraphUser> {

    /**
     * Each constant's viewType is the integer view type for its layout, so these values must stay
     * distinct and run from 0 up to values().length - 1, the count that getViewTypeCountEx
     * reports.
     */
    public enum RowType {

        // @formatter:off
        USER            (0), 
        SORTABLE        (1), 
        RESULT_SEPARATOR(2), 
        SELECTED_SEPARATOR(3), 
        ;
        // @formatter:on

        final int viewType;

        /**
         * Filled once in the static block from every constant, so get() can map an integer view
         * type back to its constant without a switch.
         */
        private static final SparseArray<RowType> LOOKUP = new SparseArray<RowType>();
        static {
            for (RowType val : values()) {
                LOOKUP.put(val.viewType, val);
            }
        }

        /**
         * An unknown view type falls back to USER, so get(7) returns USER rather than null.
         */
        public static RowType get(int viewType) {
            return LOOKUP.get(viewType, USER);
        }

        private RowType(int vt) {
            viewType = vt;
        }
    }

    public interface EventListener {

        void onClickSortType(View v);

        void onChangeSelectCount(int selectCount);

        void onHandleChecked(GraphUser graphuser);

        boolean isSupportLimitedSize();

        void onLimitedSizeClicked(int limitSize);

        void onBlockUserClicked(GraphUser graphuser);
    }

    private static final class ViewHolder {
        ImageView profileImage;
        TextView userNickText;
        ImageView inviteComboButton;

        TextView sortTypeTitle;
        ViewGroup sortTypeLayout;
        TextView sortType;
    }

    private final int groupId;
    private final int profileImageRawSize;
    private final FadeInOnUniqueImageLoadListener profileImageLoadListener;

    private EventListener eventListener;
    private List<GraphUser> selectUserList;
    /**
     * When true, newly picked users go to the front of selectUserList; when false they are
     * appended.
     */
    private boolean selectUserInsertTop = true;
    private String areaCode;

    private SortableHelper.SortType sortType;
    private final View.OnClickListener onClickSortType = new View.OnClickListener() {
        public void onClick(View v) {
            if (eventListener != null) {
                eventListener.onClickSortType(v);
            }
        }
    };

    public UserSelectAdapter(FragmentActivity context, int groupId, List<GraphUser> list, SupplyAdapter<GraphUser> headerSupplyAdapter) {
        super(context, list, headerSupplyAdapter, null);
        this.groupId = groupId;
        profileImageRawSize = context.getResources().getDimensionPixelSize(R.dimen.recent_thumbnail);
        profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_80x80_default);
    }

    /**
     * Returns 4 with the current constants, one view type per RowType.
     */
    public int getViewTypeCountEx() {
        return RowType.values().length;
    }

    /**
     * Every refresh also reports the current selection size, so a listener's count stays in step
     * after the data changes.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        handleSelectCount();
    }

    private void handleSelectCount() {
        if (eventListener != null) {
            // A missing selection list counts as zero picked users.
            int selectCount = selectUserList == null ? 0 : selectUserList.size();
            eventListener.onChangeSelectCount(selectCount);
        }
    }

    /**
     * Only the reference is stored, so the adds and removes in setChecked change the caller's own
     * list, and any change to that list is seen here.
     */
    public void setSelectUserList(List<GraphUser> data) {
        this.selectUserList = data;
    }

    public void setSelectUserInsertTop(boolean selectUserInsertTop) {
        this.selectUserInsertTop = selectUserInsertTop;
    }

    public void setAreaCode(String code) {
        this.areaCode = code;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * A null sort type is stored without a refresh; a non-null one triggers notifyDataSetChanged
     * so the header row shows the new text.
     */
    public void setSortableType(SortableHelper.SortType sortType) {
        this.sortType = sortType;
        if (sortType != null) {
            notifyDataSetChanged();
        }
    }

    @Override
    protected Enum<?> getViewTypeEnum(int viewType) {
        return RowType.get(viewType);
    }

    /**
     * Both separator types are layout-only: they get a layout here but no holder fields or bound
     * data below.
     */
    @Override
    protected View inflateView(int position, ViewGroup parent, int viewType, Enum<?> viewTypeEnum) {
        RowType rowType = (RowType) viewTypeEnum;

        View view = null;
        switch (rowType) {
        case USER:
            view = inflater.inflate(R.layout.userselect_user_item, parent, false);
            break;
        case SORTABLE:
            view = inflater.inflate(R.layout.userselect_sortable_item, parent, false);
            break;
        case RESULT_SEPARATOR:
            view = inflater.inflate(R.layout.userselect_result_separator_item, parent, false);
            break;
        case SELECTED_SEPARATOR:
            view = inflater.inflate(R.layout.usersearch_selected_separator_item, parent, false);
            break;
        }
        return view;
    }

    @Override
    protected Object getHelperObject(View convertView) {
        // The holder is kept as the row view's plain tag, apart from the R.id.tag_user tag that
        // holds the item.
        return convertView == null ? null : convertView.getTag();
    }

    /**
     * Only the fields for this row's type are looked up; the other fields stay null, and separator
     * rows get an empty holder.
     */
    @Override
    protected Object makeHelperObject(View convertView, int viewType, Enum<?> viewTypeEnum) {
        ViewHolder viewHolder = new ViewHolder();

        RowType rowType = (RowType) viewTypeEnum;
        switch (rowType) {
        case USER:
            viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.profile_image);
            viewHolder.userNickText = (TextView) convertView.findViewById(R.id.usernick_text);
            viewHolder.inviteComboButton = (ImageView) convertView.findViewById(R.id.invite_combo_btn);
            break;
        case SORTABLE:
            viewHolder.sortTypeTitle = (TextView) convertView.findViewById(R.id.sort_type_title);
            viewHolder.sortTypeLayout = (ViewGroup) convertView.findViewById(R.id.sort_type_layout);
            viewHolder.sortType = (TextView) convertView.findViewById(R.id.sort_type);
            break;
        }

        return viewHolder;
    }

    @Override
    protected void setHelperObject(int position, View convertView, int viewType, Enum<?> viewTypeEnum, Object helper) {
        ViewHolder viewHolder = (ViewHolder) helper;

        RowType rowType = (RowType) viewTypeEnum;
        switch (rowType) {
        case SORTABLE:
            // The sort header swallows touch events through RefreshableListHelper, and only its
            // sort-type area forwards clicks to EventListener.onClickSortType.
            RefreshableListHelper.ignoreTouchEvent(convertView);
            viewHolder.sortTypeLayout.setOnClickListener(onClickSortType);
            break;
        }
    }

    @Override
    protected void handleView(int position, int viewType, Enum<?> viewTypeEnum, GraphUser item, Object helper) {
        RowType rowType = (RowType) viewTypeEnum;
        switch (rowType) {
        case USER:
            setViewGraphUser((ViewHolder) helper, item);
            break;
        case SORTABLE:
            setViewSortable((ViewHolder) helper, item);
            break;
        }
    }

    @Override
    protected void postHandleView(int position, View convertView, ViewGroup parent, GraphUser item, int viewType, Enum<?> viewTypeEnum, Object helper) {
        // Tags every row, separators included, with its item so the click-time methods can find
        // the user behind a view.
        convertView.setTag(R.id.tag_user, item);
    }

    private void setViewGraphUser(ViewHolder viewHolder, GraphUser item) {
        ImageFactory.loadImageSmall(groupId, item.getInitUserProfileUrlFit(profileImageRawSize),
                                    viewHolder.profileImage, profileImageLoadListener);
        viewHolder.userNickText.setText(item.userNick);

        // The invite button's selected state mirrors membership in selectUserList, so recycled
        // rows show the right state after scrolling.
        boolean isChecked = isChecked(item);
        viewHolder.inviteComboButton.setSelected(isChecked);
    }

    private void setViewSortable(ViewHolder viewHolder, GraphUser gu) {
        if (gu instanceof GraphUserEx) {
            // A sort row's title, drawable and padding come from the GraphUserEx fields, where -1
            // means no value.
            GraphUserEx graphUserEx = (GraphUserEx) gu;
            // -1 is the "no resource" marker set by the shorter constructors; with no title string
            // the title text is cleared, and the sort type text below is set either way.
            if (graphUserEx.stringResId == -1) {
                viewHolder.sortTypeTitle.setText(null);
            } else {
                viewHolder.sortTypeTitle.setText(graphUserEx.stringResId);
                if (graphUserEx.drawableResId != -1) {
                    if (graphUserEx.drawablePadding != -1) {
                        viewHolder.sortTypeTitle.setCompoundDrawablePadding(graphUserEx.drawablePadding);
                    }
                    viewHolder.sortTypeTitle.setCompoundDrawablesWithIntrinsicBounds(graphUserEx.drawableResId, 0, 0, 0);
                }
            }
        }

        // The sort-type text is set on every bind, whether or not a title string was given.
        viewHolder.sortType.setText(sortType.textResId);
    }

    /** 이미지로딩이후 페이드인 하기 위해 사용된 URL Set 을 메모리 해제한다. */
    public void clearFadeInEffect() {
        if (profileImageLoadListener != null) {
            profileImageLoadListener.clearUrlSet();
        }
    }

    /**
     * Views without a GraphUser tag count as unchecked.
     */
    public boolean isChecked(View view) {
        Object tag = view.getTag(R.id.tag_user);
        return !(tag instanceof GraphUser) ? false : isChecked((GraphUser) tag);
    }

    protected boolean isChecked(GraphUser gu) {
        return selectUserList == null ? false : selectUserList.contains(gu);
    }

    /**
     * Only answers whether an unchecked, selectable user may now be checked; an already checked
     * user gives false, and a user with blockMe set gives false after notifying
     * onBlockUserClicked.
     */
    public boolean isCheckable(View view) {
        boolean result = false;

        Object tag = view.getTag(R.id.tag_user);
        if (tag instanceof GraphUser) {
            GraphUser gu = (GraphUser) tag;
            if (gu.blockMe) {
                if (eventListener != null) {
                    eventListener.onBlockUserClicked(gu);
                }
            } else {
                boolean isChecked = isChecked(gu);

                // 선택되지 않은 항목이며, 선택 가능 갯수를 넘은경우 체크하지 않음
                if (!isChecked) {
                    // With a listener that supports a limited size and 10 users already picked,
                    // picking another calls onLimitedSizeClicked(10) and returns false; with 9
                    // picked it returns true.
                    if (eventListener != null
                            && eventListener.isSupportLimitedSize()
                            && 10 == (selectUserList == null ? 0 : selectUserList
                                                                         .size())) {
                        eventListener.onLimitedSizeClicked(10);
                    } else {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    public void setChecked(View view, boolean checked) {
        // Without a selection list there is nothing to update, so even the button state is left
        // unchanged.
        if (selectUserList == null) {
            return;
        }

        Object tag = view.getTag(R.id.tag_user);
        if (tag instanceof GraphUser) {
            if (tag instanceof GraphUserEx) {
                GraphUserEx graphUserEx = (GraphUserEx) tag;
                // Header and separator rows built as GraphUserEx are never toggled; plain
                // GraphUser tags go through.
                if (graphUserEx.rowType != RowType.USER) {
                    return;
                }
            }

            // Needs the row's plain tag to be the ViewHolder so the invite button can be updated
            // at once, without waiting for a rebind.
            Object viewTag = view.getTag();
            if (viewTag instanceof ViewHolder) {
                GraphUser graphUser = (GraphUser) tag;
                ViewHolder viewHolder = (ViewHolder) viewTag;

                if (checked) {
                    viewHolder.inviteComboButton.setSelected(true);

                    // 재선택 방지를 위해 이미 선택되었는지 체크
                    if (!isChecked(graphUser)) {
                        // The membership checks before add and remove keep each user in the list
                        // at most once, so toggling the same row twice in the same direction
                        // leaves the list unchanged.
                        if (selectUserInsertTop) {
                            selectUserList.add(0, graphUser);
                        } else {
                            selectUserList.add(graphUser);
                        }
                    }
                } else {
                    viewHolder.inviteComboButton.setSelected(false);

                    // 선택취소 방지를 위해 선택되어있는지 체크
                    if (isChecked(graphUser)) {
                        selectUserList.remove(graphUser);
                    }
                }

                if (eventListener != null) {
                    eventListener.onHandleChecked(graphUser);
                }

                // 선택항목 변동이 있을 경우에는 카운트를 새로고침시켜준다.
                handleSelectCount();
            }
        }
    }

    /**
     * Sets the flag directly on the tagged item, which is the same object held in the adapter's
     * data, and skips non-user GraphUserEx rows.
     */
    public void setFollowFlag(View view, boolean followFlag) {
        Object tag = view.getTag(R.id.tag_user);
        if (tag instanceof GraphUser) {
            if (tag instanceof GraphUserEx) {
                GraphUserEx graphUserEx = (GraphUserEx) tag;
                if (graphUserEx.rowType != RowType.USER) {
                    return;
                }
            }

            GraphUser graphUser = (GraphUser) tag;
            graphUser.followFlag = followFlag;
        }
    }

    /**
     * Wraps a user with the row type it should render as, plus the optional title string, left
     * drawable and drawable padding used by sort rows.
     */
    public static final class GraphUserEx extends GraphUser implements SupportViewType {
		private static final long serialVersionUID = -4579971957559481079L;

        public final RowType rowType;
        public final int stringResId;
        public final int drawableResId;
        public final int drawablePadding;

        public GraphUserEx(BaseUser baseUser) {
            this(baseUser, RowType.USER);
        }

        public GraphUserEx(BaseUser baseUser, RowType rowType) {
            // The -1 values for string, drawable and padding are the markers that setViewSortable
            // reads as "not set".
            this(baseUser, rowType, -1, -1, -1);
        }

        public GraphUserEx(BaseUser baseUser, RowType rowType, int stringResId, int drawableResId, int drawablePadding) {
            super(baseUser);
            this.rowType = rowType;
            this.stringResId = stringResId;
            this.drawableResId = drawableResId;
            this.drawablePadding = drawablePadding;
        }

        /**
         * Returns the RowType's integer, which RowType.get maps back to the constant.
         */
        public int getViewType() {
            return rowType.viewType;
        }
    }
}
