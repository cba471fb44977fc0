/*
 * Fills a tag list whose row type comes from the TagAdapter base: FAVORITE rows spread a
 * per-position sublist of tags over child views, and CONTENT rows show one tag as an image or a
 * highlighted name, a tagged-count label and a strip of recent-post thumbnails. The constructor
 * fixes the image, margin and thumbnail sizes as thousandths of the device width. getViewHolder
 * binds view references by row type, and inflatedItemView, setListView and setContentView then
 * fill them. Clicks send an NStatHelper event with nclickAreaCode and open
 * TagFrameFragmentActivity, while tag-image touches only send the event. Both text colors stay 0
 * until setTextRes runs, and CONTENT holders read normalTextColor only when they are built.
 */
package jp.quatenex.pick.android.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.fragmentactivity.TagFrameFragmentActivity;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagHome;
import jp.quatenex.pick.android.model.domain.tag.TagHomeThumbnail;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.DeviceUtils;

/**
 * 태그홈 어답터
 * 
 */
public class TagHomeAdapter extends TagAdapter<TagHome> {
	/**
	 * The ratios below are thousandths of the device width: with a 1080 px width the tag image is
	 * 1080*242/1000 = 261 px, the margin 27 px and each thumbnail 145 px, after integer division.
	 */
	private static final int TAG_SIZE_RATIO_DIVIDER = 1000;
	// 태그 이미지의 가로길이 비율(device)
	private static final int TAG_IMAGE_SIZE_RATIO = 242;
	// 태그 이미지와 썸네일간의 간격
	private static final int TAG_IMAGE_MARGINE_RATIO = 25;
	// 썸네일의 가로,세로 비율
	private static final int TAG_THUMBNAILSIZE_RATIO = 135;
	/**
	 * Computed once in the constructor, so every view this adapter builds keeps these sizes.
	 */
	private final int imageSize;
	private final int imageMarginSize;
	private final int thumbnailRawSize;

	private final String nclickAreaCode;
	private final String searchWord;
	private int normalTextColor = 0;
	private int highlightTextColor = 0;

	public TagHomeAdapter(Context context, int groupId, List<TagHome> bodyItemList, int listViewMargin, int listItemViewWidth, int maxItemSizeInRow, String nclickAreaCode, String searchWord) {
		super(context, groupId, bodyItemList, listViewMargin, listItemViewWidth, maxItemSizeInRow);
		int width = DeviceUtils.getWidth();
		// Multiplying before dividing keeps the result; dividing a ratio below 1000 by the divider
		// first would give 0.
		this.imageSize = (width * TAG_IMAGE_SIZE_RATIO) / TAG_SIZE_RATIO_DIVIDER;
		this.imageMarginSize = (width * TAG_IMAGE_MARGINE_RATIO) / TAG_SIZE_RATIO_DIVIDER;
		this.thumbnailRawSize = (width * TAG_THUMBNAILSIZE_RATIO) / TAG_SIZE_RATIO_DIVIDER;
		this.nclickAreaCode = nclickAreaCode;
		this.searchWord = searchWord;
	}

	@Override
	protected ViewHolder getViewHolder(int position, View convertView, ViewHolder holder, TagHelper.RowType rowType, TagHome item) {
		// Only FAVORITE and CONTENT build a new holder; any other row type returns the holder that
		// was passed in.
		switch (rowType) {
		case FAVORITE:
			holder = new ViewHolder();
			holder.favoriteViewGroup = (ViewGroup) convertView.findViewById(R.id.taghome_list_layout);
			RefreshableListHelper.ignoreTouchEvent(convertView);
			break;
		case CONTENT:
			holder = new ViewHolder();
			holder.homeItemLayout = (ViewGroup) convertView.findViewById(R.id.item_body_layout);
			holder.tagName = (TextView) convertView.findViewById(R.id.tag_name);
			// The color is copied into the view once here, so a later setTextRes call does not
			// recolor holders that already exist.
			holder.tagName.setTextColor(normalTextColor);
			holder.tagImage = (ImageView) convertView.findViewById(R.id.tag_image);
			holder.tagImage.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						NStatHelper.sendEvent(nclickAreaCode, "taghumbnail");
					}
					// Returning false leaves the event unconsumed, so the view's normal click
					// handling still runs after the event is recorded on ACTION_DOWN.
					return false;
				}
			});
			holder.homeTaggedCount = (TextView) convertView.findViewById(R.id.tagged_count);
			holder.homeThumbnailLayout = (ViewGroup) convertView.findViewById(R.id.thumbnail_layout);

			// One square params object is shared by the name and the image; setContentView shows
			// only one of them, chosen by recommendedFlag.
			LinearLayout.LayoutParams parentLp = new LinearLayout.LayoutParams(imageSize, imageSize);
			parentLp.rightMargin = imageMarginSize;
			holder.tagName.setLayoutParams(parentLp);
			holder.tagImage.setLayoutParams(parentLp);

			final int size = holder.homeThumbnailLayout.getChildCount();
			// Children past the end of homeThumbnailImages are skipped, so the layout may hold
			// more children than the array has slots.
			for (int i = 0; i < size; i++) {
				if (i < holder.homeThumbnailImages.length) {
					holder.homeThumbnailImages[i] = (ImageViewEx) holder.homeThumbnailLayout.getChildAt(i);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbnailRawSize, thumbnailRawSize);
					lp.rightMargin = 1;
					holder.homeThumbnailImages[i].setLayoutParams(lp);
				}
			}
			break;

		default:
			break;
		}

		return holder;
	}

	/**
	 * Cell margin check
	 */
	@Override
	protected void inflatedItemView(int position, ViewHolder holder, TagHome item) {
		// Every child gets the same top and bottom padding, and every child except the one at
		// index maxItemSizeInRow-1 also gets right padding. For example, with 3 per row, children
		// 0 and 1 get rm and child 2 gets none.
		int tm = getListItemTopMargin(position, item);
		int bm = getListItemBottomMargin(position, item);
		int rm = getListItemPadding();

		int count = holder.favoriteViewGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View subview = holder.favoriteViewGroup.getChildAt(i);
			if (i +1 != this.maxItemSizeInRow) {
				subview.setPadding(0, tm, rm, bm);
			} else {
				subview.setPadding(0, tm, 0, bm);
			}
		}
	}

	/**
	 * Gives a top margin only to the FAVORITE row at position 1 that follows a SEPARATOR_WITH_ICON
	 * row, which is the first favorite row under that separator; every other row gets 0.
	 */
	private int getListItemTopMargin(int position, TagHome item) {
		int top = 0;
		if (item.rowType == TagHelper.RowType.FAVORITE) {
			if (position == 1) {
				TagHome prev = getItem(position - 1);
				if (prev.rowType == TagHelper.RowType.SEPARATOR_WITH_ICON) {
					// 첫번째 컬럼단위의 맨윗쪽 top 마진 부여
					top = context.getResources().getDimensionPixelSize(R.dimen.taghome_list_view_margin);
				}
			}
		}
		return top;
	}

	private int getListItemBottomMargin(int position, TagHome item) {
		int bottom = 0;
		// A bottom margin goes on a FAVORITE row whose next row has a different type, which closes
		// a run of favorite rows.
		if (item.rowType == TagHelper.RowType.FAVORITE) {
			int count = getCount();
			// The next row is read only when one exists; the last row gets no bottom margin here.
			if (position + 1 < count) {
				TagHome after = getItem(position + 1);
				if (after.rowType != item.rowType) {
					// 마지막 컬럼단위의 맨아래쪽 bottom 마진 부여
					bottom = context.getResources().getDimensionPixelSize(R.dimen.taghome_list_view_margin);
				}
			}
		}
		return bottom;
	}

	/**
	 * TagLayout 의 뷰를 설정한다.
	 */
	@Override
	protected void setListView(int position, ViewHolder holder, TagHome item) {
		// The base class supplies this row's slice of tags; null is treated the same as an empty
		// slice.
		final List<TagHome> tagList = getBodyItemList(position);
		int tagCount = tagList == null ? 0 : tagList.size();
		int childCount = holder.favoriteViewGroup.getChildCount();
		// With no tags, every child becomes GONE and the row collapses. Otherwise, slots past the
		// tag count become INVISIBLE and keep their space: with 2 tags and 3 children, children 0
		// and 1 show and child 2 is hidden.
		if (tagCount == 0) {
			// invisible favoriteViewList
			for (int i = 0; i < childCount; i++) {
				holder.favoriteViewGroup.getChildAt(i).setVisibility(View.GONE);
			}
		} else {
			for (int i = 0; i < childCount; i++) {
				View listView = holder.favoriteViewGroup.getChildAt(i);
				if (tagCount < (i+1))
					listView.setVisibility(View.INVISIBLE);
				else {
					listView.setVisibility(View.VISIBLE);
					// Each child view must already carry its own ViewHolder as its tag, because
					// this method does not create one.
					ViewHolder listItemHolder = (ViewHolder) listView.getTag();

					Tag listTag = tagList.get(i);
					setListItemView(listView, listItemHolder, listTag);
				}
			}
		}
	}

	/**
	 * A recommended tag shows a clickable image; any other tag shows its plain name without
	 * highlighting. The click listener moves to the visible view and is cleared on the hidden one,
	 * so a recycled view keeps no stale target. The image is released before it is hidden.
	 */
	private void setListItemView(View view, ViewHolder holder, Tag tag) {
		if (tag.recommendedFlag) {
			holder.tagImage.setVisibility(View.VISIBLE);
			holder.tagImage.setOnClickListener(new ListItemOnClickListener(tag));
			holder.tagName.setVisibility(View.GONE);
			holder.tagName.setOnClickListener(null);
			ImageFactory.loadImageSmall(groupId, tag.recommendedImageUrl, holder.tagImage, imageLoadListener);
		} else {
			ImageFactory.releaseSmall(holder.tagImage);
			holder.tagImage.setVisibility(View.GONE);
			holder.tagImage.setOnClickListener(null);
			holder.tagName.setVisibility(View.VISIBLE);
			holder.tagName.setOnClickListener(new ListItemOnClickListener(tag));
			holder.tagName.setText(tag.tagName);
		}
	}

	/**
	 * home의 태그설정
	 */
	@Override
	protected void setContentView(int position, ViewHolder holder, TagHome item) {

		// CONTENT rows highlight the name against searchWord. The row layout, not the image,
		// carries the click.
		if (true == item.recommendedFlag) {
			holder.tagImage.setVisibility(View.VISIBLE);
			holder.tagName.setVisibility(View.GONE);
			ImageFactory.loadImageSmall(groupId, item.recommendedImageUrl, holder.tagImage, imageLoadListener);
		} else {
			ImageFactory.releaseSmall(holder.tagImage);
			holder.tagImage.setVisibility(View.GONE);
			holder.tagName.setVisibility(View.VISIBLE);
			holder.tagName.setText(highlightText(item.tagName, searchWord));
		}

		// The plural string is used only for counts above 1, so 0 and 1 both use the singular
		// form. Numbers are formatted with Locale.US.
		if (1 < item.taggedCount) {
			holder.homeTaggedCount.setText(String.format(Locale.US, context.getString(R.string.taghome_photos_count), item.taggedCount));
		} else {
			holder.homeTaggedCount.setText(String.format(Locale.US, context.getString(R.string.taghome_photo_count),  item.taggedCount));
		}

		holder.homeItemLayout.setOnClickListener(new ItemOnClickListener(item));

		// recentImagePostList must not be null. Slot i shows the i-th post when one exists: with 2
		// posts and 3 slots, slots 0 and 1 load, and slot 2 is released, hidden and made
		// unclickable.
		int recentImagePostListSize = item.recentImagePostList.size();
		for (int i = 0; i < holder.homeThumbnailImages.length; i++) {
			TagHomeThumbnail thumbnailPost = null;
			if (i < recentImagePostListSize) {
				thumbnailPost = item.recentImagePostList.get(i);
			}

			if (null != thumbnailPost) {
				holder.homeThumbnailImages[i].setVisibility(View.VISIBLE);
				// 썸네일도 small로만 가져오도록 함
				String url = ImageUrlBuilder.buildValidUrl(thumbnailPost.getValidThumbnailUrl(), thumbnailRawSize);
				ImageFactory.loadImageSmall(groupId, url, holder.homeThumbnailImages[i], imageLoadListener);
				holder.homeThumbnailImages[i].setTag(position);
				holder.homeThumbnailImages[i].setOnClickListener(new ThumbnailOnClickListener(item, thumbnailPost.postId));
			} else {
				ImageFactory.releaseSmall(holder.homeThumbnailImages[i]);
				holder.homeThumbnailImages[i].setVisibility(View.INVISIBLE);
				holder.homeThumbnailImages[i].setOnClickListener(null);
			}
		}
	}
	
	/**
	 * Matching ignores case after URL-decoding the search word, and only the first match is
	 * colored. For example, "SummerBeach" with "beach" gives start 6 and a span from 6 to 11. If
	 * either string is null or there is no match, the text is returned unchanged.
	 */
	public CharSequence highlightText(String text, String searchword) {
		if(text != null && searchword != null) {
			final String tagName = text.toLowerCase();
			final String searchWord = URLDecoder.decode(searchword).toLowerCase();
			final int start = tagName.indexOf(searchWord);
	
			if(start >= 0) {
				Spannable highlightTxt = new SpannableString(text);
				highlightTxt.setSpan(new ForegroundColorSpan(highlightTextColor), start, start + searchWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return new SpannedString(highlightTxt);
			}
		}
		return text;
	}
	
	/**
	 * Takes color resource IDs and resolves them into the two color values.
	 */
	public void setTextRes(int normalTextRes, int highlightTextRes) {
		normalTextColor = context.getResources().getColor(normalTextRes);
		highlightTextColor = context.getResources().getColor(highlightTextRes);
	}

	/**
	 * Opens the tag screen for a favorite slot without choosing a tab.
	 */
	private final class ListItemOnClickListener implements View.OnClickListener {
		Tag tag;

		private ListItemOnClickListener(Tag tag) {
			this.tag = tag;
		}

		@Override
		public void onClick(View v) {
			NStatHelper.sendEvent(nclickAreaCode, "favorite");
			TagFrameFragmentActivity.startActivity(context, tag);
		}
	}

	private final class ItemOnClickListener implements View.OnClickListener {
		Tag tag;
		TagFrameFragmentActivity.TabType tabType;

		private ItemOnClickListener(TagHome tagHome) {
			this.tag = tagHome;
			// The tab is HOT when the item came from the hot list, and NEW otherwise.
			this.tabType = tagHome.isFromHot() ? TagFrameFragmentActivity.TabType.HOT : TagFrameFragmentActivity.TabType.NEW;
		}

		@Override
		public void onClick(View v) {
			NStatHelper.sendEvent(nclickAreaCode, "taglist");
			TagFrameFragmentActivity.startActivity(context, tag, tabType);
		}
	}
	
	/**
	 * Opens the same tab choice as ItemOnClickListener, but also passes the clicked post's ID.
	 */
	private final class ThumbnailOnClickListener implements View.OnClickListener {
		Tag tag;
		TagFrameFragmentActivity.TabType tabType;
		long postId = 0;

		private ThumbnailOnClickListener(TagHome tagHome, long postId) {
			this.tag = tagHome;
			this.tabType = tagHome.isFromHot() ? TagFrameFragmentActivity.TabType.HOT : TagFrameFragmentActivity.TabType.NEW;
			this.postId = postId;
		}

		@Override
		public void onClick(View v) {
			NStatHelper.sendEvent(nclickAreaCode, "photothumbnail");
			TagFrameFragmentActivity.startActivity(context, tag, tabType, postId);
		}
	}
}
