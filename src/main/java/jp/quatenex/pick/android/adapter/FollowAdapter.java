/*
 * Turns a list of followed users into rows showing a profile picture, a nickname, an optional date
 * and up to two recent post thumbnails. getView either inflates a row and caches its child views
 * in a ViewHolder, or reuses the holder tagged on a recycled row, then hands it to setView to
 * fill. The current sort type decides which date, if any, the row shows. All image loads go
 * through ImageFactory with two shared listeners, and clearFadeInEffect resets both of them.
 */
package jp.quatenex.pick.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.SortableHelper.SortType;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.util.DateUtils;

public class FollowAdapter extends BaseAdapter {
    /**
     * Refers to the same list object held by the container passed in, so changes made through that
     * container show up in getCount and getView once the adapter is notified.
     */
    protected final List<GraphUser> userList;
    protected final LayoutInflater inflater;
    protected final Context owner;
    /**
     * Changing this through setSortType does not rebind anything; rows only pick up the new value
     * the next time getView binds them.
     */
    protected SortType sortType;
    protected final int groupId;
    /**
     * Both raw sizes come from the single rawSize argument; profile URLs use it for one dimension,
     * thumbnail URLs for both width and height.
     */
    protected final int profileImageRawSize;
    protected final int mediaImageRawSize;
    private String areaCode;
    /**
     * Shared by every post thumbnail load; the profile listener below is shared by every profile
     * picture load, and clearFadeInEffect clears both.
     */
    private final FadeInOnUniqueImageLoadListener imageLoadListener;
    private final FadeInOnUniqueImageLoadListener profileImageLoadListener;
    /**
     * Must match the number of post image ids looked up in getView; raising it without adding
     * lookups leaves null slots that setRecentImage would dereference.
     */
    private static final int RECENT_IMAGE_SIZE = 2;

    public FollowAdapter(Context context, int groupId, ListContainer<GraphUser> list, SortType sortType, int rawSize) {
        this.owner = context;
        this.groupId = groupId;
        this.inflater = LayoutInflater.from(context);
        this.userList = list.list;
        this.sortType = sortType;
        this.profileImageRawSize = rawSize;
        this.mediaImageRawSize = rawSize;
        this.imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146);
        this.profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_80x80_default);
    }

    /**
     * Caches the looked-up child views of one row so a recycled row skips repeated findViewById
     * calls.
     */
    protected final static class ViewHolder {
        ImageView profileImageView;
        ViewGroup recentViewGroup;
        TextView userNickTextView;
        TextView timeTextView;
        ImageView[] recentImageView = new ImageView[RECENT_IMAGE_SIZE];
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setSortType(SortType type) {
        sortType = type;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Only a newly inflated row gets a holder; a recycled row must already carry the holder
        // set here as its tag.
        if (convertView == null) {
            convertView = getConvertView(owner, parent, areaCode);

            holder = new ViewHolder();
            holder.profileImageView = (ImageView) convertView.findViewById(R.id.profile_image);
            holder.recentViewGroup = (ViewGroup) convertView.findViewById(R.id.post_layout);
            holder.recentImageView[0] = (ImageView) holder.recentViewGroup.findViewById(R.id.post_image_1);
            holder.recentImageView[1] = (ImageView) holder.recentViewGroup.findViewById(R.id.post_image_2);
            holder.userNickTextView = (TextView) convertView.findViewById(R.id.user_nick_text);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.date_diff_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setView(position, holder, parent);
        return convertView;
    }

    /**
     * Subclasses may override this to inflate another layout, which must still contain every id
     * looked up in getView.
     */
    protected View getConvertView(Context context, ViewGroup root, String areaCode) {
        return inflater.inflate(R.layout.follow_main_item, root, false);
    }

    protected View setView(int position, ViewHolder holder, ViewGroup root) {
        GraphUser graphUser = userList.get(position);
        // The profile image is requested on every bind, recycled or not, so a reused row never
        // keeps the previous user's picture.
        ImageFactory.loadImageSmall(groupId, graphUser.getInitUserProfileUrlFit(profileImageRawSize), holder.profileImageView, profileImageLoadListener);
        holder.userNickTextView.setText(graphUser.userNick);

        // ALPHABET hides the date, UPDATE shows the latest post time and FOLLOW shows the created
        // time; a missing timestamp hides the view too. For any other sort type the time view
        // keeps the visibility and text it had from its last bind.
        if (sortType == SortType.ALPHABET) {
            setVisiable(holder.timeTextView, false);
        } else if (sortType == SortType.UPDATE) {
            if (graphUser.recentPostCreated == null) {
                setVisiable(holder.timeTextView, false);
            } else {
                setVisiable(holder.timeTextView, true);
                holder.timeTextView.setText(DateUtils.getDateString(graphUser.recentPostCreated));
            }
        } else if (sortType == SortType.FOLLOW) {
            if (graphUser.created == null) {
                setVisiable(holder.timeTextView, false);
            } else {
                setVisiable(holder.timeTextView, true);
                holder.timeTextView.setText(DateUtils.getDateString(graphUser.created));
            }
        }

        setRecentImage(holder, graphUser.userRecentPosts);
        return null;
    }

    private void setRecentImage(ViewHolder holder, List<SimplePost> userRecentPosts) {
        // A null or empty list hides the whole thumbnail group and skips the per-slot work.
        if (userRecentPosts == null || userRecentPosts.isEmpty()) {
            setVisiable(holder.recentViewGroup, false);
            return;
        } else {
            setVisiable(holder.recentViewGroup, true);
        }

        int size = userRecentPosts.size();
        // Each slot is made visible first, then hidden again if there is no post for it. With one
        // post, slot 0 loads that post's thumbnail and slot 1 is hidden; posts past the second are
        // ignored.
        for (int i = 0; i < RECENT_IMAGE_SIZE; i++) {
            setVisiable(holder.recentImageView[i], true);
            if (size > i) {
                SimplePost post = userRecentPosts.get(i);
                ImageFactory.loadImageSmall(groupId, post.getInitMediaThumbnailUrlFit(mediaImageRawSize, mediaImageRawSize), holder.recentImageView[i],
                        imageLoadListener);

            } else {
                setVisiable(holder.recentImageView[i], false);
                // Clearing the drawable keeps a recycled row from showing an older thumbnail if
                // this slot is made visible again later.
                holder.recentImageView[i].setImageDrawable(null);
            }
        }
    }

    /**
     * Hidden means GONE, not INVISIBLE, so the view takes no space. The current visibility is
     * checked first so setVisibility is only called when the state actually changes.
     */
    protected void setVisiable(View view, boolean isVisiable) {
        if (isVisiable) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public Object getItem(int position) {
        return userList.get(position);
    }

    public int getCount() {
        return userList.size();
    }

    public long getItemId(int position) {
        // Row ids are simply positions, so an id is not stable for a given user if the list is
        // reordered.
        return position;
    }

    /**
     * Calls clearUrlSet on both image listeners. The null checks are always true here because both
     * listeners are final and set in the constructor.
     */
    public void clearFadeInEffect() {
        if (this.imageLoadListener != null) {
            this.imageLoadListener.clearUrlSet();
        }
        if (this.profileImageLoadListener != null) {
            this.profileImageLoadListener.clearUrlSet();
        }
    }
}
