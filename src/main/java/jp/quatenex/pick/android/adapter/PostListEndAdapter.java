/*
 * Shows one post as a detail list: getItem always returns the first post, and each position is a
 * row of that one post rather than a separate item. Positions 0 to 9 reuse the parent adapter's
 * post rows, position 10 is an author row, and each later position is a grid row of three cells
 * filled from the post's recentPostList. A toolbar outside the list is bound in the constructor
 * and refreshed with the first post's pick and feedback counts on every notifyDataSetChanged,
 * which then calls the registered listener. Author-row clicks open the author's frame, and
 * grid-cell clicks open that recent post.
 */
package jp.quatenex.pick.android.adapter;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.common.android.widget.listview.CommonListView;
import jp.quatenex.common.android.widget.textview.TextViewEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.helper.list.PostListHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class PostListEndAdapter extends PostListAdapter {
	/**
	 * Translucent white, alpha 166 of 255, laid over the grid cell of the post being shown.
	 */
	private static final int SELECTED_COLOR = Color.argb(166, 255, 255, 255);

	/**
	 * Called at the end of every notifyDataSetChanged, after the toolbar has been refreshed.
	 */
	public interface OnNotifyDataSetChangedListener {
		void onNotifyDataSetCahgned();
	}
	private OnNotifyDataSetChangedListener onNotifyDataSetChangedListener = null;
	/**
	 * Row types this adapter adds to the parent's; getViewTypeCount adds it to the parent's type
	 * count.
	 */
	private final int endRowTypeCount;
	/**
	 * Rows before the first grid row: the parent's rows plus every added type except the single
	 * grid type. For example, with a parent rowTypeCount of 10 and endRowTypeCount of 2 this is
	 * 11, so grid rows begin at position 11, where getItemViewType starts returning 11.
	 */
	private final int rowTypeCountWithoutGridView;
	/**
	 * Side of one square grid cell in pixels; the height field always holds the same value.
	 */
	private final int layoutImageWidth;
	private final int layoutImageHeight;
	private final int imageMargin;
	private final int imageBackgroundColor;
	/**
	 * Holder for the toolbar passed to the constructor, which lives outside the list; only its
	 * toolbar fields are filled.
	 */
	private final ViewHolder postToolBarHolder;
	
	/**
	 * Shared by the toolbar and the list rows: the author row fills only the recent fields, a grid
	 * row only the three grid arrays.
	 */
	protected static class ViewHolder {
		// layout
		ViewGroup toolbarLayout;

		// pick
		ViewGroup pickButtonLayout;
		ImageView pickIcon;
		TextView pickText;
		
		// feedback
		ViewGroup feedbackButtonLayout;
		ImageView feedbackIcon;
		TextView feedbackText;

		// more
		ImageView moreButtonLayout;
		
		
		/**
		 * One slot per grid cell; index i holds the views whose ids end in i+1.
		 */
		TextViewEx[] gridTextView = new TextViewEx[3];
		ViewGroup[] gridImageContainer = new ViewGroup[3];
		ImageViewEx[] gridImageView = new ImageViewEx[3];
		ImageView recentAuthorProfile;
		TextView recentAuthor;
		TextView recentMore;
	}
	
	public PostListEndAdapter(FragmentActivity owner, int groupId, CommonListView refreshableListView, List<Post> postList, ViewGroup toolbarLayout, String nclickAreaCode, SkinType.CoverSkin skin, ListType listType, String pickerUserHash) {
		super(owner, groupId, refreshableListView, postList, nclickAreaCode, listType, pickerUserHash);
		
		imageMargin = owner.getResources().getDimensionPixelSize(R.dimen.post_main_list_grid_margin);
		imageBackgroundColor = owner.getResources().getColor(R.color.post_end_list_image_bg);
		
		int width = DeviceUtils.getWidth();
		// Three square cells share the screen width with four margins. With width 1080 and margin
		// 12, (1080 - 48) / 3 = 344 pixels; integer division drops any remainder.
		layoutImageHeight = layoutImageWidth = (width - imageMargin*4) / 3;
		
		endRowTypeCount = PostListHelper.EndRowType.getCount();
		rowTypeCountWithoutGridView = super.rowTypeCount + (endRowTypeCount - 1);
		
		postToolBarHolder = new ViewHolder();
		postToolBarHolder.toolbarLayout = (ViewGroup)toolbarLayout.findViewById(R.id.post_end_toolbar);
		postToolBarHolder.pickButtonLayout = (ViewGroup)toolbarLayout.findViewById(R.id.pick_btn);
		// The toolbar buttons use the parent's click listeners and find their post through the
		// tag_post that notifyDataSetChanged sets.
		postToolBarHolder.pickButtonLayout.setOnClickListener(onClickPickListener);
		postToolBarHolder.pickIcon = (ImageView)toolbarLayout.findViewById(R.id.pick_icon);
		postToolBarHolder.pickText = (TextView)toolbarLayout.findViewById(R.id.pick_text);
		postToolBarHolder.feedbackButtonLayout = (ViewGroup)toolbarLayout.findViewById(R.id.feedback_btn);
		postToolBarHolder.feedbackButtonLayout.setOnClickListener(onClickFeedbackListener);
		postToolBarHolder.feedbackIcon = (ImageView)toolbarLayout.findViewById(R.id.feedback_icon);
		postToolBarHolder.feedbackText = (TextView)toolbarLayout.findViewById(R.id.feedback_text);
		// The delete button is only styled here and is not kept in the holder.
		ViewGroup deleteButtonLayout = (ViewGroup)toolbarLayout.findViewById(R.id.delete_btn);
		postToolBarHolder.moreButtonLayout = (ImageView)toolbarLayout.findViewById(R.id.more_btn);	
		
		// background
		postToolBarHolder.toolbarLayout.setBackgroundResource(skin.bgResId);
        // Pressed state comes first and the empty state set last: the first matching entry wins
        // and an empty set matches every state, so the reverse order would never show the pressed
        // image. Each button gets its own instance because a drawable tracks the state of the one
        // view it is attached to.
        StateListDrawable btnPick = new StateListDrawable();
        btnPick.addState(new int[] { android.R.attr.state_pressed }, owner.getResources().getDrawable(skin.buttonPressedResId));
        btnPick.addState(new int[] {}, owner.getResources().getDrawable(skin.buttonResId));
        postToolBarHolder.pickButtonLayout.setBackgroundDrawable(btnPick);
        StateListDrawable btnFeedback = new StateListDrawable();
        btnFeedback.addState(new int[] { android.R.attr.state_pressed }, owner.getResources().getDrawable(skin.buttonPressedResId));
        btnFeedback.addState(new int[] {}, owner.getResources().getDrawable(skin.buttonResId));
        postToolBarHolder.feedbackButtonLayout.setBackgroundDrawable(btnFeedback);
        StateListDrawable btnDelete = new StateListDrawable();
        btnDelete.addState(new int[] { android.R.attr.state_pressed }, owner.getResources().getDrawable(skin.buttonPressedResId));
        btnDelete.addState(new int[] {}, owner.getResources().getDrawable(skin.buttonResId));
        deleteButtonLayout.setBackgroundDrawable(btnDelete);
        StateListDrawable btnMore = new StateListDrawable();
        // The more button takes its own skin images, not the shared button ones.
        btnMore.addState(new int[] { android.R.attr.state_pressed }, owner.getResources().getDrawable(skin.morePressedResId));
        btnMore.addState(new int[] {}, owner.getResources().getDrawable(skin.moreResId));
        postToolBarHolder.moreButtonLayout.setBackgroundDrawable(btnMore);
	}
	
	public void setOnNotifyDataSetChangedListener(OnNotifyDataSetChangedListener onNotifyDataSetChangedListener) {
		this.onNotifyDataSetChangedListener = onNotifyDataSetChangedListener;
	}

	@Override
	public void notifyDataSetChanged() {
		// The parent runs first so getCount and getItem below see the new data.
		super.notifyDataSetChanged();
		// With no post the toolbar keeps whatever it showed before.
		if (getCount() > 0) {
			Post post = super.getItem(0);
			postToolBarHolder.pickButtonLayout.setTag(R.id.tag_post, post);
			// The icon follows post.pickable; a zero count shows empty text instead of a number.
			postToolBarHolder.pickIcon.setImageResource(post.pickable ? R.drawable.like_icon01 : R.drawable.like_icon02);
			postToolBarHolder.pickText.setText(post.repickCount > 0 ? StringUtils.getCountString(owner, post.repickCount) : "");
			postToolBarHolder.feedbackButtonLayout.setTag(R.id.tag_post, post);
			postToolBarHolder.feedbackText.setText(post.feedbackCount > 0 ? StringUtils.getCountString(owner, post.feedbackCount) : "");
		}
		// The listener is called even when the list is empty.
		if (onNotifyDataSetChangedListener != null) onNotifyDataSetChangedListener.onNotifyDataSetCahgned();
	}

	@Override
	public int getCount() {
		switch (super.getCount()) {
		case 0:
			return 0;
		default:
			Post post = getItem(0);
			// A BLIND post shows only the parent's rows, with no author row and no grid rows.
			if (post.status == StatusType.BLIND) return rowTypeCount;
			// For example, with 11 fixed rows and a post reporting 3 recent rows the list has 14
			// positions, positions 11 to 13 being grid rows.
			return rowTypeCountWithoutGridView + post.getRecentRowCount();
		}
	}
	
	@Override
	public Post getItem(int position) {
		// Every position maps to the first post; the position only chooses which row of it is
		// drawn.
		return super.getItem(0);
	}
	
	@Override
	public int getItemViewType(int position) {
		// rows 0-9 are the post rows, row 10 the recent info, the rest grid rows
		switch (position) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			return super.getItemViewType(position);
		case 10:
			// The Adapter contract needs each type below getViewTypeCount, so
			// super.getViewTypeCount() + endRowTypeCount must exceed 11.
			return 10;
		default:
			return 11;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + endRowTypeCount;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final int layoutType = getItemViewType(position);
		switch (layoutType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// The parent's rows are built and recycled entirely by the parent.
			return super.getView(position, convertView, parent);
		default:
			break;
		}

		Post post = getItem(position);
		
		ViewHolder holder;
		// A convertView without a tag is replaced by a fresh inflate. ListView recycles views per
		// view type, so a tagged convertView here already holds a holder built for the same
		// layout.
		final boolean isNeedViewRecycle = (convertView == null || convertView.getTag() == null);
		if (isNeedViewRecycle) {
			holder = null;
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		if (holder == null) {
			holder = new ViewHolder();
			switch (layoutType) {
			case 10:
				convertView = this.inflater.inflate(R.layout.post_list_recent_info_item, parent, false);
				holder.recentAuthorProfile = (ImageView)convertView.findViewById(R.id.author_profile);
				holder.recentAuthor = (TextView)convertView.findViewById(R.id.author_info);
				holder.recentMore = (TextView)convertView.findViewById(R.id.author_more);
				break;
			case 11:
				convertView = this.inflater.inflate(R.layout.grid_image_item, parent, false);
				setupLayout(convertView, holder);
				break;
			}
			convertView.setTag(holder);
			// Applied once when the row is inflated; recycled rows keep it.
			RefreshableListHelper.ignoreTouchEvent(convertView);
		}

		switch (layoutType) {
		case 10:
			setPostListRecentInfoView(holder, post);
			break;
		case 11:
			setPostListGridImageView(holder, post, position);
			break;
		}
		// Set on every bind, so a recycled row always carries the current post.
		convertView.setTag(R.id.tag_post, post);
		return convertView;
	}
	
	@Override
	protected boolean isSupportPressedEffect() {
		return false;
	}

	/**
	 * Sizes the three cells of a newly inflated grid row to the square from the constructor and
	 * stores their views in the holder. Text views and image containers take RelativeLayout params
	 * with left and top margins, so their parent must be a RelativeLayout or the cast throws;
	 * image views take FrameLayout params and get size only. A text view and the container of the
	 * same index get the same size and margins, and setPostListGridImageView makes only one of
	 * each pair visible.
	 */
	private void setupLayout(View convertView, ViewHolder holder) {
		int id = 0;
		holder.gridTextView[id] = (TextViewEx)convertView.findViewById(R.id.grid_text_item_1);
		RelativeLayout.LayoutParams layoutTextViewParams = (RelativeLayout.LayoutParams) holder.gridTextView[id].getLayoutParams();
		layoutTextViewParams.width = layoutImageWidth;
		layoutTextViewParams.height = layoutImageHeight;
		layoutTextViewParams.leftMargin = imageMargin;
		layoutTextViewParams.topMargin = imageMargin;
		// The params are changed in place and set back so the view lays out again; the
		// post-increment moves id on to the next cell.
		holder.gridTextView[id++].setLayoutParams(layoutTextViewParams);
		
		holder.gridTextView[id] = (TextViewEx)convertView.findViewById(R.id.grid_text_item_2);
		layoutTextViewParams = (RelativeLayout.LayoutParams) holder.gridTextView[id].getLayoutParams();
		layoutTextViewParams.width = layoutImageWidth;
		layoutTextViewParams.height = layoutImageHeight;
		layoutTextViewParams.leftMargin = imageMargin;
		layoutTextViewParams.topMargin = imageMargin;
		holder.gridTextView[id++].setLayoutParams(layoutTextViewParams);
		
		holder.gridTextView[id] = (TextViewEx)convertView.findViewById(R.id.grid_text_item_3);
		layoutTextViewParams = (RelativeLayout.LayoutParams) holder.gridTextView[id].getLayoutParams();
		layoutTextViewParams.width = layoutImageWidth;
		layoutTextViewParams.height = layoutImageHeight;
		layoutTextViewParams.leftMargin = imageMargin;
		layoutTextViewParams.topMargin = imageMargin;
		holder.gridTextView[id++].setLayoutParams(layoutTextViewParams);
		
		id = 0;
		holder.gridImageContainer[id] = (ViewGroup)convertView.findViewById(R.id.grid_image_container_1);
		RelativeLayout.LayoutParams layoutImageContainerParams = (RelativeLayout.LayoutParams)holder.gridImageContainer[id].getLayoutParams();
		layoutImageContainerParams.width = layoutImageWidth;
		layoutImageContainerParams.height = layoutImageHeight;
		layoutImageContainerParams.leftMargin = imageMargin;
		layoutImageContainerParams.topMargin = imageMargin;
		holder.gridImageContainer[id++].setLayoutParams(layoutImageContainerParams);

		holder.gridImageContainer[id] = (ViewGroup)convertView.findViewById(R.id.grid_image_container_2);
		layoutImageContainerParams = (RelativeLayout.LayoutParams) holder.gridImageContainer[id].getLayoutParams();
		layoutImageContainerParams.width = layoutImageWidth;
		layoutImageContainerParams.height = layoutImageHeight;
		layoutImageContainerParams.leftMargin = imageMargin;
		layoutImageContainerParams.topMargin = imageMargin;
		holder.gridImageContainer[id++].setLayoutParams(layoutImageContainerParams);

		holder.gridImageContainer[id] = (ViewGroup)convertView.findViewById(R.id.grid_image_container_3);
		layoutImageContainerParams = (RelativeLayout.LayoutParams) holder.gridImageContainer[id].getLayoutParams();
		layoutImageContainerParams.width = layoutImageWidth;
		layoutImageContainerParams.height = layoutImageHeight;
		layoutImageContainerParams.leftMargin = imageMargin;
		layoutImageContainerParams.topMargin = imageMargin;
		holder.gridImageContainer[id++].setLayoutParams(layoutImageContainerParams);

		id = 0;
		holder.gridImageView[id] = (ImageViewEx)convertView.findViewById(R.id.grid_image_item_1);
		FrameLayout.LayoutParams layoutImageViewParams = (FrameLayout.LayoutParams) holder.gridImageView[id].getLayoutParams();
		layoutImageViewParams.width = layoutImageWidth;
		layoutImageViewParams.height = layoutImageHeight;
		holder.gridImageView[id++].setLayoutParams(layoutImageViewParams);
		
		holder.gridImageView[id] = (ImageViewEx)convertView.findViewById(R.id.grid_image_item_2);
		layoutImageViewParams = (FrameLayout.LayoutParams) holder.gridImageView[id].getLayoutParams();
		layoutImageViewParams.width = layoutImageWidth;
		layoutImageViewParams.height = layoutImageHeight;
		holder.gridImageView[id++].setLayoutParams(layoutImageViewParams);
		
		holder.gridImageView[id] = (ImageViewEx)convertView.findViewById(R.id.grid_image_item_3);
		layoutImageViewParams = (FrameLayout.LayoutParams) holder.gridImageView[id].getLayoutParams();
		layoutImageViewParams.width = layoutImageWidth;
		layoutImageViewParams.height = layoutImageHeight;
		holder.gridImageView[id++].setLayoutParams(layoutImageViewParams);
	}
	
	@Override
	protected void displayPickFeedbackButton(PostListAdapter.ViewHolder holder, Post post, int position) {
		// Per-row pick and feedback buttons are hidden because the toolbar refreshed in
		// notifyDataSetChanged carries those actions.
		holder.pickButton.setVisibility(View.GONE);
		holder.feedbackButton.setVisibility(View.GONE);
	}
	
	@Override
	protected void setBackground(PostListAdapter.ViewHolder holder, Post post, int layoutType) {
		// The parent's background comes first; the cases below then override it for some row
		// types.
		super.setBackground(holder, post, layoutType);
		
		boolean onlyMdeiaContent = post.hasOnlyMediaContent();

		switch (layoutType) {
		case 1:
			// A media-only post gets the full background and round corners at both ends; otherwise
			// only the top corners are rounded because other content follows.
			if (onlyMdeiaContent) {
				setBackgroundResource(holder.mediaLayout, R.drawable.list_bg_full);
				holder.mediaImageView.setRoundCorner(true, ImageViewEx.RoundCornerType.BOTH, R.dimen.post_list_round_corner_size);
			} else {
				holder.mediaImageView.setRoundCorner(true, ImageViewEx.RoundCornerType.TOP, R.dimen.post_list_round_corner_size);
			}
			break;
		case 2:
			// bg
			if (post.hasBody() || post.hasPicker() || post.hasFeedback()) {
				setBackgroundResource(holder.userCoverTextView, R.drawable.list_bg_full2);
				break;
			}
			setBackgroundResource(holder.userCoverTextView, R.drawable.list_bg_full3);
			break;
		case 5:
			// The button row is hidden for a media-only post or one without a body.
			if (onlyMdeiaContent || !post.hasBody()) {
				holder.buttonLayout.setVisibility(View.GONE);
			} else {
				holder.buttonLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	/**
	 * Setting a background can replace a view's padding with the drawable's. This keeps left, top
	 * and right, and uses the top value for the bottom: padding 8, 4, 8, 12 becomes 8, 4, 8, 4. A
	 * null view is skipped.
	 */
	private void setBackgroundResource(View view, int resId) {
		if (view == null) return;
		final int[] paddings = {view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight()};
		view.setBackgroundResource(resId);
		view.setPadding(paddings[0], paddings[1], paddings[2], paddings[1]);
	}

	private final View.OnClickListener onClickGoUserMyFrame = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The event is sent before the tag is checked, so clicks that open nothing are still
			// counted.
			NStatHelper.sendEvent(nclickAreaCode, "viewmorephotos");

			Object tagObj = view.getTag(R.id.tag_post);
			// instanceof is also false for null, so any tag that is not a Post ends the click.
			if (tagObj == null || !(tagObj instanceof Post)) return;

			final Post post = (Post) tagObj;
			onPostListListener.startMyFrameFragmentActivity(
					post.userHash, post.userNick, post.coverSkinType, post.coverHomeSkinType);
		}
	};

	/**
	 * Binds the author row. The profile image, author text and more link each carry the post tag
	 * and share onClickGoUserMyFrame, so all three open the author's frame.
	 */
	private void setPostListRecentInfoView(ViewHolder holder, Post post) {
		ImageFactory.loadImageSmall(groupId, post.getInitUserProfileUrlFit(profileImageRawSize), holder.recentAuthorProfile, profileImageLoadListener);
		holder.recentAuthorProfile.setTag(R.id.tag_post, post);
		holder.recentAuthorProfile.setOnClickListener(onClickGoUserMyFrame);
		
		String author = owner.getString(R.string.postview_recent_author, post.userNick);
		holder.recentAuthor.setText(author);
		holder.recentAuthor.setTag(R.id.tag_post, post);
		holder.recentAuthor.setOnClickListener(onClickGoUserMyFrame);
		
		holder.recentMore.setTag(R.id.tag_post, post);
		holder.recentMore.setOnClickListener(onClickGoUserMyFrame);
	}

	private final View.OnClickListener onClickGridImage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	// Sent for every click, including retries.
	    	NStatHelper.sendEvent(nclickAreaCode, "otherphotos");
	    	
	    	Object retryTagObject = v.getTag(R.id.tag_grid_retry);
	    	// A true retry tag redraws the list instead of opening a post.
	    	if (retryTagObject != null && retryTagObject instanceof Boolean) {
	    		Boolean retry = (Boolean) retryTagObject;
	    		if (retry != null && retry) {
	    			PostListEndAdapter.this.notifyDataSetChanged();
	    			return;
	    		}
	    	}
	    	
	    	Object postTagObject = v.getTag(R.id.tag_post);
	    	// Only a SimplePost tag opens a post; the shown post's own cell has a null tag and no
	    	// listener, so it never gets here.
	    	if (postTagObject instanceof SimplePost) {
	    		SimplePost recentPost = (SimplePost) postTagObject;
	    		onPostListListener.startPostEndActivity(recentPost);
	    	}
		}
    };

    /**
     * Fills the three cells of one grid row. Cell idx of grid row k, where k is position minus the
     * fixed rows, shows recentPostList entry k * 3 + idx: with 11 fixed rows, position 13 gives k
     * = 2 and entries 6, 7 and 8.
     */
    private void setPostListGridImageView(ViewHolder holder, Post post, int position) {
    	final int layoutPosition = position - rowTypeCountWithoutGridView;
    	for (int idx = 0;idx < 3;idx++) {
    		int recentIdx = 0;
    		// For the first grid row k is 0, and both branches give idx.
    		if (layoutPosition > 0) recentIdx = layoutPosition * 3 + idx;
    		else recentIdx = idx;

    		TextViewEx textView = holder.gridTextView[idx];
    		ViewGroup imageContainer = holder.gridImageContainer[idx];
    		ImageViewEx imageView = holder.gridImageView[idx];
    		try {
	    		SimplePost recentPost = post.recentPostList.get(recentIdx);
	    		switch (recentPost.postType) {
	    		case IMAGE:
	    		case MOVIE:
	    			// The shown post's own cell is not selectable, carries no tag or listener and
	    			// gets the SELECTED_COLOR overlay; every other cell opens its post through
	    			// onClickGridImage.
	    			if (post.postId == recentPost.postId) {
	    				imageView.setSelectable(false);
	    				imageView.setTag(R.id.tag_post, null);
	    				imageView.setOnClickListener(null);
	    				imageView.setSkinColorDrawable(SELECTED_COLOR);
	    			} else {
	    				imageView.setSelectable(true);
	    				imageView.setTag(R.id.tag_post, recentPost);
	    				imageView.setOnClickListener(onClickGridImage);
	    				imageView.setSkinColorDrawable(ImageViewEx.COLOR_IGNORE);
	    			}
	    			// Image types show the container and hide the text view; text types below do
	    			// the reverse.
	    			imageContainer.setVisibility(View.VISIBLE);
	    			textView.setVisibility(View.INVISIBLE);
	    			break;
	    		case TEXT:
	    		case URL:
	    			if (post.postId == recentPost.postId) {
	    				textView.setSelectable(false);
	    				textView.setTag(R.id.tag_post, null);
	    				textView.setOnClickListener(null);
	    				textView.setSkinOverImage(SELECTED_COLOR);
	    			} else {
	    				textView.setSelectable(true);
	    				textView.setTag(R.id.tag_post, recentPost);
	    				textView.setOnClickListener(onClickGridImage);
	    				textView.setSkinOverImage(TextViewEx.COLOR_IGNORE);
	    			}
	    			imageContainer.setVisibility(View.INVISIBLE);
	    			textView.setVisibility(View.VISIBLE);
	    			break;
	    		}
	    		
	    		switch (recentPost.postType) {
	    		case IMAGE:
	    			imageContainer.setBackgroundColor(imageBackgroundColor);
	    			// A userCover post gets the cover badge at the bottom left; otherwise the
	    			// overlay is cleared so a recycled cell drops its old badge.
	    			if (recentPost.userCover) {
	    				imageView.setOverlapped(R.drawable.cover_icon02, ImageViewEx.OverlappedPosition.LEFT_BOTTOM);
	    			} else {
	    				imageView.setOverlapped(0, null);
	    			}
	    			// The image is requested at the cell's size.
	    			ImageFactory.loadImageSmall(groupId, recentPost.getInitMediaUrlFit(layoutImageWidth, layoutImageHeight), imageView, imageLoadListener);
	    			break;
	    		case MOVIE:
	    			imageContainer.setBackgroundColor(imageBackgroundColor);
	    			imageView.setOverlapped(R.drawable.list_btn_play_02, ImageViewEx.OverlappedPosition.CENTER);
	    			// Set after the first switch, so a MOVIE cell ends with this tint whether or
	    			// not it is the shown post.
	    			imageView.setSkinColorDrawable(Color.argb(100, 0, 0, 0));
	    			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    			ImageFactory.loadImageSmall(groupId, recentPost.getInitMediaThumbnailUrlFit(layoutImageWidth, layoutImageHeight), imageView, imageLoadListener);
	    			break;
	    		case TEXT:
	    			// Text and URL cells hand their hidden image view to ImageFactory.releaseSmall
	    			// before showing text.
	    			ImageFactory.releaseSmall(imageView);
	    			textView.setText(recentPost.postText);
	    			textView.setBackgroundColor(recentPost.getPostColor());
	    			break;
	    		case URL:
	    			ImageFactory.releaseSmall(imageView);
	    			SpannableString content = StringUtils.makeUrlPostTypeString(recentPost.urlTitle, recentPost.urlSourceUrl);
	    			// When makeUrlPostTypeString returns null, the text view keeps its previous
	    			// text.
	    			if (content != null) {
	    				textView.setText(content);
	    			}
	    			textView.setBackgroundColor(recentPost.getPostColor());
	    			break;
	    		}
    		} catch (IndexOutOfBoundsException e) {
    			// A row longer than the list makes get throw, and this hides both views of that
    			// cell. With 7 recent posts, the third grid row shows entry 6 and leaves its other
    			// two cells blank.
    			imageContainer.setVisibility(View.INVISIBLE);
    			textView.setVisibility(View.INVISIBLE);
    		}
    	}
    }
}
