/*
 * Shows search results as rows with a profile picture, a nickname, the time of the most recent
 * post and up to two recent post thumbnails. getView reuses or inflates the row, takes the
 * ViewHolder from the view's tag or builds one, binds the user at that position, and tags the row
 * with the user under tag_user. Image loads go through ImageFactory, grouped by the activity's
 * hash code. clearFadeInEffect resets the URL sets of both fade-in listeners.
 */
package jp.quatenex.pick.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.util.DateUtils;

public class SearchFriendAdapter extends ArrayAdapter<GraphUser> {

    private final FadeInOnUniqueImageLoadListener imageLoadListener;
    private final FadeInOnUniqueImageLoadListener profileImageLoadListener;

    private final int imageRawSize;
    private final int groupId;
    private final LayoutInflater layoutInflater;
    /**
     * This is the same list handed to ArrayAdapter, so getView reads the same items the base
     * adapter counts.
     */
    private final List<GraphUser> graphUserList;

    public SearchFriendAdapter(FragmentActivity activity, ListContainer<GraphUser> graphListContainer, String postType) {
        super(activity, 0, graphListContainer.list);
        // Groups this adapter's image loads under the owning activity.
        this.groupId = activity.hashCode();
        this.graphUserList = graphListContainer.list;
        this.layoutInflater = activity.getLayoutInflater();
        imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146);
        profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_80x80_default);
        imageRawSize = activity.getResources().getDimensionPixelSize(R.dimen.recent_thumbnail);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getConvertView(convertView, parent);
        ViewHolder holder = getViewHolder(view);

        GraphUser graphUser = graphUserList.get(position);
        setView(position, holder, graphUser);
        view.setTag(R.id.tag_user, graphUser);
        return view;
    }

    private View getConvertView(View convertView, ViewGroup parent) {
        // Only one layout is used, so any recycled view can be reused as it is.
        return convertView == null ? layoutInflater.inflate(R.layout.search_friend_main_item, parent, false) : convertView;
    }

    private ViewHolder getViewHolder(View view) {
        Object tag = view.getTag();
        // A view whose tag is not a ViewHolder gets one built and stored on it.
        return tag instanceof ViewHolder ? (ViewHolder) tag : initViewHolder(view);
    }

    private static final class ViewHolder {
        ImageView profileImageView;
        ViewGroup recentViewGroup;
        ImageView[] recentImageView = new ImageView[2];
        TextView userNickTextView;
        TextView timeTextView;
    }

    private ViewHolder initViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.profileImageView = (ImageView) convertView.findViewById(R.id.profile_image);
        holder.recentViewGroup = (ViewGroup) convertView.findViewById(R.id.post_layout);
        holder.recentImageView[0] = (ImageView) holder.recentViewGroup.findViewById(R.id.post_image_1);
        holder.recentImageView[1] = (ImageView) holder.recentViewGroup.findViewById(R.id.post_image_2);
        holder.userNickTextView = (TextView) convertView.findViewById(R.id.user_nick_text);
        holder.timeTextView = (TextView) convertView.findViewById(R.id.date_diff_text);
        // Stored as the default tag; getView puts the user under the separate tag_user key.
        convertView.setTag(holder);
        return holder;
    }

    /**
     * Always returns null; it fills the holder's views in place.
     */
    protected View setView(int position, ViewHolder holder, GraphUser graphUser) {
        ImageFactory.loadImageSmall(groupId, graphUser.getInitUserProfileUrlFit(imageRawSize), holder.profileImageView,
                profileImageLoadListener);

        holder.userNickTextView.setText(graphUser.userNick);
        // Hides the time text when there is no recent post date.
        if (graphUser.recentPostCreated == null) {
            holder.timeTextView.setVisibility(View.GONE);
        } else {
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.timeTextView.setText(DateUtils.getDateString(graphUser.recentPostCreated));
        }

        setRecentImage(holder, graphUser.userRecentPosts);
        return null;
    }

    private void setRecentImage(ViewHolder holder, List<SimplePost> recentPostList) {
        if (recentPostList != null && !recentPostList.isEmpty()) {
            setVisiable(holder.recentViewGroup, true);
            final int recentPostSize = recentPostList.size();
            // Fixed at two, matching the size of recentImageView.
            for (int n = 0; n < 2; n++) {
                setVisiable(holder.recentImageView[n], true);
                // With one recent post, slot 0 loads its thumbnail and slot 1 is hidden.
                if (recentPostSize > n) {
                    SimplePost simplePost = recentPostList.get(n);
                    ImageFactory.loadImageSmall(groupId, simplePost.getInitMediaThumbnailUrlFit(imageRawSize, imageRawSize),
                            holder.recentImageView[n], imageLoadListener);
                } else {
                    setVisiable(holder.recentImageView[n], false);
                    // Clearing the drawable keeps a recycled row from holding a thumbnail left
                    // over from its previous user.
                    holder.recentImageView[n].setImageDrawable(null);
                }
            }
        } else {
            // A null or empty list hides the whole group and leaves each slot's own visibility as
            // it was.
            setVisiable(holder.recentViewGroup, false);
        }
    }

    private void setVisiable(View view, boolean isVisiable) {
        if (isVisiable) {
            // Calls setVisibility only when the state would actually change.
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void clearFadeInEffect() {
        if (imageLoadListener != null) {
            // Resets the URL sets held by both fade-in listeners.
            imageLoadListener.clearUrlSet();
        }
        if (profileImageLoadListener != null) {
            profileImageLoadListener.clearUrlSet();
        }
    }
}
