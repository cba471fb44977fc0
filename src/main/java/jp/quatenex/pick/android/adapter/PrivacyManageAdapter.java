/*
 * Builds rows for a list of GraphUser items in three layouts: plain user rows with a profile
 * picture and up to two recent post thumbnails, manageable user rows with a delete button, and a
 * sortable header row that shows the current sort type. The base adapter's hooks pick each row's
 * type, inflate its layout, build a ViewHolder, attach click listeners and bind data through the
 * per-type methods below. Clicks on the delete and sort controls go to a single OnEventListener.
 * Sortable rows read the sortType field, so setSortableType must be given a non-null value before
 * any such row is bound.
 */
package jp.quatenex.pick.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;

public class PrivacyManageAdapter extends ArrayAdapterEx<GraphUser> {

    /**
     * Pixel size of the recent thumbnail dimension. It is used both to fit the profile image URL
     * and as the width and height of each square post thumbnail.
     */
    private final int imageRawSize;
    /**
     * Group key passed to every ImageFactory load this adapter makes.
     */
    private final int groupId;
    private final FadeInOnUniqueImageLoadListener imageLoadListener;
    /**
     * Profile pictures get their own listener with an extra drawable argument; post thumbnails use
     * the two-argument listener above.
     */
    private final FadeInOnUniqueImageLoadListener profileImageLoadListener;
    private OnEventListener eventListener;
    /**
     * When non-null, this overrides the view type of every row, so all rows use this layout
     * whatever their item reports.
     */
    private RowType forceRowType;

    public PrivacyManageAdapter(FragmentActivity owner, int groupId, List<GraphUser> userList, SupplyAdapter<GraphUser> headerSupplyAdapter) {
        // Only a header supply adapter is given; the footer one is null.
        super(owner, userList, headerSupplyAdapter, null);
        this.groupId = groupId;
        this.imageRawSize = owner.getResources().getDimensionPixelSize(R.dimen.recent_thumbnail);

        profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_80x80_default);
        imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146);
    }

    @Override
    public int getViewTypeCountEx() {
        // Reports three view types, one per RowType constant, so the list can recycle each layout
        // separately.
        return RowType.values().length;
    }
    public void setOnEventListener(OnEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setRowType(RowType forceRowType) {
        this.forceRowType = forceRowType;
    }

    private SortableHelper.SortType sortType;

    /**
     * SORTABLE rows read this field's text resource with no null check, so it must be non-null
     * before such a row is bound. Passing null stores it without a refresh.
     */
    public void setSortableType(SortableHelper.SortType sortType) {
        this.sortType = sortType;
        if (sortType != null) {
            notifyDataSetChanged();
        }
    }

    // vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv List Row Style (Adapter / ViewType) vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv

    public static enum RowType {
        USER(0),
        MANAGE_USER(1),
        SORTABLE(2),
        ;

        /**
         * Maps each viewType number back to its constant. It is filled once from values() in the
         * static block below.
         */
        final static SparseArray<RowType> LOOKUP = new SparseArray<PrivacyManageAdapter.RowType>();

        static {
            for (RowType item : values()) {
                LOOKUP.put(item.viewType, item);
            }
        }

        final int viewType;

        private RowType(int viewType) {
            this.viewType = viewType;
        }

        public static RowType get(int viewType) {
            // Unknown numbers fall back to USER; for example, get(7) returns USER.
            return LOOKUP.get(viewType, USER);
        }
    }

    /**
     * List item that is not a real user but carries its own row type, used for rows such as the
     * sortable header. Its title is the string resource followed by stringPostfix, and a
     * stringResId of -1 means no title.
     */
    public static final class GraphUserEx extends GraphUser implements SupportViewType {
        private static final long serialVersionUID = 553153893689137370L;

        final RowType rowType;
        final int stringResId;
        final String stringPostfix;

        public GraphUserEx(RowType rowType, int stringResId, String postfixDate) {
            this.rowType = rowType;
            this.stringResId = stringResId;
            this.stringPostfix = postfixDate;
        }

        @Override
        public int getViewType() {
            return rowType.viewType;
        }
    }
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ List Row Style (Adapter / ViewType) ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^

    // vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv List Row Style (ViewHolder) vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv
    private static final class ViewHolder {
        ImageViewEx profileImage;
        /**
         * Two slots, which loadRecentImage fills from the first two recent posts.
         */
        ImageViewEx recentImages[] = new ImageViewEx[2];
        TextView userNameText;
        TextView deleteButtonText;
        TextView sortTypeTitle;
        ViewGroup sortTypeLayout;
        TextView sortType;
    }
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ List Row Style (ViewHolder) ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^

    // vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv List Row Impl (Template Method) vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv
    @Override
    protected Enum<?> getViewTypeEnum(int viewType) {
        // forceRowType wins over the item's own type; otherwise the number is looked up with USER
        // as the fallback.
        return forceRowType != null ? forceRowType : RowType.get(viewType);
    }

    @Override
    @SuppressWarnings("incomplete-switch")
    protected View inflateView(int position, ViewGroup parent, int viewType, Enum<?> viewTypeEnum) {
        View rowView = null;
        // The enum comes from getViewTypeEnum, so it is always a RowType and the cast holds.
        RowType rowType = (RowType) viewTypeEnum;
        switch (rowType) {
            case USER:
                rowView = inflater.inflate(R.layout.privacy_user_item, parent, false);
                break;
            case MANAGE_USER:
                rowView = inflater.inflate(R.layout.privacy_manageuser_item, parent, false);
                break;

            case SORTABLE:
                rowView = inflater.inflate(R.layout.userselect_sortable_item, parent, false);
                break;
        }
        return rowView;
    }

    @Override
    protected Object getHelperObject(View convertView) {
        // A null convertView means there is no holder yet; otherwise the holder is whatever the
        // view holds as its default tag.
        return convertView == null ? null : convertView.getTag();
    }

    @Override
    @SuppressWarnings("incomplete-switch")
    protected Object makeHelperObject(View convertView, int viewType, Enum<?> viewTypeEnum) {
        // Only the views of the chosen layout are looked up. Fields for the other row types stay
        // null, so each binder must touch only the fields of its own type.
        ViewHolder holder = new ViewHolder();
        RowType rowType = (RowType) viewTypeEnum;
        switch (rowType) {
            case USER:
                holder.profileImage = (ImageViewEx) convertView.findViewById(R.id.profile_image);
                holder.recentImages[0] = (ImageViewEx) convertView.findViewById(R.id.recent_image_1);
                holder.recentImages[1] = (ImageViewEx) convertView.findViewById(R.id.recent_image_2);
                holder.userNameText = (TextView) convertView.findViewById(R.id.usernick_text);
                break;

            case MANAGE_USER:
                holder.profileImage = (ImageViewEx) convertView.findViewById(R.id.profile_image);
                holder.userNameText = (TextView) convertView.findViewById(R.id.usernick_text);
                holder.deleteButtonText = (TextView) convertView.findViewById(R.id.delete_button);
                break;

            case SORTABLE:
                holder.sortTypeTitle = (TextView) convertView.findViewById(R.id.sort_type_title);
                holder.sortTypeLayout = (ViewGroup) convertView.findViewById(R.id.sort_type_layout);
                holder.sortType = (TextView) convertView.findViewById(R.id.sort_type);
                break;
        }
        return holder;
    }

    @Override
    @SuppressWarnings("incomplete-switch")
    protected void setHelperObject(int position, View convertView, int viewType, Enum<?> viewTypeEnum, Object helperObj) {
        ViewHolder holder = (ViewHolder) helperObj;
        RowType rowType = (RowType) viewTypeEnum;
        switch (rowType) {
            case MANAGE_USER:
                // Both interactive row types call ignoreTouchEvent before getting a click
                // listener; USER rows get neither here.
                RefreshableListHelper.ignoreTouchEvent(convertView);
                // One shared listener serves every row. The user a click refers to is found
                // through the tag_user tag that setManageUser puts on the button.
                holder.deleteButtonText.setOnClickListener(onClickUserDelete);
                break;

            case SORTABLE:
                RefreshableListHelper.ignoreTouchEvent(convertView);
                holder.sortTypeLayout.setOnClickListener(onClickSortType);
                break;
        }
    }

    @Override
    @SuppressWarnings("incomplete-switch")
    protected void handleView(int position, int viewType, Enum<?> viewTypeEnum, GraphUser item, Object helperObj) {
        RowType rowType = (RowType) viewTypeEnum;
        switch (rowType) {
            case USER:
                // Each binder expects the holder made for the same row type, because
                // makeHelperObject fills only that type's fields.
                setUser((ViewHolder) helperObj, item);
                break;

            case MANAGE_USER:
                setManageUser((ViewHolder) helperObj, item);
                break;

            case SORTABLE:
                setViewSortable((ViewHolder) helperObj, item);
                break;
        }
    }

    @Override
    protected void postHandleView(int position, View convertView, ViewGroup parent, GraphUser item, int viewType,
            Enum<?> viewTypeEnum, Object helperObj) {
        // Tags the whole row with its item under tag_user, a keyed tag kept apart from the default
        // tag that holds the holder.
        convertView.setTag(R.id.tag_user, item);
    }
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ List Row Impl (Template Method) ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^

    // vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv List Row Impl (View Binder) vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv
    private void setUser(ViewHolder holder, GraphUser user) {
        loadProfileImage(holder, user.getInitUserProfileUrlFit(imageRawSize));
        loadRecentImage(holder, user.userRecentPosts);

        holder.userNameText.setText(user.userNick);
    }

    private void setManageUser(ViewHolder holder, GraphUser user) {
        loadProfileImage(holder, user.getInitUserProfileUrlFit(imageRawSize));

        holder.userNameText.setText(user.userNick);
        // Lets the shared delete listener tell which user the pressed button belongs to.
        holder.deleteButtonText.setTag(R.id.tag_user, user);
    }

    private void setViewSortable(ViewHolder holder, GraphUser graphUser) {
        // Plain GraphUser items leave the title untouched; only GraphUserEx carries title data.
        if (graphUser instanceof GraphUserEx) {
            GraphUserEx graphUserEx = (GraphUserEx) graphUser;
            // With no title the title text is cleared; the sort type text below is set either way.
            if (graphUserEx.stringResId == -1) {
                holder.sortTypeTitle.setText(null);
            } else {
                String title = owner.getString(graphUserEx.stringResId);

                StringBuilder titleSb = new StringBuilder();
                // Joins the two parts with no separator; for example, a title "Sort" and a postfix
                // ":" give "Sort:".
                titleSb.append(title).append(graphUserEx.stringPostfix);

                holder.sortTypeTitle.setText(titleSb.toString());
            }
        }
        // Reads the adapter's sortType, not the item, so every sortable row shows the same sort
        // label.
        holder.sortType.setText(sortType.textResId);
    }
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ List Row Impl (View Binder) ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^

    // vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv View Loader vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv
    private void loadProfileImage(ViewHolder holder, String imageUrl) {
        ImageFactory.loadImageSmall(groupId, imageUrl, holder.profileImage, profileImageLoadListener);
    }

    private void loadRecentImage(ViewHolder holder, List<SimplePost> recentSimplePostList) {
        if (recentSimplePostList != null && !recentSimplePostList.isEmpty()) {
            int recentSize = recentSimplePostList.size();
            int length = holder.recentImages.length;
            for (int n = 0; n < length; n++) {
                ImageViewEx view = holder.recentImages[n];
                // Slots past the end of the list get null. With one recent post, slot 0 shows its
                // thumbnail and slot 1 is hidden.
                SimplePost simplePost = recentSize > n ? recentSimplePostList.get(n) : null;
                if (simplePost == null) {
                    // Hiding unused slots keeps a recycled row from showing a thumbnail left over
                    // from its previous user.
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    ImageFactory.loadImageSmall(groupId, simplePost.getInitMediaThumbnailUrlFit(imageRawSize, imageRawSize), view,
                            imageLoadListener);
                }
            }
        } else {
            // A null or empty list hides both slots.
            for (ImageViewEx view : holder.recentImages) {
                view.setVisibility(View.GONE);
            }
        }
    }
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ View Loader ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^

    // vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv Event Handler vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv
    private final View.OnClickListener onClickUserDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are dropped while no listener is set.
            if (eventListener != null) {
                eventListener.onClickDelete(v);
            }
        }
    };
    private final View.OnClickListener onClickSortType = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (eventListener != null) {
                eventListener.onClickSortType(v);
            }
        }
    };

    /**
     * Receives the clicked view. For delete this is the button carrying its user under tag_user;
     * for sort type it is the clicked sort layout.
     */
    public static interface OnEventListener {
        void onClickDelete(View view);
        void onClickSortType(View view);
    }
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ Event Handler ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
}
