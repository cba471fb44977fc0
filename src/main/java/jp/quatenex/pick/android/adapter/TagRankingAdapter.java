/*
 * Backs a ranked list of tag users with two row kinds: ranked user rows and separator rows that
 * show a title. Ranked user rows show a rank badge, profile image, nick, photo count and up to two
 * recent post thumbnails. getView picks the row kind from each item's viewType, inflates the row
 * and caches its views in a ViewHolder on first use, then binds through setRanking and
 * setRankerInfo or sets the separator title. Each bound row stores its position under
 * R.id.tag_position, so the shared click listener can find the item, send a stat event keyed by
 * the area code from setAreaCode, and start MyFrameFragmentActivity for that user. Images load
 * through ImageFactory with two fade-in listeners, and clearFadeInEffect empties the URL sets of
 * both.
 */
package jp.quatenex.pick.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.tag.TagRanker;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class TagRankingAdapter extends ArrayAdapter<TagRanker> {

	private final Context owner;
	private final LayoutInflater inflater;
	private final int groupId;
	protected final int profileImageRawSize;
	protected final int recentImageRawSize;
	private final FadeInOnUniqueImageLoadListener imageLoadListener;
	private final FadeInOnUniqueImageLoadListener profileImageLoadListener;

	/**
	 * Reports the two row kinds, so the list hands a recycled view back only to a row of the same
	 * kind; the holder cast in getView depends on this.
	 */
	private final int viewTypeCount;
	
	public enum RowType {
		NORMAL(0),
		SEPARATOR(1);

		public final int viewTypeCode;

		private RowType(int viewTypeCode) {
			this.viewTypeCode = viewTypeCode;
		}

		/**
		 * Indexes values() by ordinal, which matches viewTypeCode for both constants; any view
		 * type other than 0 or 1 throws ArrayIndexOutOfBoundsException.
		 */
		public static RowType valueOf(int index) {
			return RowType.values()[index];
		}
	}
	
	/**
	 * Sets both the thumbnail loop count and the length of the holder's postImage array;
	 * rank_post_layout must have at least this many children.
	 */
	public static final int MAX_RECENT_POST_SIZE = 2;

	public TagRankingAdapter(Context context, int groupId, List<TagRanker> tagUserList) {
		super(context, 0, tagUserList);
		this.owner = context;
		this.groupId = groupId;

		this.inflater = LayoutInflater.from(context);
		this.imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146);
		this.profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0,
				R.drawable.default_146, R.drawable.list_profile_box_80x80_default);
		this.profileImageRawSize = owner.getResources().getDimensionPixelSize(R.dimen.tag_rank_profile_image_size);
		this.recentImageRawSize = owner.getResources().getDimensionPixelSize(R.dimen.recent_thumbnail);
		viewTypeCount = RowType.values().length;
	}

	public int getProfileImageRawSize() {
		return profileImageRawSize;
	}
	
	private String areaCode = null;
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	@Override
    public int getItemViewType(int position) {
		TagRanker item = getItem(position);
        // A null item falls back to the base type 0, which maps to NORMAL.
        return (item == null) ? super.getItemViewType(position) : item.viewType;
    }
	
    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int itemViewType = getItemViewType(position);
		RowType rowType = RowType.valueOf(itemViewType);
		
		TagRanker tagRanker = getItem(position);
		ViewHolder holder;
		// A row is built fresh when nothing is recycled or the recycled view has no holder tag;
		// otherwise the cached holder is reused without further view lookups.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflateView(rowType, parent);
			holder = makeViewHolder(rowType, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		switch (rowType) {
		case NORMAL:
			setRanking(position, holder, tagRanker);
			setRankerInfo(holder, tagRanker);
			break;
		case SEPARATOR:
			holder.titleTextView.setText(tagRanker.userNick);
			break;
		}
		// Set on every bind because a recycled view moves to new positions; the click listener
		// reads it to find the item.
		convertView.setTag(R.id.tag_position, position);
		return convertView;
	}

	private View inflateView(RowType rowType, ViewGroup parent) {
		View convertView = null;
		switch (rowType) {
		case NORMAL:
			convertView = inflater.inflate(R.layout.tag_rank_item, parent, false);
			convertView.setOnClickListener(onClickListener);
			break;
		case SEPARATOR:
			convertView = inflater.inflate(R.layout.taglist_separator_item, parent, false);
			break;
		}
		return convertView;
	}

	private ViewHolder makeViewHolder(RowType rowType, View convertView) {
		ViewHolder holder = new ViewHolder();
		switch (rowType) {
		case NORMAL:
			holder.tagRankLayout = (ViewGroup) convertView.findViewById(R.id.tag_rank_layout);
			holder.rank = (TextView) convertView.findViewById(R.id.rank_tv);
			holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
			holder.userNick = (TextView) convertView.findViewById(R.id.user_nick_text);
			holder.photoCount = (TextView) convertView.findViewById(R.id.photo_count_text);

			holder.postLayout = (ViewGroup) convertView.findViewById(R.id.rank_post_layout);
			holder.postImage[0] = (ImageView) holder.postLayout.findViewById(R.id.post_image_1);
			holder.postImage[1] = (ImageView) holder.postLayout.findViewById(R.id.post_image_2);
			break;
		case SEPARATOR:
			holder.titleTextView = (TextView) convertView.findViewById(R.id.tag_list_name_separator);
			// Strips compound drawables and their padding from the separator title once, at holder
			// creation.
			holder.titleTextView.setCompoundDrawablePadding(0);
			holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;
		}
		return holder;
	}
	
	/**
	 * A positive myRanking highlights the row. Badge tiers: 1000 gets tag_label03 at 7sp, 57 gets
	 * tag_label03 at 9sp, 7 gets tag_label02 at 13sp, and any value of 3 or below gets tag_label01
	 * at 15sp.
	 */
	private void setRanking(int position, ViewHolder holder, TagRanker tagRanker) {
		boolean isMine = tagRanker.myRanking > 0;
		if (isMine) {
			holder.tagRankLayout.setBackgroundResource(R.color.tag_rank_my);
		} else {
			holder.tagRankLayout.setBackgroundResource(R.drawable.selector_tag_rank_item);
		}
		
		int ranking = tagRanker.ranking;
		holder.rank.setText(String.valueOf(ranking));
		if (ranking > 10) { //rank 11 ~
			holder.rank.setBackgroundResource(R.drawable.tag_label03);
			// A zero radius removes the shadow that the higher tiers add.
			holder.rank.setShadowLayer(0, 0, 0, 0x00FFFFFF);
			if (ranking > 999) {
				holder.rank.setTextSize(7);
			} else {
			holder.rank.setTextSize(9);
			}
		} else if (ranking > 3) { // rank 4, 5 ..., 10
			holder.rank.setBackgroundResource(R.drawable.tag_label02);
			holder.rank.setShadowLayer(1, 0, 1, 0x4e000000);
			holder.rank.setTextSize(13);
		} else { // rank 1, 2, 3
			holder.rank.setBackgroundResource(R.drawable.tag_label01);
			holder.rank.setShadowLayer(1, 0, 1, 0x4e000000);
			holder.rank.setTextSize(15);
		}
	}

	private void setRankerInfo(ViewHolder holder, TagRanker tagRanker) {
		// profile image 
		ImageFactory.loadImageSmall(
				groupId,
				tagRanker.getInitUserProfileUrlFit(profileImageRawSize),
				holder.userImage, profileImageLoadListener);
		holder.userNick.setText(tagRanker.userNick);
		// getQuantityString picks the plural form from postCount and also formats postCount into
		// the text.
		holder.photoCount.setText(owner.getResources().getQuantityString(R.plurals.numberOfPhotos, tagRanker.postCount, tagRanker.postCount));
		
		// Slots map to postLayout children by index: with one recent post, slot 0 is loaded and
		// slot 1 is set GONE. userRecentPosts must not be null.
		for (int i = 0; i < MAX_RECENT_POST_SIZE; i++) {
			View postView = holder.postLayout.getChildAt(i);
			if (i >= tagRanker.userRecentPosts.size()) {
				postView.setVisibility(View.GONE);
			} else {
				postView.setVisibility(View.VISIBLE);
				SimplePost postData = tagRanker.userRecentPosts.get(i);
				ImageFactory.loadImageSmall(
						groupId,
						postData.getInitMediaThumbnailUrlFit(
								recentImageRawSize, recentImageRawSize),
						holder.postImage[i], imageLoadListener);
			}
		}
	}

	private final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//Nstat
			NStatHelper.sendEvent(areaCode, "pickers");
			
			// Reads the position that getView stored on this row.
			int position = (Integer) v.getTag(R.id.tag_position);
			TagRanker tagRanker = getItem(position);
			MyFrameFragmentActivity.startActivity(owner, tagRanker.userHash, tagRanker.userNick, tagRanker.coverSkinType, tagRanker.coverHomeSkinType);
		}
	};

	private static final class ViewHolder {
		TextView titleTextView;

		ViewGroup tagRankLayout;
		TextView rank;
		ImageView userImage;
		TextView userNick;
		TextView photoCount;
		
		ViewGroup postLayout;
		ImageView[] postImage = new ImageView[MAX_RECENT_POST_SIZE];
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
