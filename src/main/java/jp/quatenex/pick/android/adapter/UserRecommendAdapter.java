/*
 * Binds a list of recommended users, taken from a ListContainer, to rows showing a profile image,
 * the nick and up to two recent post thumbnails. getView inflates a row through the overridable
 * getConvertView, caches its views in a ViewHolder, then hands binding to the overridable setView.
 * setView either binds the holder and returns null, so getView returns the holder row, or returns
 * a separate folded view from RefreshableListHelper that getView returns instead. Images load
 * through ImageFactory with two fade-in listeners, and clearFadeInEffect empties the URL sets of
 * both.
 */
package jp.quatenex.pick.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.follow.UserRecommend;
import jp.quatenex.pick.android.model.domain.post.SimplePost;

public class UserRecommendAdapter extends BaseAdapter {
	private static final int RECENT_IMAGE_SIZE = 2;

	private final Context owner;
	private final LayoutInflater inflater;
	private final List<UserRecommend> userList;
	private final int groupId;
	
	protected final int profileImageRawSize;
	protected final int mediaImageRawSize;

	private final FadeInOnUniqueImageLoadListener imageLoadListener;
	private final FadeInOnUniqueImageLoadListener profileImageLoadListener;

	private final HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

	public UserRecommendAdapter(Context owner, int groupId, ListContainer<UserRecommend> container, int rawBoundSize) {
		this.owner = owner;
		this.groupId = groupId;

		this.inflater = LayoutInflater.from(owner);
		// Keeps the container's list itself, so getCount and getItem reflect later changes to it.
		this.userList = container.list;

		// Profile and thumbnail requests use the same bound size.
		this.profileImageRawSize = rawBoundSize;
		this.mediaImageRawSize = rawBoundSize;
		
		this.imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146);
		this.profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_120x120_default);
	}

	@Override
	public int getCount() {
		return this.userList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private String areaCode;
	public void setAreaCode(String v)  {
		areaCode = v;
	}
	
	private static final class ViewHolder {
		ImageView profileImageView;
		TextView userNickTextView;
		ImageView[] recentImageView = new ImageView[RECENT_IMAGE_SIZE];
		ViewGroup recentViewGroup;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A convertView is reused only when it carries a ViewHolder tag.
		// A folded view returned by setView has no such tag, so a new row is inflated instead.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			convertView = getConvertView(owner, parent, areaCode);

			viewHolder = new ViewHolder();
			viewHolder.profileImageView = (ImageView) convertView.findViewById(R.id.profile_image);
			
			viewHolder.recentViewGroup = (ViewGroup) convertView.findViewById(R.id.post_layout);
			viewHolder.recentImageView[0] = (ImageView) viewHolder.recentViewGroup.findViewById(R.id.post_image_1);
			viewHolder.recentImageView[1] = (ImageView) viewHolder.recentViewGroup.findViewById(R.id.post_image_2);
			
			viewHolder.userNickTextView = (TextView) convertView.findViewById(R.id.user_nick_text);

			// The date text in the row layout is hidden once at inflation and never shown by this
			// adapter.
			TextView dateTextView = (TextView) convertView.findViewById(R.id.date_diff_text);
			dateTextView.setVisibility(View.GONE);

			convertView.setTag(viewHolder);
			
			imageViewSet.add(viewHolder.profileImageView);

			for (ImageView imageView : viewHolder.recentImageView) {
				imageViewSet.add(imageView);
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();

		}

		// A non-null result from setView replaces the row; for folded items the prepared
		// convertView is not returned.
		View replaceView = setView(position, viewHolder, parent);
		replaceView = replaceView == null ? convertView : replaceView;
		return replaceView;
	}

	/**
	 * This implementation ignores owner and areaCode and always inflates follow_main_item.
	 */
	protected View getConvertView(Context owner, ViewGroup parent, String areaCode) {
		return inflater.inflate(R.layout.follow_main_item, parent, false);
	}

	protected View setView(int position, ViewHolder viewHolder, ViewGroup parent) {
		UserRecommend user = this.userList.get(position);
		// Folded items are checked first and get a folded view with its top margin set through
		// setFoldedViewTopMargin(false); the holder is left unbound.
		if (RefreshableListHelper.isFoldedItem(user.itemType)) {
			View foldedView = RefreshableListHelper.getFoldedView(inflater, parent, user.itemType);
			RefreshableListHelper.setFoldedViewTopMargin(foldedView, false);
			return foldedView;
		}

		ImageFactory.loadImageSmall(
				groupId,
				user.getInitUserProfileUrlFit(this.profileImageRawSize),
				viewHolder.profileImageView, this.profileImageLoadListener);

		viewHolder.userNickTextView.setText(user.userNick);

		setRecentImage(viewHolder, user.userRecentPosts);
		
		return null;
	}

	/**
	 * A null or empty list hides the whole thumbnail group. Otherwise each slot is shown and then
	 * either loaded, or hidden with its drawable cleared so a recycled row keeps no stale
	 * thumbnail. One post loads slot 0 and hides slot 1; three posts load only the first two.
	 */
	private void setRecentImage(ViewHolder viewHolder, List<SimplePost> recentPostList) {
		if (recentPostList != null && !recentPostList.isEmpty()) {
			setVisiable(viewHolder.recentViewGroup, true);
			
			int recentPostSize = recentPostList.size();
			
			for (int i = 0; i < RECENT_IMAGE_SIZE; i++) {
				setVisiable(viewHolder.recentImageView[i], true);
				if (recentPostSize > i) {
					SimplePost recentPost = recentPostList.get(i);
					ImageFactory.loadImageSmall(groupId, recentPost.getInitMediaThumbnailUrlFit(this.mediaImageRawSize,	
							this.mediaImageRawSize),  viewHolder.recentImageView[i],
							this.imageLoadListener);
				} else {
					setVisiable(viewHolder.recentImageView[i], false);	
					viewHolder.recentImageView[i].setImageDrawable(null);
				}
			}
			
		} else {
			setVisiable(viewHolder.recentViewGroup, false);
		}
	}

	/**
	 * Calls setVisibility only when the state differs; false means GONE, so an INVISIBLE view is
	 * set to GONE or VISIBLE but never kept INVISIBLE.
	 */
	private void setVisiable(View view, boolean isVisiable) {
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

	public void clearFadeInEffect() {
		if (this.imageLoadListener != null) {
			imageLoadListener.clearUrlSet();
		}
		if (this.profileImageLoadListener != null) {
			profileImageLoadListener.clearUrlSet();
		}
	}
}
