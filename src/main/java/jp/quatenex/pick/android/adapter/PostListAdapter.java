/*
 * Turns a list of posts into a ListView feed in which every post spans rowTypeCount consecutive
 * rows, one row per part of the post: header, media, user cover, body text, tags, buttons, picker
 * list, comment list, fold marker and blind notice. getCount, getItem and getItemViewType map a
 * list position to a post and a row type. getView inflates a layout for that type, caches its
 * child views in a ViewHolder and binds the post's data for that part. Listeners read the post or
 * user stored in view tags, then either open other screens through the OnPostListListener or call
 * PickHelper, changing the post up front and rebinding with notifyDataSetChanged. The static
 * setContext must run before an adapter is built, because the constructor and the media rows read
 * the sizes it stores, and a listener must be set before any click arrives.
 */
package jp.quatenex.pick.android.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.widget.OnTouchListenerEx;
import jp.quatenex.common.android.widget.OnTouchListenerWithGesture;
import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.common.android.widget.listview.CommonListView;
import jp.quatenex.common.android.widget.textview.EllipsizingTextView;
import jp.quatenex.common.android.widget.textview.LinkableTextView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.BaseActivity;
import jp.quatenex.pick.android.activity.PostEndActivity;
import jp.quatenex.pick.android.activity.PostEndImageActivity;
import jp.quatenex.pick.android.activity.PostMapDetailActivity;
import jp.quatenex.pick.android.animation.PopupAnimationProvider;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.dialogfragment.TooltipDialogFragment;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.TagFrameFragmentActivity;
import jp.quatenex.pick.android.helper.PickHelper;
import jp.quatenex.pick.android.helper.ToolTipHelper;
import jp.quatenex.pick.android.helper.image.CountryImageHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.image.OnRetryImageFactoryListener;
import jp.quatenex.pick.android.helper.list.PostListHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.feedback.Feedback;
import jp.quatenex.pick.android.model.domain.pick.Pick;
import jp.quatenex.pick.android.model.domain.post.Location;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Backed by one Post per list entry, but reports rowTypeCount rows per post, so each part of a
 * post is a separate recyclable row with its own layout and view type.
 */
public class PostListAdapter extends ArrayAdapter<Post> implements PostListHelper.Constant
{
	/**
	 * Number of lines the body text shows in the feed before it is cut and the read-more text is
	 * added; in the post end screen no limit is set.
	 */
	private static final int POST_TEXT_MAX_LINES = 7;
	/**
	 * Delay before the picker profile images of a newly bound post are loaded while the list is
	 * flinging, so rows that scroll past quickly do not start downloads.
	 */
	private static final int PROFILE_IMAGE_DOWNLOAD_INTERVAL = 100; // msec.
	/**
	 * Package name used to send YouTube movies to the YouTube app when it is installed.
	 */
	private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	protected final BeanContainer container = BeanContainerImpl.instance();
	/**
	 * Posts delayed picker image loads and the tooltip auto-dismiss on the thread that created the
	 * adapter, which must be the UI thread because the posted runnables touch views.
	 */
	protected final Handler handler = new Handler();
	/**
	 * Activity that hosts the list; it is used for resources, for starting screens and dialogs,
	 * and to tell the feed from the post end screen.
	 */
	protected final FragmentActivity owner;
	/**
	 * Receiver for navigation, pick-count and error callbacks. Most listeners call it without a
	 * null check, so it must be set before rows can be clicked.
	 */
	protected PostListHelper.OnPostListListener onPostListListener;
	/**
	 * Media and margin sizes are static and shared by every adapter instance; they are only
	 * assigned by setContext and stay zero until it runs.
	 */
	private static int mediaTopShadowSize;
	private static int mediaSideShadowSize;
	private static int mediaLayoutSize;
	private static int mediaFitWidth;
	private static int mediaFitHeight;
	/**
	 * Image load group passed to every ImageFactory call from this adapter.
	 */
	protected final int groupId;
	protected final CommonListView listView;
	/**
	 * True when the host is the post end screen. This changes touch handling, text ellipsis,
	 * country icon handling and the blind row.
	 */
	protected final boolean isPostEnd;
	private final ListType	listType;
	private final String pickerUserHash;
	/**
	 * Area code sent with every NStatHelper event from this adapter; it is null when the short
	 * constructor is used.
	 */
	protected String nclickAreaCode;
	private int imageBackgroundColor;
	protected final LayoutInflater inflater;
	/**
	 * Each image kind has its own fade-in listener with its own placeholder drawables;
	 * clearFadeInEffect resets all of them together.
	 */
	protected final FadeInOnUniqueImageLoadListener profileImageLoadListener;
	protected final FadeInOnUniqueImageLoadListener countryImageLoadListener;
	protected final FadeInOnUniqueImageLoadListener stampImageLoadListener;
	protected final FadeInOnUniqueImageLoadListener tagImageLoadListner;
	protected final OnRetryImageFactoryListener imageLoadListener;
	/**
	 * Country list read once in the constructor; header rows look up the residence flag URL in it.
	 */
	private final ListContainer<TagCountry> tagCountryListContainer;

	/**
	 * Width available for the line of pointed user nicknames; displayPointedUserList wraps to a
	 * new line when the measured names exceed it.
	 */
	private final int pointedUserLayoutWidth;
	private final int commentStampMaxSize;
	/**
	 * Width available for one line of tags; displayTagList starts a new line when the estimated
	 * tag widths pass it.
	 */
	private final int tagLayoutWidth;
	private final int tagItemPadding;
	private final int tagItemMargin;
	private final int tagImageItem;
	private final int tagSplitter;
	/**
	 * Number of picker profile slots that fit in the row. Only the first eight child slots exist,
	 * so a larger value still shows at most eight.
	 */
	private final int maxPickerCount;
	/**
	 * Number of rows each post expands into; it is the multiplier in getCount and the divisor in
	 * getItem and getItemViewType.
	 */
	protected final int rowTypeCount;
	protected final int profileImageRawSize;
	private final String postViewMoreText;
	private final String showLocationText;
	private static int postListFeedbackMargin;
	private static int postListFeedbackBottomMargin;
	private static int postListFeedbackTextTopMargin;
	private static int postListFeedbackStampTextTopMargin;
	private static int postListContentMargin;

	/**
	 * Time a privacy tooltip stays on screen before tooltipDismissRunnable closes it.
	 */
	private static final long AUTO_DISMISS_TOOLTIP_INTERVAL = 3000L;	// 3sec.
	/**
	 * Separator put between pointed user nicknames; displayPointedUserList moves its span offsets
	 * by 2, so the offsets depend on this being two characters long.
	 */
	private static final String USER_SEPARATOR =  ", " ;
	/**
	 * The privacy tooltip that is currently shown, kept so a new tap or the timer can dismiss it;
	 * it is null when none is shown.
	 */
	private TooltipDialogFragment tooltip = null;

	/**
	 * Runs after EllipsizingTextView has measured the body text. It stores the shown text in the
	 * Post, the cut text or the full text, so that later binds reuse it instead of measuring
	 * again. It then shrinks the view to wrap its text.
	 */
	private final EllipsizingTextView.EllipsizeListener ellipsizeListener = new EllipsizingTextView.EllipsizeListener() {
		@Override
		public void ellipsizeCalculated(EllipsizingTextView textView, boolean isEllipsized) {
			// The post was stored in the view's tag by setPostListBodyView; the tag is null for
			// posts that are not eventable, and then nothing is stored.
			Object data = textView.getTag(R.id.tag_post);
			if (data instanceof Post) {
				Post post = (Post) data;
				if (true == isEllipsized) {
					post.setPostTextEllipsized(textView.getEllipsizedText());
				} else {
					post.setPostTextEllipsized(SpannableString.valueOf(post.postText));
				}
				// Measuring is done with MATCH_PARENT width, set in setPostListBodyView. Once the
				// result is known the view wraps its content, so the tappable area ends where the
				// text ends.
				setPostTextViewWidth(textView, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
	};

	/**
	 * Encodes text for the HTML link built in setPostListBodyView; a null value becomes the
	 * literal text "null" rather than failing.
	 */
	private static String htmlEncode(String text) {
		return text == null ? "null" : TextUtils.htmlEncode(text);
	}

	/**
	 * Changes only the width of the body text view. The cast assumes the view's parent is a
	 * FrameLayout.
	 */
	private void setPostTextViewWidth(EllipsizingTextView textView, int width) {
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) textView.getLayoutParams();
		flp.width = width;
		textView.setLayoutParams(flp);
	}

	/**
	 * Stores screen-based media sizes and feedback margins in the static fields. It must run once
	 * before adapters are built or media rows are bound. It takes the smaller screen side, so the
	 * media size does not change with orientation.
	 */
	public static void setContext(Context context) {
		int screenWidth = DeviceUtils.getWidth();
		int screenHeight = DeviceUtils.getHeight();

		Resources res = context.getResources();
		int listMargin = res.getDimensionPixelSize(R.dimen.post_main_list_margin);
		mediaTopShadowSize = res.getDimensionPixelSize(R.dimen.post_list_media_top_shadow);
		mediaSideShadowSize = res.getDimensionPixelSize(R.dimen.post_list_media_side_shadow);
		// Example: on a 720x1280 screen with a 16px list margin and a 4px side shadow,
		// mediaLayoutSize is 720 - 32 = 688 and mediaFitWidth is 688 - 8 = 680.
		mediaLayoutSize = Math.min(screenWidth, screenHeight) - listMargin * 2;
		mediaFitWidth = mediaLayoutSize - mediaSideShadowSize * 2;
		// Media images may be at most 1.6 times as tall as they are wide; with mediaFitWidth 680
		// the height limit is (int)(680 * 1.6) = 1088.
		mediaFitHeight = (int)(mediaFitWidth * 1.6f);
		postListFeedbackMargin = res.getDimensionPixelSize(R.dimen.post_list_feedback_margin);
		postListFeedbackBottomMargin = res.getDimensionPixelSize(R.dimen.post_list_feedback_bottom_margin);
		postListFeedbackTextTopMargin = res.getDimensionPixelSize(R.dimen.post_list_area_margin);
		postListFeedbackStampTextTopMargin = res.getDimensionPixelSize(R.dimen.post_list_feedback_text_top_margin_with_stamp);
		postListContentMargin = res.getDimensionPixelSize(R.dimen.post_list_content_margin);
	}

	/**
	 * Copies the media fit width and height into the caller's array. The array must have length 2;
	 * any other array, or null, is left unchanged.
	 */
	public static void getMediaFitSize(int[] size)
	{
		if (null != size && 2 == size.length)
		{
			size[0] = mediaFitWidth;
			size[1] = mediaFitHeight;
		}
	}

	/**
	 * Short form with no statistics area code, no list type and no picker user hash; all three are
	 * passed on as null.
	 */
	public PostListAdapter(FragmentActivity owner, int groupId, CommonListView listView, List<Post> objects)
	{
		this(owner, groupId, listView, objects, null, null, null);
	}

	/**
	 * Builds the image listeners and all layout widths up front, so getView only binds data.
	 * Layout resource 0 is passed to ArrayAdapter because inflateConvertView chooses the layout
	 * for each row itself.
	 */
	public PostListAdapter(FragmentActivity owner, int groupId, CommonListView listView, List<Post> objects, String nclickAreaCode, ListType listType, String pickerUserHash)
	{
		super(owner, 0, objects);
		this.owner = owner;
		this.groupId = groupId;
		this.listType = listType;
		// The post end screen is recognised by the type of the host activity, not by a flag from
		// the caller.
		this.isPostEnd = owner instanceof PostEndActivity;
		this.listView = listView;
		this.pickerUserHash = pickerUserHash;
		this.nclickAreaCode = nclickAreaCode;
		Resources res = owner.getResources();
		imageBackgroundColor = res.getColor(R.color.post_list_image_bg);
		inflater = LayoutInflater.from(owner);
		profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_42x42_default);

		countryImageLoadListener = new FadeInOnUniqueImageLoadListener(0, 0);
		stampImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146_stamp);
		tagImageLoadListner = new FadeInOnUniqueImageLoadListener(0, R.drawable.tag_s);
		imageLoadListener = new OnRetryImageFactoryListener(0, R.drawable.refresh_icon, 0);
		// Loads the country list without the extra flag, as false is passed here; header rows use
		// it for residence icons.
		tagCountryListContainer = TagHelper.loadCountryList(res, false);

		int deviceWidth = DeviceUtils.getWidth();
		// Horizontal space taken by the list margins, the media side shadows and the content
		// margins, each counted on both sides. The width fields below subtract it from the device
		// width. It reads mediaSideShadowSize, so setContext must already have run.
		int followAndImageAreaMarginAndPadding = res.getDimensionPixelSize(R.dimen.post_main_list_margin) * 2 + mediaSideShadowSize * 2 + res.getDimensionPixelSize(R.dimen.post_list_content_margin) * 2;
		int tagIconWidthAndPadding = res.getDimensionPixelSize(R.dimen.post_main_list_tag_icon_width) + res.getDimensionPixelSize(R.dimen.post_main_list_tag_icon_padding);
		// The nickname line also leaves room for the tag icon beside it, so it is narrower than
		// the tag line.
		pointedUserLayoutWidth = deviceWidth - followAndImageAreaMarginAndPadding - tagIconWidthAndPadding;
		commentStampMaxSize = res.getDimensionPixelSize(R.dimen.feedback_stamp_thumbnail_max_size);
		tagLayoutWidth = deviceWidth - followAndImageAreaMarginAndPadding;
		tagItemPadding = res.getDimensionPixelSize(R.dimen.post_main_list_tag_item_padding) * 2;
		tagItemMargin = res.getDimensionPixelSize(R.dimen.post_main_list_tag_item_margin) * 2;
		tagImageItem = res.getDimensionPixelSize(R.dimen.post_main_list_tag_item_size);
		tagSplitter = res.getDimensionPixelSize(R.dimen.post_main_list_tag_item_split);
		int pickcountWidthAndMargin = res.getDimensionPixelSize(R.dimen.post_list_picker_count_max_width);
		int profileWidthAndMargin = res.getDimensionPixelSize(R.dimen.post_list_profile_width) + res.getDimensionPixelSize(R.dimen.post_list_picker_margin);
		// Width left for picker profiles after the picker count area; getMaxPicker turns it into a
		// slot count using the width of one profile plus its margin.
		int profileSizeAndMarginOfProfileLayout = deviceWidth - followAndImageAreaMarginAndPadding - pickcountWidthAndMargin;
		maxPickerCount = PostListHelper.getMaxPicker(profileSizeAndMarginOfProfileLayout, profileWidthAndMargin);

		rowTypeCount = PostListHelper.RowType.getCount();
		profileImageRawSize = res.getDimensionPixelSize(R.dimen.post_list_profile_width);
		postViewMoreText = res.getString(R.string.postview_more);
		showLocationText = res.getString(R.string.show_location);
	}

	/**
	 * Sets the receiver for callbacks and rebinds all rows, so rows bound earlier pick up the new
	 * receiver state.
	 */
	public void setOnPostListListener(PostListHelper.OnPostListListener onPostListListener)
	{
		this.onPostListListener = onPostListListener;
		notifyDataSetChanged();
	}


	/**
	 * Takes the list colour from the skin as the background behind media images and rebinds so
	 * visible rows use it; the motif argument is not read.
	 */
	public void setImageBackgroundColor(SkinType.SkinItem skin, String motif) {
		this.imageBackgroundColor = (skin.listColor);
		notifyDataSetChanged();
	}

	/**
	 * Every post is shown as rowTypeCount rows. For example, with 5 posts and rowTypeCount 10, the
	 * list reports 50 rows.
	 */
	@Override
	public int getCount()
	{
		return super.getCount() * rowTypeCount;
	}

	/**
	 * Maps a row back to its post by integer division. With rowTypeCount 10, rows 20 to 29 all
	 * return post 2; row 0 returns post 0, as the division would.
	 */
	@Override
	public Post getItem(int position)
	{
		if (position > 0) {
		return super.getItem(position / rowTypeCount);
		} else {
			return super.getItem(0);
		}
	}

	/**
	 * The row type is the position modulo rowTypeCount. With rowTypeCount 10, row 23 is type 3,
	 * the body row of post 2, and rows 0, 10, 20 are type 0, the header rows.
	 */
	@Override
	public int getItemViewType(int position)
	{
		int type = 0;
		if (position > 0) {
			type = position % rowTypeCount;
		} else {
			type = 0;
		}
		// A row whose remainder is 0 is the header of a later post and is type 0, the same as the
		// result above.
		if (type == 0 && position > 0 && position / rowTypeCount > 0) {
			return 0;
		}
		return type;
	}

	@Override
	public int getViewTypeCount()
	{
		return rowTypeCount;
	}

	/**
	 * Binds one row: it inflates a layout if none can be reused, builds the holder and its touch
	 * handling once per view, tags the view with its post and position, fills in the part of the
	 * post for this row type, and finally sets the section backgrounds.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		final Post post = getItem(position);

		// 1.ConvertView를 재활용 할수 없을 경우는 새로 inflate한다.
		if (convertView == null) {
			convertView = inflateConvertView(parent, type);
		}

		// 2.View별로 적절한 ViewHolder를 가져온다.
		ViewHolder holder = getViewHolder(convertView);

		// 3.ViewHolder를 만들어야할 경우는 새로 만들어서 목록에 연결한다.
		if (holder == null) {
			holder = makeViewHolder(convertView, type);

			// In the feed, header, media, picker and feedback rows handle their own taps and let
			// the list ignore them. The folded row gets its top margin. All other rows become one
			// large click target through ConvertViewTouchListenerEx, which opens the post end
			// screen.
			if (isPostEnd == false) {
				switch (type) {
				case 0:  // Header
				case 1:  // Media
				case 6:  // Picker List
				case 7:  // Feedback List
					RefreshableListHelper.ignoreTouchEvent(convertView);
					break;
				case 8:  // FOLDED
					RefreshableListHelper.setFoldedViewTopMargin(convertView, true);
					break;
				default:
					// The holder keeps the listener so that later binds can point it at the post
					// now shown, and so that onClickPostEndListener can forward body text clicks
					// to it.
					ConvertViewTouchListenerEx convertViewTouchListenerEx = new ConvertViewTouchListenerEx();
					holder.convertViewTouchListenerEx = convertViewTouchListenerEx;
					convertView.setOnTouchListener(convertViewTouchListenerEx);
					convertView.setClickable(true);
					break;
				}
			} else {
				// In the post end screen no row opens another post, so every row except the folded
				// one ignores touch.
				switch (type) {
				case 8:  // FOLDED
					RefreshableListHelper.setFoldedViewTopMargin(convertView, true);
					break;
				default:
					RefreshableListHelper.ignoreTouchEvent(convertView);
					break;
				}
			}

			// The holder goes in the untagged slot; the keyed tags set below hold the post and
			// position, which change on every bind.
			convertView.setTag(holder);
		}

		// Posts that are not eventable still display, but every click target gets null tags or no
		// listener, so taps do nothing.
		final boolean isEventable = post.isEventable();

		// setPressEffect reads these tags from each visible row to decide which rows belong to the
		// pressed post.
		convertView.setTag(R.id.tag_post, post);
		convertView.setTag(R.id.tag_position, position);

		// Only rows built with the default touch branch have this listener. Giving it null for a
		// post that is not eventable makes its onClick send the event but not open the post end
		// screen.
		if (holder.convertViewTouchListenerEx != null) {
			holder.convertViewTouchListenerEx.setPost(isEventable?post:null);
		}

		switch (type) {
			case 0: {// CLASSIC_HEADER(0),
				setMarginPostListHeaderView(holder, convertView, post, position);
				setPostListHeaderView(holder, post, position, isEventable);
			    break;
			}
			case 1: {// CLASSIC_MEDIA_CONTENT(1),
	        	setPostListMediaView(holder, post, position, isEventable);
			    break;
			}
			case 2: {// CLASSIC_USER_COVER(2),
				setPostListUserCoverView(holder, post);
			    break;
			}
			case 3: {// CLASSIC_BODY_CONTENT(3),
	        	setPostListBodyView(holder, post, position, isEventable);
			    break;
			}
			case 4: {// CLASSIC_BODY_TAGS(4),
				setPostListBodyTagView(holder, post, position, isEventable);
			    break;
			}
			case 5: { // CLASSIC_BUTTONS(5),
	        	setPostListBodyButtonView(holder, post, position);
			    break;
			}
			case 6: {// CLASSIC_PICKER_LIST(6),
	        	setPostListPickerView(holder, post, position);
			    break;
			}
			case 7: { // CLASSIC_FEED_BACK_LIST(7)
	    		setPostListFeedbackView(holder, post, position);
			    break;
			}
			case 8: { // FOLDED(8)
	    		setPostListFoldOrFoldLoadingView(holder, post);
	    		break;
			}
			case 9: { // BLIND_POST(9)
				setPostListBlindView(holder, post);
	    		break;
			}
		}
		// Runs after the part-specific binding because that binding sets visibility. setBackground
		// only acts on normal posts and on rows 3, 5, 6 and 7.
		setBackground(holder, post, type);

        return convertView;
	}

	/**
	 * Returns the holder stored in the view's untagged slot, or null when the view has no holder
	 * yet, so getView can create one.
	 */
	private ViewHolder getViewHolder(View convertView) {
		Object tag = convertView.getTag();
		if (tag instanceof ViewHolder) {
			tag = (ViewHolder)tag;
		} else {
			tag = null;
		}
		return (ViewHolder) tag;
	}


	/**
	 * Hook for subclasses; when it returns false, row presses neither highlight the post's rows
	 * nor play the click sound.
	 */
	protected boolean isSupportPressedEffect() {
		return true;
	}

	/**
	 * Picks a layout for each row type. A type outside 0 to 9 returns null, which getView would
	 * then fail on.
	 */
	protected View inflateConvertView(ViewGroup parent, int type) {
		View convertView = null;
		switch (type) {
			case 0: {// CLASSIC_HEADER(0),
				convertView = inflater.inflate(R.layout.post_list_header_item, parent, false);
			    break;
			}
			case 1: {// CLASSIC_MEDIA_CONTENT(1),
				convertView = inflater.inflate(R.layout.post_list_media_item, parent, false);
			    break;
			}
			case 2: {// CLASSIC_USER_COVER(2),
				convertView = inflater.inflate(R.layout.post_list_user_cover_item, parent, false);
			    break;
			}
			case 3: {// CLASSIC_BODY_CONTENT(3),
				convertView = inflater.inflate(R.layout.post_list_body_item, parent, false);
			    break;
			}
			case 4: {// CLASSIC_BODY_TAGS(4),
				convertView = inflater.inflate(R.layout.post_list_body_tag_item, parent, false);
			    break;
			}
			case 5: {// CLASSIC_BUTTONS(5),
				convertView = inflater.inflate(R.layout.post_list_body_button_item, parent, false);
			    break;
			}
			case 6: {// CLASSIC_PICKER_LIST(6),
				convertView = inflater.inflate(R.layout.post_list_picker_item, parent, false);
			    break;
			}
			case 7: { // CLASSIC_FEED_BACK_LIST(7)
				convertView = inflater.inflate(R.layout.post_list_feedback_item, parent, false);
				break;
			}
			case 8: { // FOLDED(8)
				convertView = inflater.inflate(R.layout.common_folded_item, parent, false);
				break;
			}
			case 9: { // BLIND_POST(9)
				convertView = inflater.inflate(R.layout.post_list_blind_view, parent, false);
				break;
			}
		}
		return convertView;
	}

	/**
	 * Fills only the holder fields for the given row type; every other field stays null, which is
	 * why several display methods check for null first.
	 */
	protected ViewHolder makeViewHolder(View convertView, int type) {
		ViewHolder holder = new ViewHolder();
		switch (type) {
			case 0: {// CLASSIC_HEADER(0),
				setViewHolderPostListHeaderView(holder, convertView);
			    break;
			}
			case 1: {// CLASSIC_MEDIA_CONTENT(1),
				setViewHolderPostListMediaView(holder, convertView);
			    break;
			}
			case 2: {// CLASSIC_USER_COVER(2),
				setViewHolderPostListUserCoverView(holder, convertView);
			    break;
			}
			case 3: {// CLASSIC_BODY_CONTENT(3),
				setViewHolderPostListBodyView(holder, convertView);
			    break;
			}
			case 4: {// CLASSIC_BODY_TAGS(4),
				setViewHolderPostListBodyTagView(holder, convertView);
			    break;
			}
			case 5: {// CLASSIC_BUTTONS(5),
				setViewHolderPostListBodyButtonView(holder, convertView);
			    break;
			}
			case 6: {// CLASSIC_PICKER_LIST(6),
				setViewHolderPostListPickerView(holder, convertView);
			    break;
			}
			case 7: { // CLASSIC_FEED_BACK_LIST(7)
				setViewHolderPostListFeedbackView(holder, convertView);
			    break;
			}
			case 8: { // FOLDED(8)
				setViewHolderPostListFoldOrFoldLoadingView(holder, convertView);
			    break;
			}
			case 9: { // BLIND_POST(9)
				setViewHolderPostListBlindView(holder, convertView);
			    break;
			}
		}
		return holder;
	}

	/**
	 * Finds the header views and wires the user listener to the photo and the nickname. Both read
	 * the user from the tags that setPostListHeaderView writes.
	 */
	private void setViewHolderPostListHeaderView(ViewHolder holder, View convertView) {
		holder.profileSpliterLayout = (ViewGroup) convertView.findViewById(R.id.profile_spliter);
		holder.profileLayout = (ViewGroup) convertView.findViewById(R.id.profile_layout);

		holder.userProfileImageView = (ImageView) convertView.findViewById(R.id.profile_iv);
		// onClickUserListener reads R.id.tag_userhash and R.id.tag_usernick from this view, so
		// both must be set for the click to open a profile.
		holder.userProfileImageView.setOnClickListener(onClickUserListener);

		holder.userNickLayout = (ViewGroup) convertView.findViewById(R.id.usernick_layout);
		holder.userNickLayout.setOnClickListener(onClickUserListener);

		holder.userNickTextView = (TextView) convertView.findViewById(R.id.nick_tv);

		holder.countryImageView = (ImageView) convertView.findViewById(R.id.country_iv);

		holder.createdTextView = (TextView) convertView.findViewById(R.id.created_tv);

		holder.openInfoLayout = (ViewGroup) convertView.findViewById(R.id.open_info_layout);
		holder.openInfoImageView = (ImageView) convertView.findViewById(R.id.open_info);

		// In the feed, tapping the created date opens the post end screen; in the post end screen
		// the date has no listener.
		if (!isPostEnd) {
			holder.createdTextView.setOnClickListener(onClickNoEffectPostEndListener);
		}
	}

	/**
	 * The splitter above a header is hidden only when the header is row 0 of the whole list, so
	 * the first post has no line above it.
	 */
	private void setMarginPostListHeaderView(ViewHolder holder, View convertView, Post post, int position) {
		boolean isEmpty = (position == 0);	//HeaderがFirstViewの時はスプリッターを表示しない
		holder.profileSpliterLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	/**
	 * Binds the author line. Every click target gets the user or post in its tags, or null when
	 * the post is not eventable, and the privacy icon is chosen from privacyGroupId.
	 */
	private void setPostListHeaderView(ViewHolder holder, Post post, int position, boolean isEventable) {
		boolean hasHeader = post.hasHeader();

		if (true == hasHeader) {
			holder.profileLayout.setVisibility(View.VISIBLE);

			// user profile image
			holder.userProfileImageView.setTag(R.id.nclick_item, (isEventable?"userthumbnail":null));
			// These tags are what onClickUserListener reads; null values make it return after
			// sending the statistics event.
			holder.userProfileImageView.setTag(R.id.tag_userhash, (isEventable?post.userHash:null));
			holder.userProfileImageView.setTag(R.id.tag_usernick, (isEventable?post.userNick:null));
			holder.userProfileImageView.setTag(R.id.tag_cover_skin_type, (isEventable?post.coverSkinType:null));
			holder.userProfileImageView.setTag(R.id.tag_home_skin_type, (isEventable?post.coverHomeSkinType:null));
			// Profile image URL is sized for profileImageRawSize; the image comes with the fade-in
			// listener and its default placeholder.
			ImageFactory.loadImageSmall(groupId, post.getInitUserProfileUrlFit(profileImageRawSize), holder.userProfileImageView, profileImageLoadListener);

			// user nickname text
			holder.userNickTextView.setText(post.userNick);
			holder.userNickLayout.setTag(R.id.nclick_item, isEventable?"username":null);
			holder.userNickLayout.setTag(R.id.tag_userhash, isEventable?post.userHash:null);
			holder.userNickLayout.setTag(R.id.tag_usernick, isEventable?post.userNick:null);
			holder.userNickLayout.setTag(R.id.tag_cover_skin_type, isEventable?post.coverSkinType:null);
			holder.userNickLayout.setTag(R.id.tag_home_skin_type, isEventable?post.coverHomeSkinType:null);

			// The country icon is managed only in the feed; in the post end screen its visibility
			// is left as the layout defines it.
			if (isPostEnd == false) {
				// A flag is shown only when the author chose to show residence and the residence
				// code is positive.
				if (true == post.showResidence && post.residence != null && post.residence.code > 0) {
					String countryImageUrl = CountryImageHelper.findCountryImageUrl(tagCountryListContainer.list, post.residence.code);
					if (!StringUtils.isEmpty(countryImageUrl)) {
						holder.countryImageView.setVisibility(View.VISIBLE);
						ImageFactory.loadImageSmall(groupId, countryImageUrl, holder.countryImageView, countryImageLoadListener);
					}
				} else {
					holder.countryImageView.setVisibility(View.GONE);
				}
			}

			// onClickOpenInfo reads the post from the untagged slot of this layout to choose the
			// tooltip text.
			holder.openInfoLayout.setTag(isEventable?post:null);
			holder.openInfoLayout.setOnClickListener(isEventable?onClickOpenInfo:null);

			// Ids below 100 are fixed privacy groups, and ids of 100 or more are custom groups.
			// Ids 1 to 4 each get their own icon. Any other fixed id, such as 0 for public, hides
			// the icon and removes its click listener.
			if (post.privacyGroupId < 100) {
				switch ((int)post.privacyGroupId) {
				case 1: // Public Followee
					holder.openInfoImageView.setImageResource(R.drawable.selector_setting_feed_icon05);
					holder.openInfoLayout.setVisibility(View.VISIBLE);
					break;
				case 2: // Public Follwer
					holder.openInfoImageView.setImageResource(R.drawable.selector_setting_feed_icon04);
					holder.openInfoLayout.setVisibility(View.VISIBLE);
					break;
				case 3: // Public Each Follow
					holder.openInfoImageView.setImageResource(R.drawable.selector_setting_feed_icon03);
					holder.openInfoLayout.setVisibility(View.VISIBLE);
					break;
				case 4: // Only me
					holder.openInfoImageView.setImageResource(R.drawable.selector_setting_feed_icon02);
					holder.openInfoLayout.setVisibility(View.VISIBLE);
					break;
				default: // Public ALL etc.
					holder.openInfoLayout.setOnClickListener(null);
					holder.openInfoLayout.setVisibility(View.GONE);
					break;
				}
			} else { // 100 ~ : Custom
				// Every custom group shares one icon; the tooltip decides later whether to show
				// the group name.
				holder.openInfoImageView.setImageResource(R.drawable.selector_setting_feed_icon01);
				holder.openInfoLayout.setVisibility(View.VISIBLE);
			}

			// created text
			holder.createdTextView.setText(post.getInitCreated());
			// onClickNoEffectPostEndListener opens the post end screen from this tag, so a null
			// tag leaves the date not clickable in effect.
			holder.createdTextView.setTag(R.id.tag_post, isEventable?post:null);
		} else {
			holder.profileLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the fixed media widths from the static sizes and sends all touches on the media area to
	 * a gesture detector. The detector tells a single tap, which opens the media, from a double
	 * tap, which picks the post.
	 */
	private void setViewHolderPostListMediaView(ViewHolder holder, View convertView) {
		holder.mediaLayout = (ViewGroup) convertView.findViewById(R.id.media_layout);
		ViewGroup.LayoutParams layoutParams = holder.mediaLayout.getLayoutParams();
		layoutParams.width = mediaLayoutSize;
		holder.mediaLayout.setLayoutParams(layoutParams);

		holder.mediaImageView = (ImageViewEx) convertView.findViewById(R.id.media_iv);
		ViewGroup.LayoutParams imageParams = holder.mediaImageView.getLayoutParams();
		imageParams.width = mediaFitWidth;
		holder.mediaImageView.setLayoutParams(imageParams);

		// One ImageTouchListener per holder. setPostListMediaView gives it the post bound now, so
		// a recycled row never acts on an old post.
		holder.imageTouchListener = new ImageTouchListener(holder.mediaImageView);
		// The image itself is not clickable, so the touches reach the media layout's gesture
		// listener.
		holder.mediaImageView.setClickable(false);
		GestureDetector gestureDetector = new GestureDetector(holder.imageTouchListener);
		gestureDetector.setOnDoubleTapListener(holder.imageTouchListener);
		// Long press is off so that holding the image does not delay or swallow the tap detection.
		gestureDetector.setIsLongpressEnabled(false);
		View.OnTouchListener onTouchListener = new OnTouchListenerWithGesture(gestureDetector);

		holder.mediaLayout.setClickable(true);
		holder.mediaLayout.setOnTouchListener(onTouchListener);
	}

    /**
     * Shows an image or a movie thumbnail for normal posts of those types, sizing the media area
     * to the image's height plus the top shadow. Any other post hides the area and clears the post
     * in the gesture listener.
     */
    private void setPostListMediaView(ViewHolder holder, Post post, int position, boolean isEventable) {
    	boolean hasMediaContent = (PostType.IMAGE == post.postType || PostType.MOVIE == post.postType);

		if (true == hasMediaContent && post.isNormalPost()) {
			holder.mediaLayout.setVisibility(View.VISIBLE);
			holder.imageTouchListener.setPost(post);

			switch (post.postType) {
				case IMAGE: {
				    int imageWidth = post.media.width;
				    int imageHeight = post.media.height;

            		// HiDPI端末ではスケール比に合わせてサイズを拡大する
            		float rateDown = ImageUtils.getScaleRatio();
            		// On screens whose scale ratio is above 1, the source size is scaled up first.
            		// For example, an 800x600 image with ratio 1.5 becomes 1200x900 before it is
            		// fitted into the mediaFitWidth by mediaFitHeight box.
            		if ( rateDown > 1.0f) {
            			imageWidth = (int) ((float)imageWidth * rateDown);
            			imageHeight = (int) ((float)imageHeight * rateDown);
            		}

					// Fits the image into the media box keeping its aspect ratio; only the
					// resulting height is used, since the width was fixed when the holder was
					// built.
					PostListHelper.Rectangle rectangle = PostListHelper.getSizeAspectFitSize(imageWidth, imageHeight, mediaFitWidth, mediaFitHeight);

					ViewGroup.LayoutParams layoutParams = holder.mediaLayout.getLayoutParams();
					layoutParams.height = rectangle.height + mediaTopShadowSize;
					holder.mediaLayout.setLayoutParams(layoutParams);

					ViewGroup.LayoutParams params = holder.mediaImageView.getLayoutParams();
					params.height = rectangle.height;
					holder.mediaImageView.setLayoutParams(params);
					// Image rows have no overlay and no tint, which clears any play button or tint
					// left by a movie post that used this recycled view before.
					holder.mediaImageView.setBackgroundColorDrawable(imageBackgroundColor);
					holder.mediaImageView.setOverlapped(0, null);
					holder.mediaImageView.setSkinColorDrawable(ImageViewEx.COLOR_IGNORE);
					ImageFactory.loadImageBig(groupId, post.media.getInitMediaUrlFit(mediaFitWidth, mediaFitHeight), holder.mediaImageView, imageLoadListener);
					// The image view's tag holds the list position for eventable posts and is null
					// otherwise.
					holder.mediaImageView.setTag(isEventable? position:null);
					break;
				}
				case MOVIE: {
					// サムネイルが無い場合は非表示にする
					if (post.media.mediaImageProxyThumbnailUrl == null)
					{
						holder.mediaLayout.setVisibility(View.GONE);
						break;
					}
					// Movie thumbnails get a size derived from the fit width alone, not from the
					// source media size.
					PostListHelper.Rectangle rectangle = PostListHelper.getMovieFitSize(mediaFitWidth);

					ViewGroup.LayoutParams layoutParams = holder.mediaLayout.getLayoutParams();
					layoutParams.height = rectangle.height + mediaTopShadowSize;
					holder.mediaLayout.setLayoutParams(layoutParams);

					ViewGroup.LayoutParams params = holder.mediaImageView.getLayoutParams();
					params.height = rectangle.height;
					holder.mediaImageView.setLayoutParams(params);
					holder.mediaImageView.setBackgroundColorDrawable(imageBackgroundColor);
					holder.mediaImageView.setOverlapped(R.drawable.feed_vod_play_btn, ImageViewEx.OverlappedPosition.CENTER);
					// Darkens the thumbnail with a translucent black layer (alpha 100 of 255)
					// under the centred play button.
					holder.mediaImageView.setSkinColorDrawable(Color.argb(100, 0, 0, 0));
					ImageFactory.loadImageBig(groupId, post.media.getInitVideoThumbnailUrl(mediaFitWidth, mediaFitHeight), holder.mediaImageView, imageLoadListener);
					holder.mediaImageView.setTag(isEventable? position:null);
					break;
				}
			}
		} else {
			holder.mediaLayout.setVisibility(View.GONE);
			holder.imageTouchListener.setPost(null);
		}
	}


	private void setViewHolderPostListUserCoverView(ViewHolder holder, View convertView) {
		holder.userCoverTextView = (TextView) convertView.findViewById(R.id.user_cover);
	}

	/**
	 * The user cover note shows only on normal posts whose userCover flag is set.
	 */
	private void setPostListUserCoverView(ViewHolder holder, Post post) {
		if (post.isNormalPost()) {
			holder.userCoverTextView.setVisibility(post.userCover?View.VISIBLE:View.GONE);
		} else {
			holder.userCoverTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the body views. The pointed users line uses LinkMovementMethod so its ClickableSpans
	 * receive taps, and the body text gets the click and long-click handlers.
	 */
	private void setViewHolderPostListBodyView(ViewHolder holder, View convertView) {
		holder.usersLayout = (ViewGroup) convertView.findViewById(R.id.users_layout);
		holder.pointedUsersTextView = (TextView) convertView.findViewById(R.id.pointed_user_tv);
		holder.pointedUsersTextView.setMovementMethod(LinkMovementMethod.getInstance());

		holder.urlLayout = (ViewGroup) convertView.findViewById(R.id.url_layout);
		holder.urlTitleTextView = (TextView) convertView.findViewById(R.id.url_title_tv);
		holder.urlSourceUrlTextView = (TextView) convertView.findViewById(R.id.source_url_tv);

		holder.postTextLayout = (ViewGroup) convertView.findViewById(R.id.post_text_layout);
		holder.postTextView = (LinkableTextView) convertView.findViewById(R.id.post_text_tv);
		// In the feed, a tap on the body text is forwarded to the row's touch listener and opens
		// the post end screen like a tap elsewhere on the row.
		if (isPostEnd == false) {
			holder.postTextView.setOnClickListener(onClickPostEndListener);
		}
		// Long-pressing the body text opens the copy and share dialog in both screens.
		holder.postTextView.setOnLongClickListener(contentLongClickListener);

		holder.locationTextView = (TextView) convertView.findViewById(R.id.location_textview);
		holder.locationTextView.setOnClickListener(onClickLocationListener);
	}

	/**
	 * Binds the body part. The URL block shows only for URL posts; then come the pointed users,
	 * the post text (cut to POST_TEXT_MAX_LINES in the feed) and the location line.
	 */
	private void setPostListBodyView(ViewHolder holder, final Post post, final int position, boolean isEventable) {

		boolean hasBody = post.hasBody();
		if (true == hasBody)
		{
			holder.usersLayout.setVisibility(View.VISIBLE);
			holder.urlLayout.setVisibility(View.VISIBLE);
			holder.postTextLayout.setVisibility(View.VISIBLE);

			holder.locationTextView.setVisibility(View.VISIBLE);

			// Every layout was made visible above, so each post type has to hide the URL block
			// again unless it is a URL post.
			switch (post.postType) {
				case IMAGE:
					holder.urlLayout.setVisibility(View.GONE);
					break;
				case MOVIE:
					holder.urlLayout.setVisibility(View.GONE);
					break;
				case TEXT:
					holder.urlLayout.setVisibility(View.GONE);
					break;
				case URL:
		        	holder.urlLayout.setVisibility(View.VISIBLE);
		        	// The title becomes an HTML link to the source URL; both values are
		        	// HTML-encoded, so quotes or angle brackets in them cannot break the markup.
		        	holder.urlTitleTextView.setText(Html.fromHtml("<a href=\"" + htmlEncode(post.media.urlSourceUrl) + "\">" + htmlEncode(post.urlTitle) + "</a>"));
		        	holder.urlTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
		        	holder.urlSourceUrlTextView.setText(post.media.urlSourceUrl);
					break;
			}

			// Called after usersLayout was made visible, because it hides the layout itself when
			// there are no pointed users.
			displayPointedUserList(holder, post, position, isEventable);

			holder.postTextView.setVisibility(StringUtils.isEmpty(post.postText)?View.GONE:View.VISIBLE);

			// needEllipsis tells setTextEllipse whether to cut the text; in the post end screen it
			// stays false and the full postText is shown.
			boolean needEllipsis = false;
			CharSequence plainText = post.postText;
			// The first bind of a post has no cached text yet, so ellipsizing is turned on and
			// ellipsizeListener stores the result. Later binds show the stored text with no line
			// limit, so the text is not measured again.
			if (isPostEnd == false) {
				CharSequence ellipsizedText = post.getPostTextEllipsized();
				if (null == ellipsizedText) {
					needEllipsis =true;
					holder.postTextView.setMaxLines(POST_TEXT_MAX_LINES);
					holder.postTextView.setReadMoreText(postViewMoreText);
					holder.postTextView.setEllipsizeListener(ellipsizeListener);
					// Full width is needed while the text is measured, so the line breaks match
					// the row; the listener later switches the view back to WRAP_CONTENT.
					setPostTextViewWidth(holder.postTextView, ViewGroup.LayoutParams.MATCH_PARENT);
				} else {
					needEllipsis = false;
					// The cached text already ends with the cut and the read-more text, so it is
					// shown as it is.
					plainText = ellipsizedText;
					holder.postTextView.setMaxLines(Integer.MAX_VALUE);
					holder.postTextView.setReadMoreText("");
					holder.postTextView.setEllipsizeListener(null);
					setPostTextViewWidth(holder.postTextView, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
			holder.postTextView.setTag(R.id.tag_post, isEventable?post:null);
			// The post tag is set before the text, so the ellipsize listener, which may run during
			// this call or later, can find the post.
			holder.postTextView.setTextEllipse(plainText, needEllipsis);

			displayLocation(holder, post, isEventable);
		}
		else
		{
			holder.usersLayout.setVisibility(View.GONE);
			holder.urlLayout.setVisibility(View.GONE);
			holder.postTextLayout.setVisibility(View.GONE);
			holder.locationTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * The layout holds exactly three tag slots, each with an image, a name and a separator; all
	 * three share onClickTagListener.
	 */
	private void setViewHolderPostListBodyTagView(ViewHolder holder, View convertView) {
		holder.tagLayout = (ViewGroup) convertView.findViewById(R.id.tag_layout);
		ViewGroup tagItemGroup = (ViewGroup) holder.tagLayout.findViewById(R.id.tag_item_group);

		for (int i = 0; i < 3; ++i) {
			holder.tagItemLayout[i] = (ViewGroup) tagItemGroup.getChildAt(i);
			holder.tagImageView[i] = (ImageView) holder.tagItemLayout[i].findViewById(R.id.tag_iv);
			holder.tagImageView[i].setOnClickListener(onClickTagListener);
			holder.tagNameTextView[i] = (TextView) holder.tagItemLayout[i].findViewById(R.id.tag_tv);
			holder.tagNameTextView[i].setOnClickListener(onClickTagListener);
			holder.tagSeparatorImageView[i] = (ImageView) holder.tagItemLayout[i].findViewById(R.id.tag_sep);
		}
	}

	/**
	 * Shows the tag row only when the post reports body tags; displayTagList also hides it when
	 * the list is empty.
	 */
	private void setPostListBodyTagView(ViewHolder holder, Post post, int position, boolean isEventable) {
		boolean hasBodyTag = post.hasBodyTag();

		if (true == hasBodyTag) {
			holder.tagLayout.setVisibility(View.VISIBLE);
			displayTagList(holder, post, position, isEventable);
		} else {
			holder.tagLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the pick and comment buttons. The handlers read the post from tags that
	 * displayPickFeedbackButton sets on every bind.
	 */
	private void setViewHolderPostListBodyButtonView(ViewHolder holder, View convertView) {
		holder.buttonLayout = (ViewGroup) convertView.findViewById(R.id.button_layout);

		holder.pickButton = (ViewGroup) convertView.findViewById(R.id.body_pick_btn);
		holder.pickButton.setOnClickListener(onClickPickListener);
		holder.pickButtonIcon = (ImageView) convertView.findViewById(R.id.body_pick_icon);
		holder.pickButtonText = (TextView) convertView.findViewById(R.id.body_pick_text);

		holder.feedbackButton = (ViewGroup) convertView.findViewById(R.id.body_feedback_btn);
		holder.feedbackButton.setOnClickListener(onClickFeedbackListener);
		holder.feedbackButtonIcon = (ImageView) convertView.findViewById(R.id.body_feedback_icon);
		holder.feedbackButtonText = (TextView) convertView.findViewById(R.id.body_feedback_text);
	}

	/**
	 * Buttons show only on normal posts. The comment icon shows decoration comments when the post
	 * allows them.
	 */
	private void setPostListBodyButtonView(ViewHolder holder, Post post, int position) {
		if (post.isNormalPost()) {
			holder.buttonLayout.setVisibility(View.VISIBLE);
			displayPickFeedbackButton(holder, post, position);

			if (true == post.decommentable) {
				holder.feedbackButtonIcon.setImageResource(R.drawable.list_icon_deco);
			} else {
				holder.feedbackButtonIcon.setImageResource(R.drawable.comment_icon);
			}
		} else {
			holder.buttonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The picker row holds eight profile slots, and each slot's photo opens that user's profile; a
	 * tap on the row outside the photos opens the full picker list.
	 */
	private void setViewHolderPostListPickerView(ViewHolder holder, View convertView) {
		holder.pickLayout = (ViewGroup) convertView.findViewById(R.id.pick_layout);
		holder.pickLayout.setOnClickListener(onClickPickListListener);

		holder.pickListLayout = (ViewGroup) convertView.findViewById(R.id.pick_profile_list);
		holder.pickCountLayout = (ViewGroup) convertView.findViewById(R.id.pick_count_layout);
		holder.pickCount = (TextView) convertView.findViewById(R.id.pick_count);

		// Assumes pick_profile_list has at least eight children, each holding a profile_iv view.
		for (int i = 0; i < 8; ++i) {
			final ImageView imageView = (ImageView) holder.pickListLayout.getChildAt(i).findViewById(R.id.profile_iv);
			holder.pickUserProfileImageView[i] = imageView;
			holder.pickUserProfileImageView[i].setOnClickListener(onClickUserListener);
		}
	}

	/**
	 * Shows the picker row when the post reports pickers. The count and the profiles are only
	 * refreshed when repickCount is above zero.
	 */
	private void setPostListPickerView(ViewHolder holder, Post post, int position) {
		boolean hasPicker = post.hasPicker();
		if (true == hasPicker) {
			holder.pickLayout.setVisibility(View.VISIBLE);

			holder.pickLayout.setVisibility(View.VISIBLE);
			holder.pickLayout.setTag(R.id.tag_post, post);

			if (post.repickCount > 0) {
				holder.pickCount.setText(String.valueOf(post.repickCount));
				displayPickerList(holder, post);
			}
		} else {
			holder.pickLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The comment row holds two comment slots; the nickname, photo and reply nickname of each open
	 * profiles through the tags set in displayFeedbackView.
	 */
	private void setViewHolderPostListFeedbackView(ViewHolder holder,
			View convertView) {
		holder.feedbackLayout = (ViewGroup) convertView.findViewById(R.id.feedback_layout);
		holder.feedbackLayout.setOnClickListener(onClickFeedbackListListener);

		holder.feedbackListLayout = (ViewGroup) convertView.findViewById(R.id.feedback_list);

		for (int i = 0; i < 2; ++i) {
			View layout = holder.feedbackListLayout.getChildAt(i);

			holder.feedbackUserInfoLayout[i] = (ViewGroup) layout.findViewById(R.id.feedback_user_info);

			holder.feedbackUserProfileImageView[i] = (ImageView) layout.findViewById(R.id.feedback_user_profile);
			holder.feedbackUserProfileImageView[i].setOnClickListener(onClickUserListener);

			holder.feedbackUserNickTextView[i] = (TextView) layout.findViewById(R.id.user_nick_tv);
			holder.feedbackUserNickTextView[i].setOnClickListener(onClickUserListener);

			holder.feedbackStampThumbnail[i] = (ImageViewEx) layout.findViewById(R.id.feedback_stamp_thumbnail);

			holder.feedbackContentTextView[i] = (TextView) layout.findViewById(R.id.content_tv);

			holder.feedbackReplyMarkView[i] = layout.findViewById(R.id.reply_mark);

			holder.feedbackReplyUserNickTextView[i] = (TextView) layout.findViewById(R.id.reply_user_nick_tv);
			holder.feedbackReplyUserNickTextView[i].setOnClickListener(onClickUserListener);

			holder.feedbackDateTextView[i] = (TextView) layout.findViewById(R.id.date_text);
		}
	}

	/**
	 * Shows up to two comments for posts that have feedback and stores the post so a tap on the
	 * row opens the comment screen.
	 */
	private void setPostListFeedbackView(ViewHolder holder, Post post, int position) {
		boolean hasFeedback = post.hasFeedback();
		if (true == hasFeedback) {
			holder.feedbackLayout.setVisibility(View.VISIBLE);

			holder.feedbackLayout.setVisibility(View.VISIBLE);
			holder.feedbackLayout.setTag(R.id.tag_post, post);

			displayFeedbackView(holder, post);
		} else {
			holder.feedbackLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The folded row has a text view and a progress view; only one of them is shown at a time.
	 */
	private void setViewHolderPostListFoldOrFoldLoadingView(ViewHolder holder,
			View convertView) {
		holder.foldLayout = (ViewGroup) convertView.findViewById(R.id.folded_layout);
		holder.foldMarginView = convertView.findViewById(R.id.folded_margin);
		holder.foldTextView = convertView.findViewById(R.id.refresh_open_text_layout);
		holder.foldProgressView = convertView.findViewById(R.id.refresh_loading_progress);
	}

	/**
	 * FOLDED shows the open text and FOLDED_LOADING shows the progress view; any other item type
	 * hides the whole folded layout.
	 */
	private void setPostListFoldOrFoldLoadingView(ViewHolder holder, Post post) {
		switch (post.itemType) {
		case FOLDED:
			holder.foldLayout.setVisibility(View.VISIBLE);
			holder.foldTextView.setVisibility(View.VISIBLE);
			holder.foldProgressView.setVisibility(View.GONE);
			break;
		case FOLDED_LOADING:
			holder.foldLayout.setVisibility(View.VISIBLE);
			holder.foldTextView.setVisibility(View.GONE);
			holder.foldProgressView.setVisibility(View.VISIBLE);
			break;
		default:
			holder.foldLayout.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Blind rows hold a single notice layout.
	 */
	private void setViewHolderPostListBlindView(ViewHolder holder, View convertView) {
		holder.blindLayout = (ViewGroup) convertView.findViewById(R.id.blind_layout);
	}

	/**
	 * A BLIND post shows the notice in the feed. In the post end screen the notice shows only if
	 * the post is not normal. BLIND_TOP and other statuses never show it.
	 */
	private void setPostListBlindView(ViewHolder holder, Post post) {
		switch (post.status) {
	        case BLIND:
	        	if (isPostEnd && post.isNormalPost()) {
		        	holder.blindLayout.setVisibility(View.GONE);
	        	} else {
		        	holder.blindLayout.setVisibility(View.VISIBLE);
	        	}
	        	break;
	        case BLIND_TOP:
	        default:
	        	holder.blindLayout.setVisibility(View.GONE);
	    		break;
		}
	}

	/**
	 * Chooses section backgrounds so that the visible sections of one post look like one card. Top
	 * shapes begin the card, full shapes join in the middle, and bottom shapes close it, based on
	 * whether the post has pointed users, pickers or comments. Only normal posts are changed.
	 */
	protected void setBackground(ViewHolder holder, Post post, int viewType) {
		if (post.isNormalPost()) {
			//宛先ユーザがいる場合
			boolean hasTop = (post.pointedUser != null && post.pointedUser.isEmpty() == false);

			// The counts decide the shapes, not the lists: the buttons close the card when there
			// are neither pickers nor comments.
			boolean hasPicker = post.repickCount > 0;
			boolean hasFeedback = post.feedbackCount > 0;

			// Only rows 3, 5, 6 and 7 change their background; the other row types keep the
			// drawable from their layout.
			switch (viewType) {
			case 3:    //CLASSIC_CONTENT...
				switch (post.postType) {
				case IMAGE:   // PostType.IMAGE:
				case MOVIE:  // PostType.MOVIE:
					setBackgroundResource(holder.usersLayout, R.drawable.selector_list_bg_full2);
					setBackgroundResource(holder.urlLayout, R.drawable.selector_list_bg_full2);
					setBackgroundResource(holder.postTextLayout, R.drawable.selector_list_bg_full2);
					break;
				case TEXT:  //PostType.TEXT:
					if (hasTop == true) {
						setBackgroundResource(holder.usersLayout, R.drawable.selector_list_bg_top);
						setBackgroundResource(holder.postTextLayout, R.drawable.selector_list_bg_full2);
					} else {
						setBackgroundResource(holder.postTextLayout, R.drawable.selector_list_bg_top);
					}
					break;
				case URL:   //PostType.URL:
					if (hasTop == true) {
						setBackgroundResource(holder.usersLayout, R.drawable.selector_list_bg_top);
						setBackgroundResource(holder.urlLayout, R.drawable.selector_list_bg_full2);
						setBackgroundResource(holder.postTextLayout, R.drawable.selector_list_bg_full2);
					} else {
						setBackgroundResource(holder.urlLayout, R.drawable.selector_list_bg_top);
						setBackgroundResource(holder.postTextLayout, R.drawable.selector_list_bg_full2);
					}
					break;
				}
				break;
			case 5:     //CLASSIC_BUTTONS
				// With pickers or comments below, the buttons use a middle shape; otherwise full3
				// closes the card here.
				if (hasPicker || hasFeedback) {
					setBackgroundResource(holder.buttonLayout, R.drawable.selector_list_bg_full2);
				} else {
					setBackgroundResource(holder.buttonLayout, R.drawable.selector_list_bg_full3);
				}
				break;
			case 6:    //CLASSIC_PICKER_LIST
				// Pickers alone close the card with the bottom shape; with comments below they
				// take the middle shape.
				if (hasPicker && !hasFeedback) {
					holder.pickLayout.setBackgroundResource(R.drawable.selector_list_bg_bottom1);
				} else if (hasPicker && hasFeedback) {
					holder.pickLayout.setBackgroundResource(R.drawable.selector_list_bg_mid);
		        }
				break;
			case 7:    //CLASSIC_FEED_BACK_LIST:
				// The comment list always closes the card; bottom2 is used when a picker row sits
				// above it.
				if (hasPicker == false && hasFeedback == true) {
					holder.feedbackLayout.setBackgroundResource(R.drawable.selector_list_bg_bottom1);
				} else if (hasPicker == true && hasFeedback == true) {
					holder.feedbackLayout.setBackgroundResource(R.drawable.selector_list_bg_bottom2);
		        }
				break;
			}
		}
	}

	/**
	 * Sets a background on a view that may be null. A holder only fills the views of its own row
	 * type, so views for other types are skipped.
	 */
	private void setBackgroundResource(View view , int resource) {
		if ( view != null) {
			// Setting a background drawable can replace the view's padding with the drawable's own
			// padding, so the old padding is saved here and put back after.
			int[] padding = {view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
			view.setBackgroundResource(resource);
		    view.setPadding(padding[0], padding[1], padding[2], padding[3]);
		}
	}

	/**
	 * Marks as selected every visible row that belongs to the pressed post and clears all others,
	 * so pressing one part highlights the whole post. Rows are matched by post id from each
	 * child's R.id.tag_post.
	 */
	private void setPressEffect(CommonListView listView, Post post, int headerCount, boolean pressEffect)
	{
		// List children include header views, so the header count is subtracted to turn a child
		// index into an adapter position; a negative position is a header and is skipped.
		int firstVisiblePosition = listView.getFirstVisiblePosition() - headerCount;
		int childCount = listView.getChildCount();

		for (int i = 0, position = firstVisiblePosition; i < childCount; ++i, ++position) {
			if (position < 0) {
				continue;
			}

			View child = listView.getChildAt(i);
			if (child != null) {
				int type = getItemViewType(position);
				// Header, media, picker and feedback rows handle their own touches and never take
				// the highlight.
				if (type == 0 || type == 1 || type == 6 || type == 7) {
					continue;
				}

				Object holderObj = child.getTag();
				if (holderObj instanceof ViewHolder) {
					ViewHolder holder = (ViewHolder) holderObj;
					Object postObj = child.getTag(R.id.tag_post);
					if (postObj instanceof Post) {
						Post targetPost = (Post) postObj;
						// Release clears every visible row. Press selects only the rows whose post
						// id equals the pressed post's id; a null post selects none.
						if (pressEffect == false) {
							changeEffect(type, holder, false);
						} else {
							changeEffect(type, holder, (post != null && post.getId() == targetPost.getId()));
						}
					}
				}
			}
		}
	}

	/**
	 * Toggles the selected state on the views each row type uses for its pressed look; rows 0, 1,
	 * 6, 7 and 8 have none.
	 */
	private void changeEffect(int type, ViewHolder holder, boolean pressEffect) {
		switch (type) {
			case 0:    // Header
				break;
			case 1:    // MediaContent
				break;
			case 2:    // UserCover
				holder.userCoverTextView.setSelected(pressEffect);
				break;
			case 3:    // Content
				holder.usersLayout.setSelected(pressEffect);
				holder.urlLayout.setSelected(pressEffect);
				holder.postTextLayout.setSelected(pressEffect);
				holder.locationTextView.setSelected(pressEffect);
				break;
			case 4:    // Tag
				holder.tagLayout.setSelected(pressEffect);
				break;
			case 5:    // Button
				holder.buttonLayout.setSelected(pressEffect);
				break;
			case 6:    // PickerList
				break;
			case 7:    // FeedbackList
				break;
			case 8:
				break;
			case 9:
				holder.blindLayout.setSelected(pressEffect);
				break;
		}
	}

	/**
	 * Writes the pointed users as clickable nicknames joined by ", ", adding a line break when the
	 * measured width would pass pointedUserLayoutWidth. oldLen tracks where the next nickname
	 * starts, so each span covers exactly one nickname.
	 */
	private void displayPointedUserList(ViewHolder holder, Post post, int position, final boolean isEventable)
	{
		// Holders for other row types lack this view; this method is only meaningful for body
		// rows.
		if (null == holder.pointedUsersTextView) {
			return;
		}

		if (post.pointedUser == null || post.pointedUser.isEmpty() == true) {
			holder.usersLayout.setVisibility(View.GONE);
			return;
		}

		holder.usersLayout.setVisibility(View.VISIBLE);

		final int pointedUserCount = post.pointedUser.size();
		int oldLen = 0;
		SpannableStringBuilder ssb = new SpannableStringBuilder("");

		TextPaint paint = holder.pointedUsersTextView.getPaint();
		// Text is measured with the view's own paint, so the line breaking matches the font
		// actually drawn.
		float userSepWidth = paint.measureText(USER_SEPARATOR);

		int useSpace = 0;
		int userRealSpace = 0;
		for (int i = 0; i < pointedUserCount; ++i)
		{
			final String userNick = post.pointedUser.get(i).userNick;
			final String userHash = post.pointedUser.get(i).userHash;

			useSpace = (int) paint.measureText(userNick);

			// Every nickname except the last is counted with the separator that follows it.
			useSpace = (i < pointedUserCount - 1) ? (int) (useSpace + userSepWidth) : useSpace;
			userRealSpace += useSpace;

			// Example: with a layout width of 200, nickname widths 100 and 120, and a separator
			// width of 10, the first name uses 110 and the second brings the total to 230, over
			// 200. A line break goes before the second name, and the running width restarts at
			// 120.
			if (userRealSpace > pointedUserLayoutWidth) {
				// The next span starts after the newline character that is appended next.
				oldLen = ssb.length() + 1;
    			ssb.append("\n");
    			userRealSpace = useSpace;
			}

			ssb.append(userNick);
			// Each nickname gets a span that sends a statistics event. It opens that user's screen
			// only when the post is eventable, and the underline is removed so it looks like plain
			// text.
			ClickableSpan span = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					NStatHelper.sendEvent(nclickAreaCode, "recipientusername");
					if (isEventable) {
						MyFrameFragmentActivity.startActivity(getContext(), userHash, userNick, null, null);
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
				}
			};
			// The span covers the nickname just appended, from oldLen to oldLen plus its length.
			ssb.setSpan(span, oldLen, oldLen + userNick.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			oldLen = oldLen + userNick.length();

			if (i < pointedUserCount - 1) {
				ssb.append(USER_SEPARATOR);
				// Moves past the two characters of USER_SEPARATOR, so oldLen points at where the
				// next nickname begins.
				oldLen = oldLen + 2;     //USER_SEPARATOR の文字数
			}
		}

		holder.pointedUsersTextView.setText(ssb, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Shows the location title for posts with a location and stores the post for the map screen;
	 * posts without a location hide the line.
	 */
	private void displayLocation(ViewHolder holder, Post post, boolean isEventable) {
		if (null == holder.locationTextView) {
			return;
		}

		if (post.location == null) {
			holder.locationTextView.setVisibility(View.GONE);
		} else {
			CharSequence shareTitle = getAreaName(post.location);
			holder.locationTextView.setText(shareTitle);
			holder.locationTextView.setTag(R.id.tag_post, isEventable?post:null);
			holder.locationTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows up to three tags as an image or a name, estimates each tag's width, and passes
	 * measureTagsLayout a flag for each tag that must start a new line. Tags after the third are
	 * not shown.
	 */
	private void displayTagList(ViewHolder holder, Post post, int position, boolean isEventable)
	{
		if (null == holder.tagLayout) {
			return;
		}
		// Holders for other row types have empty tag slot arrays, so nothing is bound for them.
		if (null == holder.tagItemLayout[0]) {
			return;
		}

		if (post.tags == null || post.tags.isEmpty() == true)
		{
			holder.tagLayout.setVisibility(View.GONE);
			return;
		}

		holder.tagLayout.setVisibility(View.VISIBLE);

		// hasNextLine[i] is true when tag i did not fit on the current line; measureTagsLayout
		// only reads slots 1 and 2.
		boolean[] hasNextLine = new boolean[3];
		int count = post.tags.size();
		int allTagWidth = 0;
		for (int i = 0; i < 3; ++i)
		{
			// タグをすべて処理した場合に、タグと、その後ろのタグにくっついていたセパレーターを非表示にする
			if (i >= count)
			{
				// count is at least 1 here, so i - 1 is a valid index; the separator after the
				// last shown tag is hidden, and so is every slot after it.
				holder.tagItemLayout[i].setVisibility(View.GONE);
				holder.tagSeparatorImageView[i - 1].setVisibility(View.GONE);
				continue;
			}

			holder.tagItemLayout[i].setVisibility(View.VISIBLE);
			Tag tag = post.tags.get(i);
			// Each tag's estimate starts with the margins on both sides.
			int tagItemWidth = tagItemMargin;
			// Recommended tags are shown as a fixed-size image instead of their name, and their
			// click sends the same "imagetag" event as a name tag.
			if (tag.recommendedFlag)
			{
				holder.tagNameTextView[i].setVisibility(View.GONE);
				holder.tagImageView[i].setVisibility(View.VISIBLE);
				holder.tagImageView[i].setClickable(isEventable);
				holder.tagImageView[i].setTag(R.id.nclick_item, (isEventable?"imagetag":null));
				holder.tagImageView[i].setTag(R.id.tag_tag, (isEventable?tag:null));
				ImageFactory.loadImageSmall(groupId, tag.recommendedImageSmallUrl, holder.tagImageView[i], tagImageLoadListner);
				tagItemWidth = tagItemWidth + tagImageItem;
			} else {
				tagItemWidth = tagItemWidth + tagItemPadding;
				holder.tagImageView[i].setVisibility(View.GONE);
				holder.tagNameTextView[i].setText(tag.tagName);
				holder.tagNameTextView[i].setVisibility(View.VISIBLE);
				holder.tagNameTextView[i].setClickable(isEventable);
				holder.tagNameTextView[i].setTag(R.id.nclick_item, (isEventable?"imagetag":null));
				holder.tagNameTextView[i].setTag(R.id.tag_tag, (isEventable?tag:null));
				TextPaint textPaint = holder.tagNameTextView[i].getPaint();
				// A name tag adds its padding and the measured width of its text.
				tagItemWidth += (int) textPaint.measureText(tag.tagName);
			}

			// 最後のタグ以外は、対応するセパレータを表示する
			if (i < count - 1)
			{
				holder.tagSeparatorImageView[i].setVisibility(View.VISIBLE);
				tagItemWidth += tagSplitter + tagItemMargin;
			}

	        //タグに対応するitemの幅を計算、アイテムの幅とアイテムが占める幅は同じくはない
			tagItemWidth = (int) (tagItemWidth + (float) tagItemWidth * 0.07f);
	        // Example: with a line width of 600 and tag estimates 250, 300 and 200, the first two
	        // add up to 550, and the third brings the total to 750, over 600. hasNextLine[2] is
	        // set, and the running width restarts at 200 for the new line.
	        allTagWidth += tagItemWidth;
	        //Layoutのwidthが足りない場合->newLine
	        if (allTagWidth > tagLayoutWidth)
	        {
	            hasNextLine[i] = true;
	            allTagWidth = tagItemWidth;
	        }
		}

		// Places slots 2 and 3 with RelativeLayout rules using the line flags found above.
		measureTagsLayout(holder, hasNextLine, count);
	}

	/**
	 * Stores the post on both buttons for their click handlers; the pick icon shows whether the
	 * post can be picked, and a count of zero shows no text.
	 */
	protected void displayPickFeedbackButton(ViewHolder holder, Post post, int position)
	{
		holder.pickButton.setTag(R.id.tag_post, post);
		holder.pickButtonIcon.setImageResource(
			post.pickable ? R.drawable.like_icon01 : R.drawable.like_icon02);
		holder.pickButtonText.setText(post.repickCount > 0 ? StringUtils.getCountString(owner, post.repickCount) : "");

		holder.feedbackButton.setTag(R.id.tag_post, post);
		holder.feedbackButtonText.setText(post.feedbackCount > 0 ? StringUtils.getCountString(owner, post.feedbackCount) : "");
	}

    /**
     * Shows the first maxPickerCount pickers, up to eight, using the holder's runnable to load
     * their photos. The load is delayed only while the list flings and the holder last showed a
     * different post; otherwise it runs at once.
     */
    private void displayPickerList(ViewHolder holder, Post post)
    {
    	// 플링 중에는 다운로드를 지연시킨다.
        int scrollState = listView.getScrollState();
        final int size = post.pickList.size();
        // A holder that already shows this post's photos loads again at once even while flinging,
        // so its images are not flashed away.
        boolean doPostProfileDownload = ((holder.downloadedProfileImagePostId != post.getId()) &&
                                        scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        for (int i = 0; i < 8; ++i)
        {
        	View view = holder.pickListLayout.getChildAt(i);
        	// Slots up to the smaller of maxPickerCount, the pick list size and eight are shown;
        	// the rest are hidden.
        	if (i < maxPickerCount && i < size)
        	{
        		view.setVisibility(View.VISIBLE);
           		// 스크롤 중에는 다운로드는 금지하고 홀더에 결과는 무시되어야하므로
            	// 먼저 이미지 다운로드를 중지한다.
            	if (true == doPostProfileDownload)
            	{
            		// The recycled view may still show or load another post's photo, so its
            		// request is released before the delayed load.
            		ImageFactory.releaseSmall(holder.pickUserProfileImageView[i]);
            	}
        	}
        	else
        	{
        		view.setVisibility(View.GONE);
        	}
        }

        // 중복 로드를 캔슬한다
    	holder.profileImageRunnable.clear();
    	// Cancels a delayed load left from an earlier bind of this recycled holder, so an old
    	// post's photos cannot land in the reused slots.
    	handler.removeCallbacks(holder.profileImageRunnable);
    	// init must come after clear and removeCallbacks, because the runnable object is shared by
    	// every bind of this holder.
    	holder.profileImageRunnable.init(holder, post, maxPickerCount, profileImageLoadListener, groupId, profileImageRawSize);

    	// 플링 중에는 지연시켜 다운로드, 그 외에는 바로 다운로드.
    	if (true == doPostProfileDownload)
    	{
            // While flinging, the load waits PROFILE_IMAGE_DOWNLOAD_INTERVAL; if the holder is
            // bound again first, the call above cancels it.
            handler.postDelayed(holder.profileImageRunnable, PROFILE_IMAGE_DOWNLOAD_INTERVAL);
    	}
    	else
    	{
        	holder.profileImageRunnable.run();
    	}
    }

    /**
     * Fills two comment slots from the end of feedbackList: slot 0 shows the last item and slot 1
     * the one before it. Slots past the list size are hidden. Each shown comment is drawn as a
     * blind notice or with its user, stamp, text, date and reply target.
     */
    private void displayFeedbackView(ViewHolder holder, Post post)
    {
    	final int feedbackListSize = post.feedbackList.size();
    	// loopCount is the index of the next comment to show, counting down from the last item.
    	int loopCount = feedbackListSize - 1;
        for (int i = 0; i < 2; ++i)
        {
        	View view = holder.feedbackListLayout.getChildAt(i);
        	if (i >= post.feedbackList.size())
        	{
        		view.setVisibility(View.GONE);
        		continue;
        	}

        	view.setVisibility(View.VISIBLE);

        	if (loopCount < 0) {
        		break;
        	}

        	// Comment Object....
        	Feedback feedback = post.feedbackList.get(loopCount);
        	loopCount--;

        	// True when the comment shown is item 0 of the list. The margins depend on it: with 2
        	// comments, slot 1 shows item 0 with top margin 0 and the bottom margin. With a single
        	// comment it keeps the normal top margin and takes the bottom margin.
        	boolean lastCommentItem = (loopCount < 0);
        	int topMargin = (lastCommentItem && feedbackListSize > 1)?0:postListFeedbackMargin;
			int bottomMargin = lastCommentItem?postListFeedbackBottomMargin:postListContentMargin;
			// A blinded comment hides the user, reply and stamp views and shows only a notice text
			// with an icon on several lines.
			if (feedback.isBlinded()) {       //for blind comment
				holder.feedbackUserProfileImageView[i].setVisibility(View.GONE);
				holder.feedbackUserNickTextView[i].setVisibility(View.GONE);
				holder.feedbackReplyMarkView[i].setVisibility(View.GONE);
				holder.feedbackReplyUserNickTextView[i].setVisibility(View.GONE);
				holder.feedbackDateTextView[i].setVisibility(View.GONE);
				holder.feedbackStampThumbnail[i].setVisibility(View.GONE);
				// The stored stamp size is cleared whenever no stamp is shown, so a recycled slot
				// does not keep the size of an earlier stamp.
				holder.feedbackStampThumbnail[i].setTag(R.id.image_maxsize, null);

				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.feedbackUserInfoLayout[i].getLayoutParams();
				layoutParams.setMargins(0, topMargin, 0, bottomMargin);
				holder.feedbackUserInfoLayout[i].setLayoutParams(layoutParams);

				String blindStr = owner.getString(R.string.blind_comment);
		    	CharSequence spannableStringBuilder = StringUtils.appendDrawable(owner, blindStr, R.drawable.blind_icon01, true);

				ViewGroup.MarginLayoutParams textViewLayoutParams = (ViewGroup.MarginLayoutParams) holder.feedbackContentTextView[i].getLayoutParams();
				textViewLayoutParams.setMargins(0, postListFeedbackTextTopMargin, 0, 0);
				holder.feedbackContentTextView[i].setLayoutParams(textViewLayoutParams);
			 	holder.feedbackContentTextView[i].setText(spannableStringBuilder);
			 	holder.feedbackContentTextView[i].setSingleLine(false);
				holder.feedbackContentTextView[i].setEllipsize(null);
			} else {
			    holder.feedbackUserProfileImageView[i].setVisibility(View.VISIBLE);
				holder.feedbackUserNickTextView[i].setVisibility(View.VISIBLE);
				holder.feedbackReplyMarkView[i].setVisibility(View.VISIBLE);
				holder.feedbackReplyUserNickTextView[i].setVisibility(View.VISIBLE);
				holder.feedbackDateTextView[i].setVisibility(View.VISIBLE);

				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.feedbackUserInfoLayout[i].getLayoutParams();
				layoutParams.setMargins(0, topMargin, 0, bottomMargin);
				holder.feedbackUserInfoLayout[i].setLayoutParams(layoutParams);

				ViewGroup.MarginLayoutParams textViewLayoutParams = (ViewGroup.MarginLayoutParams) holder.feedbackContentTextView[i].getLayoutParams();
				String stampImageUrl = feedback.getInitStampImageFit(commentStampMaxSize, commentStampMaxSize);
				// When the comment has a stamp, the decoration badge is drawn only if it is a
				// decoration comment, and the stamp view is sized from the stamp's own size.
				if (!StringUtils.isEmpty(stampImageUrl)) {
		    		// デコはスタンプ画像がある時だけ表示する
					if (true == feedback.decomment) {
						holder.feedbackStampThumbnail[i].setOverlapped(R.drawable.decomment_icon02, ImageViewEx.OverlappedPosition.LEFT_BOTTOM);
					} else {
						holder.feedbackStampThumbnail[i].setOverlapped(0, null);
					}
		    		int[] sizes = feedback.getInitStampSizeCenterInside(commentStampMaxSize, commentStampMaxSize);
		    		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)holder.feedbackStampThumbnail[i].getLayoutParams();
		    		// A stamp size of zero falls back to the largest thumbnail size on that side.
		    		rlp.width = sizes[0]==0?commentStampMaxSize:sizes[0];
		    		rlp.height = sizes[1]==0?commentStampMaxSize:sizes[1];
		    		holder.feedbackStampThumbnail[i].setLayoutParams(rlp);
					holder.feedbackStampThumbnail[i].setVisibility(View.VISIBLE);
					// The larger side of the shown stamp is kept in the view's tag and sent as the
					// maxSize query parameter, so the image requested matches the size drawn.
					int maxSize = Math.max(rlp.width, rlp.height);
					holder.feedbackStampThumbnail[i].setTag(R.id.image_maxsize, maxSize);
					stampImageUrl = stampImageUrl + "?maxSize=" + maxSize;
					ImageFactory.loadImageSmall(groupId, stampImageUrl, holder.feedbackStampThumbnail[i], stampImageLoadListener);

		    		// Text under a stamp gets a different top margin than text without one.
		    		textViewLayoutParams.setMargins(0, postListFeedbackStampTextTopMargin, 0, 0);
				} else {
					holder.feedbackStampThumbnail[i].setVisibility(View.GONE);
					holder.feedbackStampThumbnail[i].setTag(R.id.image_maxsize, null);
		    		textViewLayoutParams.setMargins(0, postListFeedbackTextTopMargin, 0, 0);
				}
	    		holder.feedbackContentTextView[i].setLayoutParams(textViewLayoutParams);

				// An empty comment text is hidden, so a stamp-only comment shows just the stamp.
				if (true == StringUtils.isEmpty(feedback.content)) {
					holder.feedbackContentTextView[i].setVisibility(View.GONE);
				} else {
					holder.feedbackContentTextView[i].setText(feedback.content);
					holder.feedbackContentTextView[i].setVisibility(View.VISIBLE);
				}

				// Non-blind comments are kept to one line ending in an ellipsis; the blind branch
				// sets multi-line, so a recycled slot has to be reset here.
				holder.feedbackContentTextView[i].setSingleLine(true);
				holder.feedbackContentTextView[i].setEllipsize(TextUtils.TruncateAt.END);

				// User Info
				holder.feedbackUserProfileImageView[i].setTag(R.id.nclick_item, "feedbackuserthumbnail");
				// onClickUserListener opens a profile from these tags; comments set them always,
				// unlike the header, which checks isEventable.
				holder.feedbackUserProfileImageView[i].setTag(R.id.tag_userhash, feedback.userHash);
				holder.feedbackUserProfileImageView[i].setTag(R.id.tag_usernick, feedback.userNick);
				holder.feedbackUserProfileImageView[i].setTag(R.id.tag_cover_skin_type, feedback.coverSkinType);
				holder.feedbackUserProfileImageView[i].setTag(R.id.tag_home_skin_type, feedback.coverHomeSkinType);
				ImageFactory.loadImageSmall(groupId, feedback.getInitUserProfileUrlFit(profileImageRawSize), holder.feedbackUserProfileImageView[i], profileImageLoadListener);
				holder.feedbackUserNickTextView[i].setText(feedback.userNick);
				holder.feedbackUserNickTextView[i].setTag(R.id.nclick_item, "commentusername");
				holder.feedbackUserNickTextView[i].setTag(R.id.tag_userhash, feedback.userHash);
				holder.feedbackUserNickTextView[i].setTag(R.id.tag_usernick, feedback.userNick);
				holder.feedbackUserNickTextView[i].setTag(R.id.tag_cover_skin_type, feedback.coverSkinType);
				holder.feedbackUserNickTextView[i].setTag(R.id.tag_home_skin_type, feedback.coverHomeSkinType);
				holder.feedbackDateTextView[i].setText(feedback.getInitCreated());
				// Replies show the reply mark and the target user's nickname with its own profile
				// tags; other comments clear every one of those tags so a recycled slot cannot
				// open the wrong profile.
				if (feedback.isReply()) {
					holder.feedbackReplyMarkView[i].setVisibility(View.VISIBLE);
					holder.feedbackReplyUserNickTextView[i].setVisibility(View.VISIBLE);
					holder.feedbackReplyUserNickTextView[i].setText(feedback.replyUserNick);
					holder.feedbackReplyUserNickTextView[i].setTag(R.id.nclick_item, "commentusername");
					holder.feedbackReplyUserNickTextView[i].setTag(R.id.tag_userhash, feedback.replyUserHash);
					holder.feedbackReplyUserNickTextView[i].setTag(R.id.tag_usernick, feedback.replyUserNick);
					holder.feedbackReplyUserNickTextView[i].setTag(R.id.tag_cover_skin_type, feedback.replyCoverSkinType);
					holder.feedbackReplyUserNickTextView[i].setTag(R.id.tag_home_skin_type, feedback.replyCoverHomeSkinType);
				} else {
					holder.feedbackReplyMarkView[i].setVisibility(View.GONE);
					holder.feedbackReplyUserNickTextView[i].setVisibility(View.GONE);
					holder.feedbackReplyUserNickTextView[i].setText(null);
					holder.feedbackReplyUserNickTextView[i].setTag(R.id.nclick_item, null);
					holder.feedbackReplyUserNickTextView[i].setTag(R.id.tag_userhash, null);
					holder.feedbackReplyUserNickTextView[i].setTag(R.id.tag_usernick, null);
					holder.feedbackReplyUserNickTextView[i].setTag(R.id.tag_cover_skin_type, null);
					holder.feedbackReplyUserNickTextView[i].setTag(R.id.tag_home_skin_type, null);
				}
			}
        }
    }

    /**
     * Places tag slots 2 and 3 beside the slot before them or below it. The rules are first set to
     * put them in one row, then changed for each slot flagged in hasNextLine. A rule added with
     * anchor 0 removes that rule, so rules left from an earlier post are cleared.
     */
    private void measureTagsLayout(ViewHolder holder, boolean[] hasNextLine, int itemCount)
    {
    	// Copies of the current layout params are made, and the rules are applied to the copies,
    	// which are then set back on the slots.
    	RelativeLayout.LayoutParams tagItem2LayoutParams = new RelativeLayout.LayoutParams(holder.tagItemLayout[1].getLayoutParams());
    	RelativeLayout.LayoutParams tagItem3LayoutParams = new RelativeLayout.LayoutParams(holder.tagItemLayout[2].getLayoutParams());
    	// itemCount is always at least 1 when called from displayTagList, so slot 2 first goes
    	// right of slot 1 on the same row.
    	if (itemCount > 0) {
    		tagItem2LayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.tag_item1);
    		tagItem2LayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.tag_item1);
    		tagItem2LayoutParams.addRule(RelativeLayout.BELOW, 0);
    		tagItem2LayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
    		if (itemCount > 1) {
    			tagItem3LayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.tag_item2);
    			tagItem3LayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.tag_item2);
    			tagItem3LayoutParams.addRule(RelativeLayout.BELOW, 0);
    			tagItem3LayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
    		}
    	}
    	// Slot 2 wraps below slot 1, aligned with its left edge. Slot 3 then goes below slot 2 if
    	// it also wraps, or next to slot 2 on that second row when there are three tags.
    	if (hasNextLine[1] == true) {
			tagItem2LayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
			tagItem2LayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
			tagItem2LayoutParams.addRule(RelativeLayout.BELOW, R.id.tag_item1);
			tagItem2LayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.tag_item1);
			if (hasNextLine[2] == true) {
				tagItem3LayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
				tagItem3LayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
				tagItem3LayoutParams.addRule(RelativeLayout.BELOW, R.id.tag_item2);
				tagItem3LayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.tag_item2);
			} else if (itemCount == 3) {
				tagItem3LayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.tag_item2);
				tagItem3LayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.tag_item2);
				tagItem3LayoutParams.addRule(RelativeLayout.BELOW, 0);
				tagItem3LayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
			}
		} else {
			// If only slot 3 wraps, it goes below slot 1 and aligned with it, which starts the
			// second line at the left edge.
			if (hasNextLine[2] == true && itemCount == 3) {
				tagItem3LayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
				tagItem3LayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
				tagItem3LayoutParams.addRule(RelativeLayout.BELOW, R.id.tag_item1);
				tagItem3LayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.tag_item1);
			}
		}
		holder.tagItemLayout[1].setLayoutParams(tagItem2LayoutParams);
		holder.tagItemLayout[2].setLayoutParams(tagItem3LayoutParams);
	}

    /**
     * Loads the picker profile photos for one bind of a holder. Each holder owns one instance,
     * which displayPickerList refills with init before running it now or posting it with a delay.
     */
    private static class PickerListProfileImageRunnable implements Runnable
	{
		private ViewHolder holder;
		private Post post;
		private int maxPickerCount;
		private int groupId;
		private OnFactoryListener.SimpleOnImageLoadListener profileImageLoadListener;
		private int profileImageRawSize;

		/**
		 * Stores everything run needs; it replaces whatever an earlier bind stored.
		 */
		public void init(ViewHolder holder, Post post, int maxPickerCount, OnFactoryListener.SimpleOnImageLoadListener profileImageLoadListener, int groupId, int profileImageRawSize)
		{
			this.holder = holder;
			this.post = post;
			this.maxPickerCount = maxPickerCount;
			this.groupId = groupId;
			this.profileImageLoadListener = profileImageLoadListener;
			this.profileImageRawSize = profileImageRawSize;
		}

		@Override
		public void run()
		{
			// A run with no data, for example after clear, does nothing.
			if (holder == null || post == null)
			{
				clear();
				return;
			}

	        final int size = post.pickList.size();
            for (int i = 0; i < 8; ++i)
            {
            	final View pickProfileView = holder.pickListLayout.getChildAt(i);
            	// Uses the same slot rule as displayPickerList: a slot is shown if it is below
            	// maxPickerCount and below the pick list size.
            	if (i < maxPickerCount && i < size)
            	{
            		pickProfileView.setVisibility(View.VISIBLE);

            		Pick pick = post.pickList.get(i);

            		holder.pickUserProfileImageView[i].setTag(R.id.nclick_item, "pickuserthumbnail");
            		holder.pickUserProfileImageView[i].setTag(R.id.tag_userhash, pick.userHash);
            		holder.pickUserProfileImageView[i].setTag(R.id.tag_usernick, pick.userNick);
	    			ImageFactory.loadImageSmall(groupId, pick.getInitUserProfileUrlFit(profileImageRawSize), holder.pickUserProfileImageView[i], profileImageLoadListener);
            	}
            	else
            	{
            		pickProfileView.setVisibility(View.GONE);
            	}
            }

            // ダウンロードしたPost_IDを記録.
            holder.downloadedProfileImagePostId = post.getId();
        	// After recording the post id for the fling check, the references are dropped so a
        	// finished runnable does not hold the views or the post.
        	clear();
		}

		private void clear()
		{
			holder = null;
			post = null;
			maxPickerCount = 0;
			groupId = 0;
			profileImageLoadListener = null;
			profileImageRawSize = 0;
		}
	}

	/**
	 * Row-wide touch handler for the feed. Pressing highlights every visible row of the post,
	 * releasing clears it, and a click opens the post end screen for the post set by getView.
	 */
	private class ConvertViewTouchListenerEx extends OnTouchListenerEx.SimpleClickTouchListener {
		/**
		 * The header count is read once, when the listener is built for a new row; setPressEffect
		 * uses it to turn child indexes into positions.
		 */
		final int headerCount = listView.getHeaderViewsCount();
		Post post;

		public ConvertViewTouchListenerEx() {
			super(owner, false);
		}

		/**
		 * getView calls this on every bind, with null for posts that are not eventable.
		 */
		public void setPost(Post post) {
			this.post = post;
		}

		/**
		 * The click sound follows the same hook as the pressed effect.
		 */
		@Override
		public boolean isSupportSoundEffect(View v) {
			return isSupportPressedEffect();
		}

		@Override
		public void onPressed() {
			if (isSupportPressedEffect()) {
				setPressEffect(listView, post, headerCount, true);
			}
		}

		@Override
		public void onRelease() {
			if (isSupportPressedEffect()) {
				setPressEffect(listView, post, headerCount, false);
			}
		}

		/**
		 * A cancelled touch only clears the highlight; no click is sent.
		 */
		@Override
		public void onCancel() {
			onRelease();
		}

		/**
		 * A click that arrives from a child view (the body text) runs as a tap on the row.
		 */
		public void performClick(View v) {
			// Runs the press and release highlight, the click sound and the click in one call, so
			// a tap forwarded from the body text acts like a tap on the row.
			onPressed();
			onRelease();
			if (isSupportSoundEffect(v)) {
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			}
			onClick();
		}

		@Override
		public void onClick() {
			// The statistics event is sent even when no post is set, as for posts that are not
			// eventable.
			NStatHelper.sendEvent(nclickAreaCode, "linktoendpage");
			if (post != null) {
				onPostListListener.startPostEndActivity(post);
			}
		}
	}

    /**
     * Gesture callbacks for the media area. A single tap opens the image viewer or plays the
     * movie, and a double tap picks or unpicks the post.
     */
    private class ImageTouchListener extends GestureDetector.SimpleOnGestureListener
    {
    	Post post;
    	final ImageView imageView;

    	ImageTouchListener(ImageView imageView) {
    		this.imageView = imageView;
    	}

    	public void setPost(Post post)
    	{
    		this.post = post;
    	}

    	/**
    	 * Checks in this order: the retry state, then a missing post or media, then blind status,
    	 * then the post type. A return of false hands the tap back as not consumed.
    	 */
    	@Override
    	public boolean onSingleTapConfirmed(MotionEvent e) {
    		boolean isConsumed = true;
    		// When the image failed and shows the retry icon, a tap rebinds the list, and the
    		// rebind requests the image again.
    		Boolean gridRetryTag = (Boolean) imageView.getTag(R.id.tag_grid_retry);
    		if (null != gridRetryTag && gridRetryTag) {    // 再取得への切り替わり場合
    			notifyDataSetChanged();
    		} else if (null == post || null == post.media) {
    			isConsumed = false;
    		} else {
				// Blinded posts take the tap but open nothing.
				if (post.status != null) {
					switch (post.status) {
					case BLIND:
					case BLIND_TOP:
						return true;
					}
				}
    			switch (post.postType) {
	    		case IMAGE:
					// Before opening the full-size image, the early bitmap release flag is turned
					// off on the host activity, and on its current fragment when there is one.
					if ( owner instanceof BaseFragmentActivity ) {
						((BaseFragmentActivity) owner).BITMAP_LIFECYCLE_EARLY = false;
						Fragment f = ((BaseFragmentActivity) owner).getCurrentFragment();
						if ( f instanceof BaseFragment ) {
							((BaseFragment) f).BITMAP_LIFECYCLE_EARLY = false;
						}
				    } else if ( owner instanceof BaseActivity ) {
				    	((BaseActivity) owner).BITMAP_LIFECYCLE_EARLY = false;
				    }
	    			// Both screens open the image viewer; the feed passes an extra false argument.
	    			if ( isPostEnd ) {
	    				PostEndImageActivity.startActivity(owner, post.media, imageView, post.postId, listType, pickerUserHash);
	    			} else {
	    				PostEndImageActivity.startActivity(owner, post.media, imageView, post.postId, listType, pickerUserHash, false);
	    			}
	    			break;
	    		case MOVIE:
	    			// Movies open their media URL with a view intent, which the system resolves to
	    			// an app that can play it.
	    			Intent intent = new Intent(Intent.ACTION_VIEW);
	    			intent.setData(Uri.parse(post.media.mediaUrl));
	    			if (true == post.media.isYoutubeVideo())
	    			{
	    				// Youtubeアプリが入っている場合だけpackage指定, 指定しないとYoutubeリンクの場合にブラウザが無い時にエラーになる.
	    				PackageManager packageManager = getContext().getPackageManager();
	    				try
	    				{
	    					// The intent is pinned to the YouTube app only when that package is
	    					// installed; a missing package throws NameNotFoundException, which is
	    					// logged, and the intent is left open to any app.
	    					if (packageManager.getPackageInfo(YOUTUBE_PACKAGE, 0) != null) {
	    						intent.setPackage(YOUTUBE_PACKAGE);
	    					}
	    				}
	    				catch(PackageManager.NameNotFoundException e1)
	    				{
	    					Base.LOG.info(e1);
	    				}
	    			}

	    			// 起動できない場合にはブラウザでのオープンを試みる
	    			try
	    			{
	    				// If no activity accepts the intent, the URL is tried again with a new
	    				// plain view intent, which can reach a browser.
	    				getContext().startActivity(intent);
	    			}
	    			catch (ActivityNotFoundException e1)
	    			{
	    				Base.LOG.info(e1);

	    				Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(post.media.mediaUrl));
	    				getContext().startActivity(openBrowserIntent);
	    			}
	    			break;
	    		default:
	    			isConsumed = false;
    			}
    		}

			return isConsumed;
    	}

    	/**
    	 * A double tap sends the pick event and toggles the pick. It returns false, so the event
    	 * is not marked as handled.
    	 */
    	@Override
    	public boolean onDoubleTap(MotionEvent e) {
    		NStatHelper.sendEvent(nclickAreaCode, "pick");
    		if (post != null) {
	    		if (post.pickable) {
	    			// Picking through a double tap also turns off the double-tap tooltip for
	    			// later; in the post end screen a tooltip already shown is hidden first.
	    			PickHelper.pickPost(owner, post, new PickListener());
	    			ToolTipHelper toolTipHelper = ToolTipHelper.getInstance();
	    			if (isPostEnd) {
	    				toolTipHelper.hideToolTip(ToolTipHelper.ToolTipType.DOUBLETAP_PICK);
	    			}
	    			toolTipHelper.disableToolTip(ToolTipHelper.ToolTipType.DOUBLETAP_PICK);
	    		} else {
	    			PickHelper.unpickPost(owner, post, new UnpickListener());
	    		}
    		}
			return false;
    	}
    }

    /**
     * Callbacks for one pick request. onPrepared adds a placeholder pick and raises the count at
     * once. onSuccess swaps the placeholder for the server's pick, and onFailed removes it again.
     * A new instance is made per request, so mockPick belongs to that request only.
     */
    private final class PickListener implements PickHelper.OnRequest {
		Pick mockPick;
		/**
		 * The placeholder is removed only when the body is a Pick; the listener is told of the new
		 * count in every case.
		 */
		@Override
		public void onSuccess(Post post, Object body) {
				if (body instanceof Pick) {
					post.pickList.remove(mockPick);
					Pick returnPick = (Pick)body;
					post.pickList.add(0, returnPick);
					notifyDataSetChanged();
				}
	    		onPostListListener.changePickCount(post);
	    		mockPick = null;
		}

		@Override
		public void onPrepared(Post post) {
			PopupAnimationProvider.showPickUp(owner);
			// 仮のPickを先頭に追加し、成功時にサーバーからのPickと入れ替える
			mockPick = PickHelper.getMockPick(post);
			// The placeholder goes in front of the list, where the pick row shows it as the first
			// picker.
			post.pickList.add(0, mockPick);
			post.pickable = false;
			post.repickCount++;
			post.onPostExecute();
			notifyDataSetChanged();
		}

		@Override
		public void onFailed(final Post post, final Object body, final Exception e) {
	    	// Deleted, blind and access-denied errors go to the listener, and the optimistic
	    	// changes are not undone here.
	    	if (e instanceof InvalidStatusCodeExceptionEx) {
	    		InvalidStatusCodeExceptionEx exx = (InvalidStatusCodeExceptionEx)e;
	    		ErrorCode errcode = ErrorCode.valueOf(exx.actualCode);
	    		switch(errcode) {
	    		case CODE_DELETED_POST:
	    		case CODE_BLIND_POST:
	    			onPostListListener.onPostError(post, errcode);
	    			return;
	    		case CODE_ACCESS_DENIED_POST:
	    			onPostListListener.onPostError(post, errcode);
	    			return;
	    		}
	    	}

			// Any other failure undoes onPrepared: it removes the placeholder, makes the post
			// pickable again and lowers the count.
			post.pickList.remove(mockPick);
			mockPick = null;

			post.pickable = true;
			post.repickCount--;

			post.onPostExecute();
			notifyDataSetChanged();
		}
	}

	/**
	 * Callbacks for one unpick request. onPrepared removes the user's pick and remembers where it
	 * was. onFailed puts it back at that index, and onSuccess tells the listener the pick was
	 * removed.
	 */
	private final class UnpickListener implements PickHelper.OnRequest {
   		Pick pick;
   		int position;

		@Override
		public void onSuccess(Post post, Object body) {
    		onPostListListener.changePickCount(post);
    		onPostListListener.removePick(post, position);
    		position = -1;
    		pick = null;
		}

		@Override
		public void onPrepared(Post post) {
			PopupAnimationProvider.showPickDown(owner);
			// The user's pick is found with getPickPosition, and -1 means it is not in the list,
			// so nothing is removed or restored later.
			position = PickHelper.getPickPosition(post);
			if (position != -1) {
				pick = post.pickList.remove(position);
			}
			post.pickable = true;
			post.repickCount--;

			post.onPostExecute();
			notifyDataSetChanged();
		}

		@Override
		public void onFailed(final Post post, final Object body, final Exception e) {
	    	if (e instanceof InvalidStatusCodeExceptionEx) {
	    		InvalidStatusCodeExceptionEx exx = (InvalidStatusCodeExceptionEx)e;
	    		ErrorCode errcode = ErrorCode.valueOf(exx.actualCode);
	    		switch(errcode) {
	    		case CODE_DELETED_POST:
	    		case CODE_BLIND_POST:
	    			onPostListListener.onPostError(post, errcode);
	    			return;
	    		case CODE_ACCESS_DENIED_POST:
	    			onPostListListener.onPostError(post, errcode);
	    			return;
	    		}
	    	}

			if (position != -1) {
				post.pickList.add(position, pick);
			}
			post.pickable = false;
			post.repickCount++;

			position = -1;
			pick = null;

			post.onPostExecute();
			notifyDataSetChanged();
		}
    }

	/**
	 * Returns true when no user is logged in, and then first asks the listener to start the login
	 * flow; the listener must be set, as the assert checks.
	 */
	protected boolean needLoginFirst() {
		boolean needLoginFirst = !LoginFacade.isLogined();
		if ( needLoginFirst ) {
			AssertException.assertNotNull(onPostListListener);
			onPostListListener.needLogin();
		}
		return needLoginFirst;
	}

	/**
	 * ユーザプロフィール画像のリスナ
	 */
	protected final View.OnClickListener onClickUserListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The event name comes from the view's nclick tag, which is null for header views of
			// posts that are not eventable; the event is sent before the tags are checked.
			NStatHelper.sendEvent(nclickAreaCode, (String)v.getTag(R.id.nclick_item));
			final Object userHashTag = v.getTag(R.id.tag_userhash);
			final Object userNickTag = v.getTag(R.id.tag_usernick);
			// Both the user hash and the nickname must be strings, so views whose tags were
			// cleared do not open a profile.
			if (!(userHashTag instanceof String) || !(userNickTag instanceof String)) {
				return;
			}
			final String userHash = (String)userHashTag;
			final String userNick = (String)userNickTag;
			// Skin types are optional; a missing or non-string tag becomes null.
			String coverSkinType = null;
			Object coverSkinTypeTag = v.getTag(R.id.tag_cover_skin_type);
			if (coverSkinTypeTag instanceof String) {
				coverSkinType = (String)coverSkinTypeTag;
			}
			String homeSkinType = null;
			Object homeSkinTypeTag = v.getTag(R.id.tag_home_skin_type);
			if (homeSkinTypeTag instanceof String) {
				homeSkinType = (String)homeSkinTypeTag;
			}
			onPostListListener.startMyFrameFragmentActivity(userHash, userNick, coverSkinType, homeSkinType);
		}
	};


	/**
	 * Opens the map screen for the post stored in the location view's tag; posts that are not
	 * eventable have a null tag, so only the event is sent.
	 */
	protected final View.OnClickListener onClickLocationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			NStatHelper.sendEvent(nclickAreaCode, "geotag");
			final Object postTag = v.getTag(R.id.tag_post);
			if (postTag instanceof Post) {
				final Post post = (Post)postTag;
				PostMapDetailActivity.startActivity(getContext(), post.location);
			}
		}
	};

	/**
	 * タグのリスナ
	 */
	protected final View.OnClickListener onClickTagListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tags that are not eventable have a null event name and a null tag, so the event is
			// sent and no screen opens.
			NStatHelper.sendEvent(nclickAreaCode, (String)v.getTag(R.id.nclick_item));
			Object tagTag = v.getTag(R.id.tag_tag);
			if (tagTag instanceof Tag) {
				final Tag tag = (Tag)tagTag;
				TagFrameFragmentActivity.startActivity(owner, tag);
			}
		}
	};

	/**
	 * ピックボタンのリスナ
	 */
	protected final View.OnClickListener onClickPickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Toggles the pick on the post stored in the button's tag, sending the pick or unpick
			// request with its own listener.
			NStatHelper.sendEvent(nclickAreaCode, "pickbutton");
			Object postTag = v.getTag(R.id.tag_post);
			if (postTag instanceof Post) {
				final Post post = (Post)postTag;
				if (post.pickable) {
					// In the post end screen, a media post's pick button may first show the
					// double-tap tooltip instead of picking. If the helper decides to trigger it,
					// the tap ends there; otherwise any shown tooltip is hidden and the pick goes
					// ahead.
					if (isPostEnd) {
						boolean hasMediaContent = (PostType.IMAGE == post.postType || PostType.MOVIE == post.postType);
						if (hasMediaContent) {
							ToolTipHelper toolTipHelper = ToolTipHelper.getInstance();
							if (toolTipHelper.triggerToolTip(ToolTipHelper.ToolTipType.DOUBLETAP_PICK)) {
								toolTipHelper.showToolTip(owner, ToolTipHelper.ToolTipType.DOUBLETAP_PICK);
								return;
							} else {
								toolTipHelper.hideToolTip(ToolTipHelper.ToolTipType.DOUBLETAP_PICK);
							}
						}
					}
	    			PickHelper.pickPost(owner, post, new PickListener());
				} else {
	    			PickHelper.unpickPost(owner, post, new UnpickListener());	
				}
			}
		}
	};

	/**
	 * フィードバックボタンのリスナ
	 */
	protected final View.OnClickListener onClickFeedbackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The comment screen opens for the post stored in the button's tag; the event is sent
			// only when that tag holds a post.
			Object postTag = v.getTag(R.id.tag_post);
			if (postTag instanceof Post) {
				NStatHelper.sendEvent(nclickAreaCode, "commentbutton");
				final Post post = (Post)postTag;
				onPostListListener.startFeedbackActivity(post);
			}
		}
	};

	/**
	 * 褒めユーザリストのリスナ
	 */
	protected final View.OnClickListener onClickPickListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap on the picker row, outside the profile photos, opens the full list of pickers.
			NStatHelper.sendEvent(nclickAreaCode, "pickuserlist");
			Object postTag = v.getTag(R.id.tag_post);
			if (postTag instanceof Post) {
				final Post post = (Post)postTag;
				onPostListListener.startPickActivity(post);
			}
		}
	};

	/**
	 * コメントリストのリスナ
	 */
	protected final View.OnClickListener onClickFeedbackListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap on the comment row, outside the user views, opens the comment screen, as the
			// comment button does.
			NStatHelper.sendEvent(nclickAreaCode, "commentuserlist");
			Object postTag = v.getTag(R.id.tag_post);
			if (postTag instanceof Post) {
				final Post post = (Post)postTag;
				onPostListListener.startFeedbackActivity(post);
			}
		}
	};

	/**
	 * Used on the created date; it opens the post end screen with no press highlight or click
	 * sound, unlike row taps.
	 */
	private final View.OnClickListener onClickNoEffectPostEndListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object postTag = v.getTag(R.id.tag_post);
			if (postTag instanceof Post) {
				final Post post = (Post)postTag;
				NStatHelper.sendEvent(nclickAreaCode, "linktoendpage");
				onPostListListener.startPostEndActivity(post);
			}
		}
	};

	/**
	 * Forwards a body text click to the row's touch listener. It finds the row by going two
	 * parents up from the text view, so it relies on that nesting in the body layout.
	 */
	private final View.OnClickListener onClickPostEndListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View convertView = (View) v.getParent().getParent();
			Object object = convertView.getTag();
			if (object instanceof ViewHolder) {
				ViewHolder holder = (ViewHolder)object;
				holder.convertViewTouchListenerEx.performClick(v);
			}
		}
	};

	/**
	 * Any TextView it is set on opens the copy and share dialog and consumes the long press.
	 */
	private View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			boolean consumed = false;
			if (v instanceof TextView) {
				popupContentDialog((TextView)v);
				consumed = true;
			}
			return consumed;
		}
	};

	/**
	 * Shows a tooltip under the privacy icon naming who can see the post, and closes it after
	 * AUTO_DISMISS_TOOLTIP_INTERVAL.
	 */
	private final View.OnClickListener onClickOpenInfo = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The post is in the untagged slot, set by setPostListHeaderView; it is null for posts
			// that are not eventable, and then the click does nothing.
			Object object = v.getTag();
			if (object instanceof Post) {
				Post post = (Post)object;
				int[] anchorLocation = new int[2];
				v.getLocationInWindow(anchorLocation);
				Rect anchor = new Rect(anchorLocation[0], anchorLocation[1], anchorLocation[0] + v.getWidth(), anchorLocation[1] + v.getHeight());
				CharSequence str = "";
				// Fixed groups 0 to 4 have their own text, and other ids below 100 give an empty
				// text. For a custom group, only the post's owner sees the group name; others see
				// a general custom text.
				if (post.privacyGroupId < 100) {
					switch ((int)post.privacyGroupId) {
					case 0: // Public ALL
						str = owner.getText(R.string.postcommit_public_all_user);
						break;
					case 1: // Public Followee
						str = owner.getText(R.string.postcommit_public_followee);
						break;
					case 2: // Public Follwer
						str = owner.getText(R.string.postcommit_public_follower);
						break;
					case 3: // Public Each Follow
						str = owner.getText(R.string.postcommit_public_each_follow);
						break;
					case 4: // Only me
						str = owner.getText(R.string.postcommit_public_only_me);
						break;
					default:
					}
				} else {
					boolean isMyPost = LoginFacade.isLoginedUser(post.userHash);
					if ( true == isMyPost) {
						str = post.privacyGroupName;
					} else {
						str = owner.getText(R.string.postcommit_public_custom);
					}
				}
				// 그전에 띄워져 있던 툴팁이 남아 있으면 지운다
				if (tooltip != null) {
					// Only one tooltip is shown at a time; the earlier one is closed before a new
					// one is built.
					tooltip.dismiss();
					tooltip = null;
				}
				// An empty or null text becomes an empty tooltip instead of a null string.
				String tooltipStr = TextUtils.isEmpty(str) ? "" : str.toString();
				tooltip = new TooltipDialogFragment.Builder(owner).setTooltip(tooltipStr, anchor).create();
				tooltip.show(owner);

				// 一定時間後に自動で閉じる
				handler.removeCallbacks(tooltipDismissRunnable);
				// The earlier timer is removed first, so every new tooltip gets the full display
				// time.
				handler.postDelayed(tooltipDismissRunnable, AUTO_DISMISS_TOOLTIP_INTERVAL);
			}
		}
	};

	/**
	 * Closes the current tooltip if one is open; it runs from the handler after the auto-dismiss
	 * delay.
	 */
	private Runnable tooltipDismissRunnable = new Runnable() {
		@Override
		public void run() {
			if(tooltip != null) {
				tooltip.dismiss();
				tooltip = null;
			}
		}
	};

	/**
	 * Offers to copy or share the post's full postText, not the cut text on screen. The text view
	 * is highlighted while the dialog is open and cleared when an item is chosen or the dialog is
	 * cancelled.
	 */
	private void popupContentDialog(final TextView textView ) {
		Object postTag = textView.getTag(R.id.tag_post);
		if (postTag instanceof Post) {
			final Post post = (Post)postTag;
			final CharSequence text = post.postText;
			// Posts with empty text get no dialog.
			if ( text != null && text.length() > 0 ) {
				final FragmentActivity activity = owner;
				// The item labels and the clipboard come from the application context, while the
				// dialog, the toast and the share screen use the activity.
				final Context context = activity.getApplicationContext();
				final CharSequence[] charsItems = { context.getString(R.string.text_copy), context.getString(R.string.share) };

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch ( which )
						{
							case 0:
								// Item 0 copies to the clipboard; a NullPointerException thrown by
								// the clipboard call is printed and no toast is shown.
								ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
								if ( clipboard != null ) {
									try {
										clipboard.setText(text);
										Toast.makeText(activity, context.getString(R.string.copy_complete_post), Toast.LENGTH_SHORT).show();
									} catch ( NullPointerException e ) {
										e.printStackTrace();
									}
								}
								break;
							case 1:
								Intent intent = new Intent(Intent.ACTION_SEND);
								// Item 1 sends the text as plain text through the system share
								// chooser.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
								activity.startActivity(intent);
								break;
						};
						// Any chosen item removes the pressed highlight from the text view.
						textView.setBackgroundResource(0);
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						textView.setBackgroundResource(0);
					}
				};

				// The highlight is set before the dialog shows, and the click and cancel listeners
				// remove it.
				textView.setBackgroundResource(R.drawable.name_pressed);
				AlertDialog dialog;
				dialog = new AlertDialog.Builder(activity)
					.setItems(charsItems, clickListener)
					.setOnCancelListener(cancelListener)
					.setCancelable(true).create();
				dialog.show();
			}
		}
	}

    /**
     * The spot title comes first, then the short address, and when both are empty the generic
     * show-location text.
     */
    private CharSequence getAreaName(Location location) {
    	String shareTitle;

    	// spotTitleを優先的に表示する
       	if ( StringUtils.isNotEmpty(location.spotTitle) ) {
       		shareTitle = location.spotTitle;
    	} else {
    		shareTitle = location.getPmarkShortAddress();
    		if ( StringUtils.isNotEmpty(shareTitle) ) {
    			shareTitle = location.getPmarkShortAddress();
    		} else {
            	shareTitle = showLocationText;
    		}
    	}
    	return shareTitle;
    }

	// フェードイン済みURLの記録をリセットする
	public void clearFadeInEffect(){
		// Clears the record of URLs each listener has already faded in, so the next loads of those
		// URLs fade in again.
		if (null != profileImageLoadListener) profileImageLoadListener.clearUrlSet();
		if (null != countryImageLoadListener) countryImageLoadListener.clearUrlSet();
		if (null != stampImageLoadListener) stampImageLoadListener.clearUrlSet();
		if (null != tagImageLoadListner) tagImageLoadListner.clearUrlSet();
		if (null != imageLoadListener) imageLoadListener.clearUrlSet();

	}

 ////////////////// Holder //////////////////
	protected static class ViewHolder
	{
		/**
		 * Views of one recycled row. Only the fields for the row's type are filled, and the rest
		 * stay null.
		 */
		ViewGroup profileSpliterLayout;
		ViewGroup profileLayout;

		ImageView userProfileImageView;
		ViewGroup userNickLayout;
		ImageView countryImageView;
		TextView userNickTextView;
		TextView createdTextView;

		ViewGroup openInfoLayout;
		ImageView openInfoImageView;

		TextView userCoverTextView;

		ViewGroup mediaLayout;
		ImageViewEx mediaImageView;
		ImageTouchListener imageTouchListener;

		ViewGroup usersLayout;
		TextView pointedUsersTextView;

		ViewGroup urlLayout;
		TextView urlTitleTextView;
		TextView urlSourceUrlTextView;

		ViewGroup postTextLayout;
		LinkableTextView postTextView;
		TextView locationTextView;

		ViewGroup tagLayout;
		/**
		 * The three tag slots match the three children of tag_item_group.
		 */
		ViewGroup[] tagItemLayout = new ViewGroup[3];
		TextView[] tagNameTextView = new TextView[3];
		ImageView[] tagImageView = new ImageView[3];
		ImageView[] tagSeparatorImageView = new ImageView[3];

		ViewGroup buttonLayout;
		ViewGroup pickButton;
		ImageView pickButtonIcon;
		TextView pickButtonText;
		ViewGroup feedbackButton;
		ImageView feedbackButtonIcon;
		TextView feedbackButtonText;

		ViewGroup pickLayout;
		ViewGroup pickListLayout;
		ViewGroup pickCountLayout;
		TextView pickCount;
		/**
		 * The eight picker slots match the first eight children of pick_profile_list.
		 */
		ImageView[] pickUserProfileImageView = new ImageView[8];

		/**
		 * One runnable per holder, reused on every bind; displayPickerList cancels and refills it
		 * before running or posting it.
		 */
		PickerListProfileImageRunnable profileImageRunnable = new PickerListProfileImageRunnable();
		/**
		 * Id of the post whose picker photos were last loaded into this holder. It starts at 0,
		 * and displayPickerList compares it to choose between a delayed and an immediate load.
		 */
		long downloadedProfileImagePostId;

		ViewGroup feedbackLayout;
		ViewGroup feedbackListLayout;
		ViewGroup[] feedbackUserInfoLayout = new ViewGroup[2];
		ImageView[] feedbackUserProfileImageView = new ImageView[2];
		TextView[] feedbackUserNickTextView = new TextView[2];
		ImageViewEx[] feedbackStampThumbnail = new ImageViewEx[2];
		TextView[] feedbackContentTextView = new TextView[2];
		View[] feedbackReplyMarkView = new View[2];
		TextView[] feedbackReplyUserNickTextView = new TextView[2];
		TextView[] feedbackDateTextView = new TextView[2];



		ViewGroup foldLayout;
		View foldMarginView;
		View foldTextView;
		View foldProgressView;

		ViewGroup blindLayout;
		/**
		 * Set only for feed rows built with the default touch branch; getView updates its post on
		 * each bind, and the body text click forwards to it.
		 */
		ConvertViewTouchListenerEx convertViewTouchListenerEx;
	}
}
