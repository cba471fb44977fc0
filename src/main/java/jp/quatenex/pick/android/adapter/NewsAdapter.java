/*
 * Binds a list of News items from a shared ListContainer to list rows. Each row is either a folded
 * placeholder or a news row whose subviews are cached in a ViewHolder. getView picks the row kind,
 * fills the profile thumbnail, post thumbnail, type icon and texts through the set* helpers, and
 * tags every touchable subview with its News so the listeners can read it back. Touch listeners on
 * the type icon and post thumbnail store an analytics item code on ACTION_DOWN. The row click
 * listener later sends that code with AREA_CODE, resets it and opens a screen chosen by the news
 * type.
 */
package jp.quatenex.pick.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.NewsAlertActivity;
import jp.quatenex.pick.android.activity.PostEndActivity;
import jp.quatenex.pick.android.activity.ProfileActivity;
import jp.quatenex.pick.android.api.NewsAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.SearchFriendFragmentActivity;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.NewsListContainer;
import jp.quatenex.pick.android.model.domain.news.News;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.model.type.NewsItemType;
import jp.quatenex.pick.android.model.type.NewsType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.DateUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * ニュース用のAdapter
 */
//SUPPRESS CHECKSTYLE
public class NewsAdapter extends BaseAdapter {
	/**
	 * Analytics area code set from the constructor argument and passed as the first argument of
	 * every NStatHelper.sendEvent call in this adapter.
	 */
	private String AREA_CODE = "";
	/**
	 * Item code of the subview most recently pressed, shared by the touch listeners and
	 * clickNewsItem; it is set on ACTION_DOWN and set back to null after a click or on
	 * ACTION_CANCEL.
	 */
	private String currentItemCode = "";
	/**
	 * Backing list read directly by getCount, getItem and getView; the adapter keeps the reference
	 * it was given.
	 */
	private ListContainer<News> curListContainer;
	/**
	 * Download group id passed to every ImageFactory load and background download.
	 */
	private int groupId;
	private Activity owner;

	/**
	 * Fade-in listener for photo thumbnails, with news_err as its second argument; the profile
	 * listener below is also used for follow, favorite and alert post thumbnails.
	 */
	private FadeInOnUniqueImageLoadListener imageLoadListener;
	private FadeInOnUniqueImageLoadListener profileImageLoadListener;
	/**
	 * Pixel size read from R.dimen.recent_thumbnail and passed to ImageUrlBuilder.buildValidUrl to
	 * build sized thumbnail URLs.
	 */
	private int thumbnailRawSize;

	/**** Constructor ****/

	/**
	 * コンストラクタ
	 *
	 * @param owner owner activity
	 * @param groupId image downloading group id
	 * @param curListContainer data container
	 */
	public NewsAdapter(final Activity owner, final int groupId, final ListContainer<News> curListContainer,
			final String areaCode) {
		this.owner = owner;
		this.groupId = groupId;
		this.curListContainer = curListContainer;
		this.AREA_CODE = areaCode;

		// Must come after owner is assigned, because initImageDownloader reads
		// owner.getResources().
		initImageDownloader();
	}

	/**** Adapter interface ****/

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// position must lie within the list, or List.get throws.
		final News news = curListContainer.list.get(position);

		View foldedView = null;
		ViewHolder holder = null;
		View v = null;

		// Folded rows are inflated anew on every call, ignore convertView and get no ViewHolder or
		// News tags, so the listeners never see them.
		if (RefreshableListHelper.isFoldedItem(news.itemType)) {
			foldedView = RefreshableListHelper.getFoldedView(owner.getLayoutInflater(), parent, news.itemType);
			RefreshableListHelper.setFoldedViewTopMargin(foldedView, false);

			v = foldedView;
		} else {
			// A view is reused only when it carries a tag; otherwise a fresh news_main_item row is
			// inflated and its holder stored as the tag.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
				v = convertView;
			} else {
				holder = new ViewHolder();
				foldedView = owner.getLayoutInflater().inflate(R.layout.news_main_item, parent, false);

				makeViewHolder(holder, foldedView);
				foldedView.setTag(holder);

				v = foldedView;
			}

			// Every field is rebound on each call because a recycled holder still shows the
			// previous row; each helper sets both the shown and hidden states it touches.
			setProfileImageView(news, holder.profileImg);
			setPostImageView(news, holder.postImg, holder.movieImg);
			setNewsTypeResource(news, holder.typeImg, holder.postImgBg);
			setNewsTextLayout(news, holder);

			// Unconfirmed news gets the "new" background selector, confirmed news the plain one.
			if (news.confirmFlag) {
				holder.itemLayout.setBackgroundResource(R.drawable.selector_news_item);
			} else {
				holder.itemLayout.setBackgroundResource(R.drawable.selector_news_item_new);
			}

			// Tags are reset on every bind so that the listeners, which were attached once in
			// makeViewHolder, read the News currently shown in this row.
			holder.itemLayout.setTag(news);
			holder.profileImg.setTag(news);
			holder.userNick.setTag(news);
			holder.snsNick.setTag(news);
			holder.typeImg.setTag(news);
			holder.postImg.setTag(news);
		}

		return v;
	}

	@Override
	public final int getCount() {
		return curListContainer.list.size();
	}

	@Override
	public final Object getItem(final int position) {
		return curListContainer.list.get(position);
	}

	@Override
	public final long getItemId(final int position) {
		// The id is simply the position, so ids are not stable when the list changes.
		return position;
	}

	/**
	 * Caches the subviews of one inflated news row so findViewById runs only once per inflation.
	 */
	private static final class ViewHolder {
		LinearLayout itemLayout;
		ImageViewEx profileImg;
		TextView userNick;
		TextView userCount;
		TextView snsNick;
		LinearLayout snsLayout;
		ImageView snsImg;
		TextView time;

		ImageView typeImg;
		ImageView postImg;
		ImageView postImgBg;
		ImageView movieImg;
	}

	/**
	 * Listeners are attached once per inflated row; since they read the News from the view tag at
	 * event time, they stay valid when the row is reused.
	 */
	private void makeViewHolder(final ViewHolder holder, final View newsView) {
		holder.itemLayout = (LinearLayout) newsView.findViewById(R.id.layout);
		holder.itemLayout.setOnClickListener(clickNewsItem);
		holder.itemLayout.setOnTouchListener(touchNewsItem);

		holder.profileImg = (ImageViewEx) newsView.findViewById(R.id.news_profile_img);

		holder.userNick = (TextView) newsView.findViewById(R.id.news_user_name);
		holder.userCount = (TextView) newsView.findViewById(R.id.news_user_count);

		holder.snsLayout = (LinearLayout) newsView.findViewById(R.id.news_sns_layout);
		holder.snsNick = (TextView) newsView.findViewById(R.id.news_sns_user_name);
		holder.snsImg = (ImageView) newsView.findViewById(R.id.news_sns_img);

		holder.time = (TextView) newsView.findViewById(R.id.news_time);

		holder.typeImg = (ImageView) newsView.findViewById(R.id.news_type_img);
		holder.typeImg.setOnTouchListener(touchNewsType);

		holder.postImg = (ImageView) newsView.findViewById(R.id.news_post);
		holder.postImg.setOnTouchListener(touchPostImg);
		holder.postImgBg = (ImageView) newsView.findViewById(R.id.news_post_bg);

		holder.movieImg = (ImageView) newsView.findViewById(R.id.news_movie);
	}

	/**
	 * FAVORITE and ALERT show a fixed drawable with click and selection turned off; every other
	 * type loads the creator's sized profile image and routes clicks to clickUserProfile. The
	 * listener is cleared explicitly because a recycled view may still hold clickUserProfile.
	 */
	public void setProfileImageView(final News news, final ImageViewEx profileImage) {
		switch (news.newsType) {
			case FAVORITE: {
				profileImage.setOnClickListener(null);
				profileImage.setSelectable(false);
				ImageFactory.loadResourceSmall(R.drawable.news_thumb_star, profileImage);
				break;
			}
			case ALERT: {
				profileImage.setOnClickListener(null);
				profileImage.setSelectable(false);
				ImageFactory.loadResourceSmall(R.drawable.list_profile_pick_80x80, profileImage);
				break;
			}
			default: {
				profileImage.setOnClickListener(clickUserProfile);
				profileImage.setSelectable(true);
				ImageFactory.loadImageSmall(groupId,
						ImageUrlBuilder.buildValidUrl(news.getValidProfileImageUrl(), thumbnailRawSize), profileImage, profileImageLoadListener);
				break;
			}
		}
	}

	/**
	 * movieImg is hidden first and becomes visible again only from the MOVIE load callback, so a
	 * recycled row never keeps a stale play overlay.
	 */
	public void setPostImageView(final News news, final ImageView postImg, final ImageView movieImg) {
		//画像初期化
		movieImg.setVisibility(View.GONE);

		// Deleted or blocked posts show the error drawable and skip every type-specific branch,
		// including the background color below.
		if (news.isDeletedPost() || news.isBlockPost()) {
			//削除済み or 非表示
			changePostImageToResource(postImg, R.drawable.news_err);
		} else {
			// Sets the default thumbnail background; the SNS and ALERT branches then replace it
			// with transparent.
			postImg.setBackgroundColor(owner.getResources().getColor(R.color.post_list_image_bg));

			if (news.newsType == NewsType.FOLLOW || news.newsType == NewsType.FAVORITE) {
				//フォロー・お気に入り通知の場合
				ImageFactory.loadImageSmall(groupId,
						ImageUrlBuilder.buildValidUrl(news.getValidNewsImageUrl(), thumbnailRawSize), postImg, profileImageLoadListener);

			} else if (news.isSnsNewsType()) {
				//SNS通知の場合
				changePostImageToResource(postImg, R.drawable.news_thumb_pick);
				postImg.setBackgroundColor(Color.TRANSPARENT);

			} else if (news.newsType == NewsType.ALERT) {
				// ALERT rows show the current user's own cached media thumbnail; without a user
				// hash or a cached profile nothing is loaded.
				final String userHash = UserProfileHelper.getUserHash();
				if (!StringUtils.isEmpty(userHash)) {
					final UserProfile myProfile = UserProfileHelper.loadUserProfileInCache(userHash);
					if (myProfile != null) {
						final String thumnailUrl = ImageUrlBuilder.buildValidUrl(myProfile.getValidMediaImageThumbnailUrl(), thumbnailRawSize);
						ImageFactory.loadImageSmall(groupId, thumnailUrl, postImg, profileImageLoadListener);
						postImg.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			} else {
				//投稿アイテムの種類ごと
				switch (news.newsItemType) {
					// Photo thumbnails use imageLoadListener, so a failed load falls back to its
					// error drawable.
					case PHOTO: {
						ImageFactory.loadImageSmall(groupId,
								ImageUrlBuilder.buildValidUrl(news.getValidNewsImageUrl(), thumbnailRawSize), postImg, imageLoadListener);
						break;
					}

					case MOVIE: {
						// Movies load the raw proxy URL through loadImageBig, without
						// buildValidUrl sizing; the listener is built with news_play_empty, and
						// the play overlay is shown only when isSuccess is true.
						ImageFactory.loadImageBig(groupId, news.newsImageProxyUrl, postImg, new OnFactoryListener.SimpleOnImageLoadListener(R.drawable.news_play_empty, 0) {
							@Override
							public void onLoaded(final boolean isSuccess, final String url, final ImageView imageView, final String filePath) {
								if (true == isSuccess) {
									movieImg.setVisibility(View.VISIBLE);
								}
							}
						});
						break;
					}

					case TEXT: {
						changePostImageToResource(postImg, R.drawable.news_text);
						break;
					}

					case LINK: {
						changePostImageToResource(postImg, R.drawable.news_link);
						break;
					}

					default: {
						changePostImageToResource(postImg, R.drawable.news_err);
						break;
					}
				}
			}
		}
	}

	/**
	 * Loads a bundled drawable through ImageFactory rather than setting it directly on the view.
	 */
	public void changePostImageToResource(final ImageView iv, final int resId) {
		ImageFactory.loadResourceSmall(resId, iv);
	}

	/**
	 * The postImgBg view is shown only for FAVORITE, ALERT and FOLLOW; unlisted types hide both
	 * the icon and the background.
	 */
	public void setNewsTypeResource(final News news, final ImageView typeImg, final ImageView bgTypeImg) {
		switch (news.newsType) {
			case FAVORITE: {
				typeImg.setImageResource(R.drawable.news_icon_star);
				typeImg.setVisibility(View.VISIBLE);
				bgTypeImg.setVisibility(View.VISIBLE);
				break;
			}
			case ALERT: {
				typeImg.setImageResource(R.drawable.list_icon_warning);
				typeImg.setVisibility(View.VISIBLE);
				bgTypeImg.setVisibility(View.VISIBLE);
				break;
			}
			case PICK: {
				typeImg.setImageResource(R.drawable.list_icon_like);
				typeImg.setVisibility(View.VISIBLE);
				bgTypeImg.setVisibility(View.GONE);
				break;
			}
			case COMMENT: {
				typeImg.setImageResource(R.drawable.list_icon_comment);
				typeImg.setVisibility(View.VISIBLE);
				bgTypeImg.setVisibility(View.GONE);
				break;
			}
			case FOLLOW: {
				typeImg.setImageResource(R.drawable.list_icon_plus);
				typeImg.setVisibility(View.VISIBLE);
				bgTypeImg.setVisibility(View.VISIBLE);
				break;
			}
			case MENTION: {
				typeImg.setImageResource(R.drawable.list_icon_friend);
				typeImg.setVisibility(View.VISIBLE);
				bgTypeImg.setVisibility(View.GONE);
				break;
			}
			case FACEBOOK:
			case TWITTER:
			case LINE: {
				typeImg.setImageResource(R.drawable.list_icon_play);
				typeImg.setVisibility(View.VISIBLE);
				bgTypeImg.setVisibility(View.GONE);
				break;
			}
			default: {
				typeImg.setVisibility(View.GONE);
				bgTypeImg.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Both nickname branches clear the click listener, clickability and background, so the
	 * nickname is never tappable and recycled rows lose any earlier state.
	 */
	public void setNewsTextLayout(final News news, final ViewHolder holder) {
		//userNick
		if (news.newsType == NewsType.FAVORITE) {
			holder.userNick.setText(owner.getResources().getString(R.string.news_star_someone));
			holder.userNick.setOnClickListener(null);
			holder.userNick.setClickable(false);
			holder.userNick.setBackgroundResource(0);
		} else {
			holder.userNick.setText(news.createUserNick);
			holder.userNick.setOnClickListener(null);
			holder.userNick.setClickable(false);
			holder.userNick.setBackgroundResource(0);
		}
		//count
		if (news.isDuplicateNews()) {
			// The count line is shown for any duplicate news, but getDuplicateMsg returns an empty
			// string for types other than FAVORITE, PICK and COMMENT.
			holder.userCount.setVisibility(View.VISIBLE);
			holder.userCount.setText(getDuplicateMsg(news));
		} else {
			holder.userCount.setVisibility(View.GONE);
		}
		//snsName
		if (news.isSnsNewsType()) {
			// The SNS name row appears only for SNS news with a non-blank creator SNS name; the
			// text color and icon depend on the network.
			if (StringUtils.isNotBlank(news.createSnsName)) {
				holder.snsLayout.setVisibility(View.VISIBLE);
				switch (news.newsType) {
					case FACEBOOK: {
						// Colors are ARGB ints with full alpha (0xFF).
						holder.snsNick.setTextColor(0xFF4664A3);
						holder.snsImg.setImageResource(R.drawable.news_icon_fb);
						break;
					}
					case TWITTER: {
						holder.snsNick.setTextColor(0xFF128AD0);
						holder.snsImg.setImageResource(R.drawable.news_icon_tw);
						break;
					}
					case LINE: {
						holder.snsNick.setTextColor(0xFF4BAA1E);
						holder.snsImg.setImageResource(R.drawable.news_icon_line);
						break;
					}
					default:
						break;
				}
				holder.snsNick.setText(news.createSnsName);
			} else {
				holder.snsLayout.setVisibility(View.GONE);
			}
		} else {
			holder.snsLayout.setVisibility(View.GONE);
		}
		//time
		holder.time.setText(DateUtils.getDateString(news.created));
	}

	/**
	 * All three listed types format R.string.news_duplicate with othersCount under Locale.US,
	 * which keeps the digits ASCII; for example othersCount 3 fills the format's placeholder with
	 * 3. Other types yield "".
	 */
	public String getDuplicateMsg(final News news) {
		String result = "";
		// SUPPRESS CHECKSTYLE
		switch (news.newsType) {
			case FAVORITE: {
				result = String.format(Locale.US, owner.getResources().getString(R.string.news_duplicate), news.othersCount);
				break;
			}
			case PICK: {
				result = String.format(Locale.US, owner.getResources().getString(R.string.news_duplicate), news.othersCount);
				break;
			}
			case COMMENT: {
				result = String.format(Locale.US, owner.getResources().getString(R.string.news_duplicate), news.othersCount);
				break;
			}
			default:
				break;
		}
		return result;
	}

	/**
	 * Builds both fade-in listeners and reads the thumbnail size from owner; calling it again
	 * replaces the listeners and drops the URL sets they held.
	 */
	public void initImageDownloader() {
		imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.news_err);
		profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146,
				R.drawable.list_profile_box_80x80_default);
		thumbnailRawSize = owner.getResources().getDimensionPixelSize(R.dimen.recent_thumbnail);
	}

	/**
	 * バックグラウンドで、すべてのアイテムをdownloadする
	 *
	 * @param dc data container
	 */
	public void populateBackgroundImageDownload(final NewsListContainer dc) {
		// A null container does nothing; otherwise each item prefetches its profile thumbnail and,
		// when the proxy URL is non-empty, either the raw movie URL or the sized news image.
		if (dc != null) {
			for (final News news: dc.list) {
				ImageFactory.backgourndDownloadSmall(groupId,
						ImageUrlBuilder.buildValidUrl(news.getValidProfileImageUrl(), thumbnailRawSize), null);

				// newsImageProxyUrl must not be null here, because length() is called on it
				// directly.
				if (news.newsImageProxyUrl.length() > 0) {
					if (news.newsItemType == NewsItemType.MOVIE) {
						ImageFactory.backgourndDownloadSmall(groupId,
								news.newsImageProxyUrl, null);
					} else {
						ImageFactory.backgourndDownloadSmall(groupId,
								ImageUrlBuilder.buildValidUrl(news.getValidNewsImageUrl(), thumbnailRawSize), null);
					}
				}
			}
		}
	}

	/** *** onClick ***** */
	private final OnClickListener clickNewsItem = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Only GENERAL items react; the tag may also be null if the row was never bound.
			final News news = (News) v.getTag();

			if (news != null && news.itemType == ItemType.GENERAL) {

				// With no pressed subview recorded, the tap counts as the row body. For example,
				// pressing a PHOTO thumbnail sets "picturethumbnail" on ACTION_DOWN, and this
				// click then sends (AREA_CODE, "picturethumbnail"); a plain row tap sends
				// "itemarea".
				if (true == StringUtils.isEmpty(currentItemCode)) {
					currentItemCode = "itemarea";
				}

				NStatHelper.sendEvent(AREA_CODE, currentItemCode);
				// Reset so the next click is not credited to this subview.
				currentItemCode = null;
				moveToPostPage(news);
			}
		}
	};

	/**
	 * Only ACTION_CANCEL matters, such as when a scroll takes over the gesture: it clears the
	 * recorded code so a later tap does not send it. Returning false leaves click handling intact.
	 */
	private final OnTouchListener touchNewsItem = new OnTouchListener() {
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// SUPPRESS CHECKSTYLE
			switch (event.getActionMasked()) {
				default:
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_CANCEL:
					currentItemCode = null;
					break;
			}

			return false;
		}
	};

	/**
	 * ユーザープロフィールアクションのリスナー
	 */
	private final OnClickListener clickUserProfile = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Sends the fixed "userthumbnail" code directly and leaves currentItemCode untouched.
			NStatHelper.sendEvent(AREA_CODE, "userthumbnail");
			moveToUserPage(v);
		}
	};

	/**
	 * On ACTION_DOWN records the icon code for the row's news type; returning false lets the
	 * gesture continue to the click handling.
	 */
	private final OnTouchListener touchNewsType = new OnTouchListener() {
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				final News news = (News) v.getTag();
				if (news != null && news.itemType == ItemType.GENERAL) {
					currentItemCode = getItemCode(news.newsType);
				}
			}

			return false;
		}

		// Types without a mapping, such as ALERT, yield null, which clickNewsItem then treats
		// through its isEmpty check.
		private String getItemCode(final NewsType newsType) {
			String itemCode = null;

			// SUPPRESS CHECKSTYLE
			switch (newsType) {
				case FAVORITE: {
					itemCode = "favoriteicon";
					break;
				}
				case PICK: {
					itemCode = "pickicon";
					break;
				}
				case COMMENT: {
					itemCode = "commenticon";
					break;
				}
				case FOLLOW: {
					itemCode = "followicon";
					break;
				}
				case MENTION: {
					itemCode = "tousericon";
					break;
				}
				case FACEBOOK:
				case TWITTER:
				case LINE: {
					itemCode = "playicon";
					break;
				}
				default:
					break;
			}

			return itemCode;
		}
	};

	/**
	 * FOLLOW news always records "mythumbnail"; other types map by their post item type.
	 */
	private final OnTouchListener touchPostImg = new OnTouchListener() {
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				final News news = (News) v.getTag();
				if (news != null && news.itemType == ItemType.GENERAL) {
					String itemCode = null;
					if (news.newsType == NewsType.FOLLOW) {
						itemCode = "mythumbnail";
					} else {
						itemCode = getItemCode(news.newsItemType);
					}
					currentItemCode = itemCode;
				}
			}
			return false;
		}

		// Unmapped item types yield null.
		private String getItemCode(final NewsItemType newsItemType) {
			String itemCode = null;
			// SUPPRESS CHECKSTYLE
			switch (newsItemType) {
				case PHOTO: {
					itemCode = "picturethumbnail";
					break;
				}
				case MOVIE: {
					itemCode = "movieicon";
					break;
				}
				case TEXT: {
					itemCode = "texticon";
					break;
				}
				case LINK: {
					itemCode = "linkicon";
					break;
				}
				default:
					break;
			}

			return itemCode;
		}
	};

	/**** private method ****/

	private void moveToPostPage(final News news) {
		// Every branch except ALERT opens its screen for result with Base.REQ_CODE_NEWS_CONFIRM;
		// ALERT uses plain startActivity.
		final String myUserNick = UserProfileHelper.getUserNick();
		// SUPPRESS CHECKSTYLE
		switch (news.newsType) {
			case FAVORITE: {
				// Base.REQ_CODE_NEWS_CONFIRM is the request code used for every screen opened from
				// this list.
				ProfileActivity.startActivityForResult(owner, Base.REQ_CODE_NEWS_CONFIRM,
						news.userHash, myUserNick, news.coverSkinType, news.coverHomeSkinType);
				break;
			}
			case ALERT: {
				NewsAlertActivity.startActivity(owner, news.newsId, news.createUserNick);
				break;
			}
			case COMMENT: {
				PostEndActivity.startActivityForResult(owner, news.postId, Base.REQ_CODE_NEWS_CONFIRM,
						null, news.coverSkinType, null, null);
				break;
			}
			case FOLLOW: {
				MyFrameFragmentActivity.startActivityForResult(owner, Base.REQ_CODE_NEWS_CONFIRM,
						news.userHash,
						myUserNick,
						MyFrameFragmentActivity.TabType.FOLLOWER,
						news.coverSkinType, news.coverHomeSkinType);
				break;
			}
			case MENTION: {
				PostEndActivity.startActivityForResult(owner, news.postId, Base.REQ_CODE_NEWS_CONFIRM,
						news.createUserNick, news.createCoverSkinType, null, null);
				break;
			}
			// The SNS confirmation request is started in the background and not awaited before the
			// friend search screen opens.
			case FACEBOOK: {
				confirmNewsBySns(news);
				SearchFriendFragmentActivity.startActivityForResult(owner, Base.REQ_CODE_NEWS_CONFIRM, SearchFriendFragmentActivity.TabType.FACEBOOK);
				break;
			}
			case TWITTER: {
				confirmNewsBySns(news);
				SearchFriendFragmentActivity.startActivityForResult(owner, Base.REQ_CODE_NEWS_CONFIRM, SearchFriendFragmentActivity.TabType.TWITTER);
				break;
			}
			case LINE: {
				confirmNewsBySns(news);
				SearchFriendFragmentActivity.startActivityForResult(owner, Base.REQ_CODE_NEWS_CONFIRM, SearchFriendFragmentActivity.TabType.LINE);
				break;
			}
			default: {
				// Other types open the post only when postId is positive; otherwise the click does
				// nothing.
				if (news.postId > 0) {
					PostEndActivity.startActivityForResult(owner, news.postId, Base.REQ_CODE_NEWS_CONFIRM,
							myUserNick, news.coverSkinType, null, null);
				}
				break;
			}
		}
	}

	/**
	 * Requires a GENERAL item with a non-blank creator hash; the creator's page opens without a
	 * request code.
	 */
	private void moveToUserPage(final View v) {
		final News news = (News) v.getTag();
		if (news != null && news.itemType == ItemType.GENERAL && !StringUtils.isBlank(news.createUserHash)) {
			MyFrameFragmentActivity.startActivity(owner, news.createUserHash, news.createUserNick,
					news.coverSkinType, news.coverHomeSkinType);
		}
	}

	/**
	 * SNSの連携ニュース確認状態更新
	 *
	 * @param news news
	 */
	private void confirmNewsBySns(final News news) {
		// Runs newsConfirmBySns inside an ErrorAwareAsyncTask; onResult is empty, so the outcome
		// is not used here.
		final HandyAsyncTaskRe task = new ErrorAwareAsyncTask(owner, new HandyAsyncCommand() {
			@Override
			public boolean executeExceptionSafely() {
				new NewsAPI().newsConfirmBySns(news.newsType);
				return true;
			}

			@Override
			public void onResult(final boolean isSuccess, final Exception e) {
			}
		});
		task.execute();
	}

	/**
	 * Clears the URL sets of both fade-in listeners, skipping any that were not yet created.
	 */
	public void clearFadeInEffect() {
		if (imageLoadListener != null) {
			imageLoadListener.clearUrlSet();
		}
		if (profileImageLoadListener != null) {
			profileImageLoadListener.clearUrlSet();
		}
	}
}
