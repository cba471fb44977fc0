/*
 * Backs a list of social-network friends shown as four row kinds: section separators, tooltips,
 * rows for people already on the service (with a follow button and up to four recent-post
 * thumbnails), and contacts to invite (with a selection toggle). getView inflates a layout per row
 * kind, caches its child views in a ViewHolder tag, then binds data. Each clickable view carries
 * its list position in a tag, so the shared click listeners can find the SocialFriend again.
 * Follow requests run as asynchronous tasks and copy the follow flag to the same user's row in the
 * other pick section. Invite selections drive an external bottom button, which setInviteButton
 * must supply before setData, clearInviteSelectAll, inviteAll or any selection toggle, because
 * toggleInviteBottomButton uses it without a null check.
 */
package jp.quatenex.pick.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PostEndActivity;
import jp.quatenex.pick.android.animation.PopupAnimationProvider;
import jp.quatenex.pick.android.api.FollowAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.social.SocialFriend;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public class SearchSocialFriendAdapter extends BaseAdapter {
	
	/**
	 * Sizes each pick row's thumbnail array. makeHolder fills one slot per child of the thumbnail
	 * container, so that container must have exactly this many children: more would overflow the
	 * array, and fewer would leave null slots that setPick then uses.
	 */
	public static final int MAX_RECENT_POST_SIZE = 4;
	
	private final Activity owner;
	private final int groupId;
	private final LayoutInflater inflater;
	private final HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

	private List<SocialFriend> socialFriendsList;
	private final FadeInOnUniqueImageLoadListener recentPostImageLoadListener;
	private final FadeInOnUniqueImageLoadListener pickProfileImageLoadListener;
	private final FadeInOnUniqueImageLoadListener inviteProfileImageLoadListener;
	/**
	 * The larger of the two thumbnail dimensions, passed as both width and height when requesting
	 * a recent-post thumbnail URL.
	 */
	private int recentPostImageRawSize;
	private int pickProfileImageWidth;
	private int pickProfileImageHeight;
	private int inviteProfileImageWidth;
	private int inviteProfileImageHeight;
	
	private ViewGroup inviteButtonLayout;
	private TextView inviteButtonText;
	/**
	 * Passed with every analytics event sent by the click listeners; it stays null until
	 * setAreaCode is called.
	 */
	private String areaCode = null;
	private OnAdapterEventListener onAdapterEventListener = null;
	
	/**
	 * The ordinal of each constant is the adapter's view type, and getViewTypeCount counts the
	 * constants, so adding a constant keeps the two in step automatically.
	 */
	public enum ViewType {
		
		VIEW_SEPARATOR,
		VIEW_TOOLTIP,
		VIEW_PICK,
		VIEW_INVITE;
		
		static final HashMap<SocialFriend.Type, ViewType> LOOKUP = new HashMap<SocialFriend.Type, ViewType>();

		static {
			LOOKUP.put(SocialFriend.Type.INVITE_ME, VIEW_PICK);
			LOOKUP.put(SocialFriend.Type.PICK_ALREADY_USE, VIEW_PICK);
			LOOKUP.put(SocialFriend.Type.SNS_TO_INVITE, VIEW_INVITE);
		}
		
		/**
		 * The separator flag is checked before the tooltip flag, and only then is the type looked
		 * up. A type missing from LOOKUP returns null, and the callers' switch statements and
		 * ordinal() would then throw NullPointerException.
		 */
		public static ViewType get(SocialFriend socialFriend) {
			return true == socialFriend.isSeparator ? VIEW_SEPARATOR : 
				true == socialFriend.isTooltip ? VIEW_TOOLTIP : LOOKUP.get(socialFriend.type);
		}
	}
	
	/**
	 * One holder class serves all four row kinds. makeHolder fills only the fields for its kind
	 * and leaves the rest null, so a holder must only be bound to a row of the same kind.
	 * getItemViewType ensures this when views are recycled.
	 */
	protected static final class ViewHolder {
		// separator;
		TextView commentText;
		TextView addAllButton;
		// tooltip
		TextView tooltipText;
		// pick
		View pickBackground;
		ImageView profileImage;
		TextView snsNameText;
		TextView pickNameText;
		TextView postCountText;
		ImageView[] recentPostImage;
		ViewGroup followButtonLayout;
		TextView followButtonText;
		// invite
		View inviteBackground;
		ImageView inviteProfileImage;
		TextView inviteSnsNameText;
		ImageView inviteComboButton;
	}
	
	public interface OnAdapterEventListener {
		void onAllFollowPartFail();

		void onStartMyFrameFragmentActivity(SocialFriend socialFriend);

		void onInvite(List<String> snsIdList);
	}
	
	/**
	 * Keeps the caller's list by reference. Later follow and selection changes write into those
	 * same SocialFriend objects. Pixel sizes are read from resources once here, not on every bind.
	 */
	public SearchSocialFriendAdapter(Activity owner, int groupId, List<SocialFriend> socialFriendsList) {
		this.owner = owner;
		this.groupId = groupId;
		inflater = LayoutInflater.from(owner);

		this.socialFriendsList = socialFriendsList;
		
		// The three listeners differ in their default drawables. clearFadeInEffect resets the URL
		// sets of all three.
		recentPostImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146);
		pickProfileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_160x160_default);
		inviteProfileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_80x80_default);

		int recentPostImageWidth = owner.getResources().getDimensionPixelSize(R.dimen.search_friend_pic_recent_post_width);
		int recentPostImageHeight = owner.getResources().getDimensionPixelSize(R.dimen.search_friend_pic_recent_post_width);
		recentPostImageRawSize = Math.max(recentPostImageWidth, recentPostImageHeight);

		pickProfileImageWidth = owner.getResources().getDimensionPixelSize(R.dimen.search_friend_pick_user_image_width);
		pickProfileImageHeight = owner.getResources().getDimensionPixelSize(R.dimen.search_friend_pick_user_image_height);
		inviteProfileImageWidth = owner.getResources().getDimensionPixelSize(R.dimen.search_friend_invite_user_image_width);
		inviteProfileImageHeight = owner.getResources().getDimensionPixelSize(R.dimen.search_friend_invite_user_image_height);
	}
	
	/**
	 * Recomputes the selected-invite count for the bottom button. It does not call
	 * notifyDataSetChanged, so the caller must refresh the list itself.
	 */
	public void setData(List<SocialFriend> socialFriendsList) {
		this.socialFriendsList = socialFriendsList;
		toggleInviteBottomButton(getInviteSelectCount());
	}

	public void setInviteButton(ViewGroup inviteButtonLayout, TextView inviteButtonText) {
		this.inviteButtonLayout = inviteButtonLayout;
		this.inviteButtonText = inviteButtonText;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	
	public void setOnAdapterEventListener(OnAdapterEventListener onAdapterEventListener) {
		this.onAdapterEventListener = onAdapterEventListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled convertView already has a holder in its tag. The list only passes views of
		// the matching type because getItemViewType is overridden.
		SocialFriend socialFriend = socialFriendsList.get(position);
		
		if (null == convertView) {
			convertView = inflateView(socialFriend);
			ViewHolder holder = makeHolder(ViewType.get(socialFriend), convertView);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();
		setContent(holder, position, socialFriend);
		return convertView;
	}

	private View inflateView(SocialFriend socialFriend) {

		int layoutId = 0;
		ViewType viewType = ViewType.get(socialFriend);
		
		switch (viewType) {
		case VIEW_SEPARATOR:
			layoutId = R.layout.search_friend_separator_item;
			break;
		case VIEW_TOOLTIP:
			layoutId = R.layout.search_friend_tooltip_item;
			break;
		case VIEW_PICK:
			layoutId = R.layout.search_friend_pick_item;
			break;
		case VIEW_INVITE:
			layoutId = R.layout.search_friend_social_item;
			break;
		}
		
		return inflater.inflate(layoutId, null);
	}
	
	private ViewHolder makeHolder(ViewType viewType, View view) {
		
		ViewHolder holder = new ViewHolder();

		switch (viewType) {
		case VIEW_SEPARATOR:
			holder.commentText = (TextView)view.findViewById(R.id.search_friend_separator_text);
			holder.addAllButton = (TextView)view.findViewById(R.id.search_friend_separator_addall);
			break;
		case VIEW_TOOLTIP:
			holder.tooltipText = (TextView)view.findViewById(R.id.search_friend_tooltip_text);
			break;
		case VIEW_PICK:
			// The row root itself is used as the background view, so setPick's color fills the
			// whole row.
			holder.pickBackground = view;
			holder.profileImage = (ImageView)view.findViewById(R.id.search_friend_pick_user_image);
			holder.snsNameText = (TextView)view.findViewById(R.id.search_friend_sns_name);
			holder.pickNameText = (TextView)view.findViewById(R.id.search_friend_pick_name);
			holder.postCountText = (TextView)view.findViewById(R.id.search_friend_pick_post_count);
			holder.followButtonLayout = (ViewGroup)view.findViewById(R.id.search_friend_follow_btn_layout);
			holder.followButtonText = (TextView)view.findViewById(R.id.search_friend_follow_btn_text);
			
			holder.recentPostImage = new ImageView[MAX_RECENT_POST_SIZE];
			ViewGroup layout = (ViewGroup)view.findViewById(R.id.search_friend_recent_post_image);
			// The container's child count drives this loop, not the array length. See
			// MAX_RECENT_POST_SIZE for the resulting constraint on the layout.
			for (int index = 0; index < layout.getChildCount(); index++) {
				holder.recentPostImage[index] = (ImageView)layout.getChildAt(index);
				imageViewSet.add(holder.recentPostImage[index]);
			}
			imageViewSet.add(holder.profileImage);
			break;
		case VIEW_INVITE:
			holder.inviteBackground = view;
			holder.inviteProfileImage = (ImageView)view.findViewById(R.id.search_friend_invite_user_image);
			holder.inviteSnsNameText = (TextView)view.findViewById(R.id.search_friend_invite_name);
			holder.inviteComboButton = (ImageView)view.findViewById(R.id.search_friend_invite_combo_btn);
			imageViewSet.add(holder.inviteProfileImage);
			break;
		}
		
		return holder;
	}
	
	private void setContent(ViewHolder holder, int position, SocialFriend socialFriend) {
		
		ViewType viewType = ViewType.get(socialFriend);
		
		switch (viewType) {
		case VIEW_SEPARATOR:
			setSeparator(holder, position, socialFriend);
			break;
		case VIEW_TOOLTIP:
			setTooltip(holder, position, socialFriend);
			break;
		case VIEW_PICK:
			setPick(holder, position, socialFriend);
			break;
		case VIEW_INVITE:
			setInvite(holder, position, socialFriend);
			break;
		}
	}
	
	/**
	 * A separator's type names the section it heads and chooses the heading text. The add-all
	 * button is hidden for the invite section and wired to follow-all for the two pick sections.
	 */
	private void setSeparator(ViewHolder holder, int position, SocialFriend socialFriend) {
		
		String commentText = "";
		
		switch (socialFriend.type) {
		case INVITE_ME:
			commentText = owner.getString(R.string.social_separator_invite_me_format);
			break;
		case PICK_ALREADY_USE:
			commentText = owner.getString(R.string.social_separator_friends_pick_format);
			break;
		case SNS_TO_INVITE:
			commentText = owner.getString(R.string.social_separator_invite_pick_format);
			break;
		}
		
		holder.commentText.setText(commentText);
		
		if (SocialFriend.Type.SNS_TO_INVITE == socialFriend.type) {
			holder.addAllButton.setVisibility(View.GONE);
		} else {
			holder.addAllButton.setVisibility(View.VISIBLE);
			// The position tag lets the shared listener find this separator's SocialFriend, and
			// through its type, the section to act on.
			holder.addAllButton.setTag(R.id.tag_position, position);
			holder.addAllButton.setOnClickListener(onAddAllClickListener);
		}
	}

	private void setTooltip(ViewHolder holder, int position, SocialFriend socialFriend) {
	}
	
	private void setPick(ViewHolder holder, int position, SocialFriend socialFriend) {

		// Rows from INVITE_ME get a distinct background. The other types reset to the common
		// background, which matters because recycled views keep the color from their last bind.
		switch (socialFriend.type) {
		case INVITE_ME:
			holder.pickBackground.setBackgroundColor(owner.getResources().getColor(R.color.social_friend_invite_me));
			break;
		case PICK_ALREADY_USE:
			holder.pickBackground.setBackgroundColor(owner.getResources().getColor(R.color.common_bg));
			break;
		case SNS_TO_INVITE:
			holder.pickBackground.setBackgroundColor(owner.getResources().getColor(R.color.common_bg));
			break;
		}
		
		String profileImageUrl = socialFriend.getInitProfileImageUrl(pickProfileImageWidth, pickProfileImageHeight);
		ImageFactory.loadImageSmall(groupId, profileImageUrl, holder.profileImage, pickProfileImageLoadListener);
		holder.profileImage.setTag(R.id.tag_position, position);
		holder.profileImage.setOnClickListener(onPickProfileImageClickListener);

		holder.snsNameText.setText(socialFriend.snsName);
		holder.pickNameText.setText(socialFriend.pickName);
	
		String format = owner.getString(R.string.social_pick_posts_count_format);
		// Locale.US keeps the digit formatting of the count fixed whatever the device locale is.
		String postCount = String.format(Locale.US, format, socialFriend.postCount);
		holder.postCountText.setText(postCount);

		// A null recent-post list counts as zero posts. For example, with two posts, slots 0 and 1
		// are shown and slots 2 and 3 are set INVISIBLE, so the row keeps its layout width.
		int dataListSize = 0;
		if (null != socialFriend.recentPostList) {
			dataListSize = socialFriend.recentPostList.size();
		}
		for (int index = 0; index < holder.recentPostImage.length; index++) {
			if (index < dataListSize) {
				holder.recentPostImage[index].setVisibility(View.VISIBLE);
				SimplePost simplePost = socialFriend.recentPostList.get(index);
				switch (simplePost.postType) {
				case IMAGE:
					String imageUrl = simplePost.getInitMediaThumbnailUrlFit(recentPostImageRawSize, recentPostImageRawSize);
					ImageFactory.loadImageSmall(groupId, imageUrl, holder.recentPostImage[index], recentPostImageLoadListener);
					break;
				case MOVIE:
					String thumbnailUrl = simplePost.getInitMediaThumbnailUrlFit(recentPostImageRawSize, recentPostImageRawSize);
					ImageFactory.loadImageSmall(groupId, thumbnailUrl, holder.recentPostImage[index], recentPostImageLoadListener);
					break;
				case TEXT:
					ImageFactory.loadResourceSmall(R.drawable.news_text, holder.recentPostImage[index]);
					break;
				case URL:
					ImageFactory.loadResourceSmall(R.drawable.news_link, holder.recentPostImage[index]);
					break;
				default:
					ImageFactory.loadResourceSmall(R.drawable.news_err, holder.recentPostImage[index]);
					break;
				}
				// These tags are read back by onRecentPostClickListener. They are rewritten on
				// every bind, so a recycled view never opens the previous row's post.
				holder.recentPostImage[index].setTag(R.id.tag_post_id, simplePost.postId);
				holder.recentPostImage[index].setTag(R.id.tag_usernick, socialFriend.pickName);
				holder.recentPostImage[index].setTag(R.id.tag_cover_skin_type, socialFriend.coverSkinType);
				holder.recentPostImage[index].setOnClickListener(onRecentPostClickListener);
			} else {
				holder.recentPostImage[index].setVisibility(View.INVISIBLE);
			}
		}
		
		// Both branches set the position tag and the listener, because a recycled view may carry
		// either one. A followed row does not unfollow directly; its tap goes to the event
		// listener, as a profile tap does.
		if (true == socialFriend.follow) {
			holder.followButtonLayout.setTag(R.id.tag_position, position);
			holder.followButtonLayout.setOnClickListener(onUnfollowClickListener);
			holder.followButtonText.setText(R.string.profile_follow_ing);
			holder.followButtonText.setShadowLayer(1f, 0f, 2f, Color.rgb(28, 167, 62));
			holder.followButtonLayout.setSelected(true);
		} else {
			holder.followButtonLayout.setTag(R.id.tag_position, position);
			holder.followButtonLayout.setOnClickListener(onFollowClickListener);
			holder.followButtonText.setText(R.string.profile_follow);
			holder.followButtonText.setShadowLayer(1f, 0f, 2f, Color.rgb(255, 255, 255));
			holder.followButtonLayout.setSelected(false);
		}
	}
	
	private void setInvite(ViewHolder holder, int position, SocialFriend socialFriend) {
		
		String profileImageUrl = socialFriend.getInitProfileImageUrl(inviteProfileImageWidth, inviteProfileImageHeight);
		ImageFactory.loadImageSmall(groupId, profileImageUrl, holder.inviteProfileImage, inviteProfileImageLoadListener);

		holder.inviteSnsNameText.setText(socialFriend.snsName);
		
		// The selected state switches the combo button's drawable state to match the row's
		// selection flag.
		if (true == socialFriend.selected) {
			holder.inviteComboButton.setSelected(true);
		} else {
			holder.inviteComboButton.setSelected(false);
		}
		
		// The whole row is the tap target that toggles selection.
		holder.inviteBackground.setTag(R.id.tag_position, position);
		holder.inviteBackground.setOnClickListener(onInviteSelectClickListener);
	}

	@Override
	public Object getItem(int position) {
		return socialFriendsList.get(position);
	}

	@Override
	public int getCount() {
		return socialFriendsList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		SocialFriend socialFriend = socialFriendsList.get(position);
		ViewType viewType = ViewType.get(socialFriend);
		return viewType.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return ViewType.values().length;
	}
	
	/**
	 * With a count above zero, the button shows the count through a format string (for example, 3
	 * selected becomes the message formatted with 3) and becomes clickable. Otherwise it reverts
	 * to plain text. setClickable(false) comes after setOnClickListener(null) because setting any
	 * listener, including null, marks a View clickable again.
	 */
	private void toggleInviteBottomButton(int selectedCount) {
		if (selectedCount > 0) {
			String format = owner.getString(R.string.social_bottom_button_invite_with_message_format);
			inviteButtonText.setEnabled(true);
			inviteButtonText.setText(String.format(Locale.US, format, selectedCount));
			inviteButtonText.setShadowLayer(1f, 0f, -2f, Color.rgb(19, 161, 57));
			inviteButtonLayout.setEnabled(true);
			inviteButtonLayout.setSelected(true);
			inviteButtonLayout.setOnClickListener(onInviteBottomButtonClickListener);
		} else {
			inviteButtonText.setEnabled(false);
			inviteButtonText.setText(owner.getString(R.string.social_bottom_button_invite_with_message));
			inviteButtonText.setShadowLayer(1f, 0f, 2f, Color.rgb(189, 196, 211));
			inviteButtonLayout.setEnabled(false);
			inviteButtonLayout.setSelected(false);
			inviteButtonLayout.setOnClickListener(null);
			inviteButtonLayout.setClickable(false);
		}
	}
	
	/**
	 * Returns null when the view has no Integer position tag. The position indexes the list as it
	 * is when the click happens.
	 */
	private SocialFriend getSocialFriend(View view) {
		
		SocialFriend socialFriend = null;
		
		Object object = view.getTag(R.id.tag_position);
		if (object instanceof Integer) {
			Integer position = (Integer)object;
			socialFriend = socialFriendsList.get(position);
		}
		return socialFriend;
	}
	
	/**
	 * Only unfollowed, non-separator rows of the given type are sent. If there are none, no
	 * request is made.
	 */
	private void followAll(final SocialFriend.Type type) {
		
		final List<String> userHashList = new ArrayList<String>();
		for (SocialFriend socialFriend : socialFriendsList) {
			if (type == socialFriend.type && false == socialFriend.isSeparator && false == socialFriend.follow) {
				userHashList.add(socialFriend.userHash);
			}
		}
		
		if (userHashList.size() != 0) {
			HandyAsyncTaskRe task = new ErrorAwareAsyncTask(owner, new HandyAsyncCommand() {

				@Override
				public boolean executeExceptionSafely() {
					FollowAPI api = new FollowAPI();
					return api.postMultiple(userHashList);
				}
				
				@Override
				public void onResult(boolean result, Exception ex) {
					// On success, every non-separator row of the type is marked followed and
					// mirrored to the other pick section. The loop stops at the first
					// SNS_TO_INVITE row, so it assumes both pick sections come before the invite
					// section. On failure, only the listener is told. The list refreshes in both
					// cases.
					if (true == result) {
						ToastUx.show(R.string.mypage_follow_ok);
						for (SocialFriend socialFriend : socialFriendsList) {
							if (type == socialFriend.type && false == socialFriend.isSeparator) {
								socialFriend.follow = true;
								setSameFollowValue(socialFriend);
							} else if (SocialFriend.Type.SNS_TO_INVITE == socialFriend.type) {
								break;
							}
						}
					} else {
						if (null != onAdapterEventListener) {
							onAdapterEventListener.onAllFollowPartFail();
						}
					}
					notifyDataSetChanged();
				}
			});
			task.execute();
		}
	}
	
	/**
	 * Deselects every invite row and forces the bottom button into its disabled state without
	 * recounting.
	 */
	public void clearInviteSelectAll() {
		
		for (SocialFriend socialFriend : socialFriendsList) {
			if (SocialFriend.Type.SNS_TO_INVITE == socialFriend.type && false == socialFriend.isSeparator) {
				socialFriend.selected = false;
			}
		}
		notifyDataSetChanged();
		toggleInviteBottomButton(0);
	}
	
	/**
	 * Counts selected invite rows other than separators. This count is what the bottom button
	 * displays.
	 */
	private int getInviteSelectCount() {
		
		int inviteSelectSize = 0;
		
		for (SocialFriend socialFriend : socialFriendsList) {
			if (SocialFriend.Type.SNS_TO_INVITE == socialFriend.type && false == socialFriend.isSeparator && true == socialFriend.selected) {
				inviteSelectSize++;
			}
		}
		
		return inviteSelectSize;
	}
	
	/**
	 * Collects the SNS ids of the selected invite rows in list order. When reached from inviteAll
	 * with no invite rows, the listener receives an empty list.
	 */
	private void inviteSelected() {
		if (null != onAdapterEventListener) {
			final List<String> snsIdList = new ArrayList<String>();
			for (SocialFriend socialFriend : socialFriendsList) {
				if (SocialFriend.Type.SNS_TO_INVITE == socialFriend.type && false == socialFriend.isSeparator && true == socialFriend.selected) {
					snsIdList.add(socialFriend.snsId);
				}
			}
			if (null != onAdapterEventListener) {
				onAdapterEventListener.onInvite(snsIdList);
			}
		}
	}

	/**
	 * Selects every invite row, updates the button with that count, then hands the selection to
	 * the listener straight away.
	 */
	private void inviteAll() {
		
		int inviteCount = 0;
		for (SocialFriend socialFriend : socialFriendsList) {
			if (SocialFriend.Type.SNS_TO_INVITE == socialFriend.type && false == socialFriend.isSeparator) {
				socialFriend.selected = true;
				inviteCount++;
			}
		}
		notifyDataSetChanged();
		toggleInviteBottomButton(inviteCount);
		inviteSelected();
	}
	
	/**
	 * Updates the first row whose hash matches, then mirrors it to the other pick section. The
	 * search stops at the first SNS_TO_INVITE row, so only the pick sections ahead of it are
	 * searched. The list is not refreshed here, and the method does nothing when
	 * StringUtils.isEmpty reports the hash empty.
	 */
	public void setFollowValue(String hash, boolean isFollow) {
		
		if (true != StringUtils.isEmpty(hash)) {
			for (SocialFriend socialFriend : socialFriendsList) {
				if (true == hash.equals(socialFriend.userHash)) {
					// set value
					socialFriend.follow = isFollow;
					setSameFollowValue(socialFriend);
					break;
				} else {
					if (SocialFriend.Type.SNS_TO_INVITE == socialFriend.type) {
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The same user can appear in both INVITE_ME and PICK_ALREADY_USE. For example, if hash "abc"
	 * is followed in INVITE_ME, the first PICK_ALREADY_USE row with "abc" gets follow set to true.
	 * Any other type returns without change. The scan ends at the first match or at the first
	 * SNS_TO_INVITE row.
	 */
	private void setSameFollowValue(SocialFriend socialFriend) {
		
		SocialFriend.Type checkType;
		switch (socialFriend.type) {
		case INVITE_ME:
			checkType = SocialFriend.Type.PICK_ALREADY_USE;
			break;
		case PICK_ALREADY_USE:
			checkType = SocialFriend.Type.INVITE_ME;
			break;
		default:
			return;
		}
		
		for (SocialFriend socialFriend2 : socialFriendsList) {
			if (checkType == socialFriend2.type) {
				// check same hash and set value
				if (true == socialFriend.userHash.equals(socialFriend2.userHash)) {
					socialFriend2.follow = socialFriend.follow;
					break;
				}
			} else if (SocialFriend.Type.SNS_TO_INVITE == socialFriend2.type) {
				break;
			}
		}
	}
	
	// Clear the fade-in history of all image load listeners
	public void clearFadeInEffect() {

		if (null != recentPostImageLoadListener) {
			recentPostImageLoadListener.clearUrlSet();
		}
		if (null != pickProfileImageLoadListener) {
			pickProfileImageLoadListener.clearUrlSet();
		}
		if (null != inviteProfileImageLoadListener) {
			inviteProfileImageLoadListener.clearUrlSet();
		}
	}
	
	private final OnClickListener onAddAllClickListener =  new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The event is sent even if the view's position tag can't be resolved.
			NStatHelper.sendEvent(areaCode, "followall");
			SocialFriend socialFriend = getSocialFriend(v);
			if (null != socialFriend) {
				switch (socialFriend.type) {
				case INVITE_ME:
					followAll(SocialFriend.Type.INVITE_ME);
					break;
				case PICK_ALREADY_USE:
					followAll(SocialFriend.Type.PICK_ALREADY_USE);
					break;
				case SNS_TO_INVITE:
					inviteAll();
					break;
				}
			}
		}
	};
	
	/**
	 * Opening a profile is left to the event listener. Nothing happens when no listener is set.
	 */
	private final OnClickListener onPickProfileImageClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SocialFriend socialFriend = getSocialFriend(v);
			if (null != socialFriend) {
				if (null != onAdapterEventListener) {
					onAdapterEventListener.onStartMyFrameFragmentActivity(socialFriend);
				}
			}
		}
	};

	/**
	 * A click is ignored unless the post id tag is a Long. The nickname and skin tags are optional
	 * and stay null if they are absent or have another type.
	 */
	private final OnClickListener onRecentPostClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Object object = v.getTag(R.id.tag_post_id);
			if (object instanceof Long) {
				Long postId = (Long)object;
				String usernick = null;
				Object object2 = v.getTag(R.id.tag_usernick);
				if (object2 instanceof String) {
					usernick = (String)object2;
				}
				String coverSkinType = null;
				Object object3 = v.getTag(R.id.tag_cover_skin_type);
				if (object3 instanceof String) {
					coverSkinType = (String)object3;
				}
				PostEndActivity.startActivity(owner, postId, usernick, coverSkinType, null, null);
			}
		}
	};
	
	private final OnClickListener onFollowClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			NStatHelper.sendEvent(areaCode, "follow");
			final SocialFriend socialFriend = getSocialFriend(v);
			if (null != socialFriend) {
				// The follow popup is shown before the request runs, so it appears even if the
				// request later fails.
				PopupAnimationProvider.showFollowUp(owner);
				
				HandyAsyncTaskRe task = new ErrorAwareAsyncTask(owner, new HandyAsyncCommand() {

					@Override
					public boolean executeExceptionSafely() {
						FollowAPI followApi = new FollowAPI();
						return followApi.setFollow(socialFriend.userHash);
					}

					@Override
					public void onResult(boolean result, Exception ex) {
						// Only a successful request changes the flag and its mirror. On failure,
						// the row stays unfollowed.
						if (true == result) {
							socialFriend.follow = true;
							setSameFollowValue(socialFriend);
							notifyDataSetChanged();
						}
					}
				});
				task.execute();
			}
		}
	};

	private final OnClickListener onUnfollowClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SocialFriend socialFriend = getSocialFriend(v);
			if (null != socialFriend ) {
				if (null != onAdapterEventListener) {
					onAdapterEventListener.onStartMyFrameFragmentActivity(socialFriend);
				}
			}
		}
	};
	
	private final OnClickListener onInviteSelectClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			NStatHelper.sendEvent(areaCode, "selectafriend");
			SocialFriend socialFriend = getSocialFriend(v);
			if (null != socialFriend) {
				// Flips this row's selection, then recounts across the whole list so the button
				// text matches every selection.
				socialFriend.selected = (false == socialFriend.selected);
				notifyDataSetChanged();
				toggleInviteBottomButton(getInviteSelectCount());
			}
		}
	};

	private final OnClickListener onInviteBottomButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The button only has this listener while at least one row is selected.
			NStatHelper.sendEvent(areaCode, "invitebutton");
			inviteSelected();
		}
	};
}
