/*
 * Shows a flat list of posts as a grid of square thumbnails, three posts per list row, and
 * pre-fetches thumbnails just beyond the rows on screen. getCount groups posts into rows, and
 * getView chooses a folded or normal row layout from the row's first post. For normal rows it
 * reuses an ObjViewHolder and fills each cell through setDataInRow and setDataInCell, which branch
 * on the post's item type, status and post type. Cell clicks report an event and then either
 * rebind the grid or pass the post to the OnPostListener. Preloading does nothing until
 * initPreloading has received the ListView; doPreloading then schedules a delayed background
 * pre-download that cancelPreloading can discard.
 */
package jp.quatenex.pick.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.common.android.widget.imageview.ImageViewEx.OverlappedPosition;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.constant.SkinType.SkinItem;
import jp.quatenex.pick.android.helper.image.OnRetryImageFactoryListener;
import jp.quatenex.pick.android.helper.list.PostListHelper.OnPostInitializeListener;
import jp.quatenex.pick.android.helper.list.PostListHelper.OnPostListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.AsyncTaskRe;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.NetworkUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Row position p covers posts p*3 to p*3+2, and the same arithmetic appears in getFirstData,
 * getView and setDataInRow.
 */
public class PostGridAdapter extends BaseAdapter
{

	// Layout type
	public static final int ITEMS_PER_ROW = 3;

	/**
	 * Used to inflate layouts, read resources and create views, so it must outlive the adapter.
	 */
	private final Activity owner;

	/**
	 * The ordinals are the values returned by getItemViewType, and getViewTypeCount returns the
	 * number of constants, so the ListView keeps a separate recycling pool for each layout.
	 */
	public enum VIEW_TYPE {
		FOLDED_VIEW, FOLDED_LOADING_VIEW, NORMAL_VIEW;
	};

	/**
	 * Passed to every ImageFactory load and background download, so cancelPreloading can discard
	 * this grid's queued downloads as a group.
	 */
	private final int groupId;
	/**
	 * Held by reference rather than copied, so changes the caller makes to this list appear on the
	 * next notifyDataSetChanged.
	 */
	private final List<SimplePost> postList;
	/**
	 * When true, a BLIND post shows the delete thumbnail instead of the remove thumbnail.
	 */
	private final boolean isMyContainer;
	private int imageBackgroundColor;

	private OnPostListener onPostListener;
	private OnPostInitializeListener onPostInitializeListener;

	private OnRetryImageFactoryListener imageLoadListener;

	/**
	 * Pixel height and post count for pre-downloading; both stay 0 until initPreloading computes
	 * them from the screen density.
	 */
	private int PREDOWNLOAD_HEIGHT_PX = 0;
	private static final float PREDOWNLOAD_HEIGHT_DP = 1333.33f;
	private static final int PREDOWNLOAD_MAX_LIMIT = 50;
	private int PREDOWNLOAD_COUNT = 0;

	/**
	 * Number of images kept loaded in memory before and after the visible rows (currently none).
	 */
	@Deprecated
	private static final int PREMEMORYLOAD_SIZE = 0;
	private OnFactoryListener.SimpleOnImageLoadListener preMemoryloadListener;
	private ImageView[] forwardPreMemoryloadedImageViews = null;
	private ImageView[] backwardPreMemoryloadedImageViews = null;
	private ViewGroup dummyViewGroup = null;

	/**
	 * Width and height are always equal, so each cell is square.
	 */
	private int layoutImageWidth = 0;
	private int layoutImageHeight = 0;

	private int imageMargin = 0;

	/**
	 * Sent with the click event in onClickListener; it stays null until setAreaCode is called.
	 */
	private String areaCode = null;

	// Pre-Loading
	private ListView listView;

	/**
	 * Created in initPreloading; doPreloading posts them on the ListView, so they are null before
	 * that call.
	 */
	private Runnable preDownloadDelayRunnable;
	private Runnable preMemoryloadRunnable;
	/**
	 * Delay in milliseconds before a scheduled pre-download starts.
	 */
	private static final int PREDOWNLOAD_INTERVAL = 500;

	public PostGridAdapter(final Activity activity, final int groupId, final List<SimplePost> postList, final ListType listType, final String searchWord)
	{
		owner = activity;
		this.groupId = groupId;
		this.postList = postList;
		isMyContainer = listType.isMyContainer();

		// The margin must be read first, because the cell size subtracts it.
		imageMargin = getGridImageMargin(owner);
		imageBackgroundColor = owner.getResources().getColor(R.color.post_list_image_bg);

		layoutImageWidth = layoutImageHeight = getGridImageSize(imageMargin);

		imageLoadListener = new OnRetryImageFactoryListener(0, R.drawable.refresh_icon, 0);

		// This listener is used only for loads into the off-screen views below, which
		// setManagedAdapterView(false) marks as not belonging to a list row.
		preMemoryloadListener = new OnFactoryListener.SimpleOnImageLoadListener(0, 0);
		preMemoryloadListener.setManagedAdapterView(false);
		forwardPreMemoryloadedImageViews = new ImageView[PREMEMORYLOAD_SIZE];
		backwardPreMemoryloadedImageViews = new ImageView[PREMEMORYLOAD_SIZE];

		// Gives the off-screen pre-memoryload image views a parent, since they are never attached
		// to the list.
		dummyViewGroup = new FrameLayout(owner);
		for (int i = 0; i < PREMEMORYLOAD_SIZE; i++) {
			forwardPreMemoryloadedImageViews[i] = new ImageView(owner);
			dummyViewGroup.addView(forwardPreMemoryloadedImageViews[i]);
		}
		for (int i = 0; i < PREMEMORYLOAD_SIZE; i++) {
			backwardPreMemoryloadedImageViews[i] = new ImageView(owner);
			dummyViewGroup.addView(backwardPreMemoryloadedImageViews[i]);
		}
	}

	public static int getGridImageMargin(final Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.post_main_list_grid_margin);
	}

	/**
	 * Fits three cells and four margins into the screen width: one margin left of each cell plus
	 * one at the right edge. Example: width 1080 and margin 6 give (1080 - 24) / 3 = 352, with
	 * integer division dropping any remainder.
	 */
	public static int getGridImageSize(final int imageMargin)
	{
		int width = DeviceUtils.getWidth();
		return (width - imageMargin * 4) / 3;
	}

	public void setOnPostListener(final OnPostListener onPostListener)
	{
		this.onPostListener = onPostListener;
	}

	public void setOnPostInitialize(final OnPostInitializeListener onPostInitializeListener)
	{
		this.onPostInitializeListener = onPostInitializeListener;
	}

	/**
	 * The skin colour is cast to int and then every row is rebound, so the new background reaches
	 * the cells already on screen.
	 */
	public void setImageBackgroundColor(final SkinItem item, final String name)
	{
		this.imageBackgroundColor = (int) SkinType.getAlphaColor(item, true, name);
		notifyDataSetChanged();
	}

	/**
	 * Classifies a whole row by its first post only. A row past the end of the list gets a null
	 * first post and falls back to NORMAL_VIEW.
	 */
	@Override
	public int getItemViewType(final int position)
	{
		int type = VIEW_TYPE.NORMAL_VIEW.ordinal();

		SimplePost data = getFirstData(position);
		if (data != null) {
			switch (data.itemType) {
			case EMPTY_HEAD:
			case EMPTY:
			case DELETED:
			case GENERAL:
				type = VIEW_TYPE.NORMAL_VIEW.ordinal();
				break;

			case FOLDED:
			case FOLDED_PADDING:
				type = VIEW_TYPE.FOLDED_VIEW.ordinal();
				break;

			case FOLDED_LOADING:
				type = VIEW_TYPE.FOLDED_LOADING_VIEW.ordinal();
				break;
			}
		}

		return type;
	}

	/**
	 * Returns the first post of a row. Example: row 2 reads index 6, and a row starting at or
	 * beyond postList.size() returns null.
	 */
	public SimplePost getFirstData(final int position)
	{
		int itemSize = postList.size();
		int currentPositionOfItem = position * 3;

		return (currentPositionOfItem < itemSize) ? postList.get(currentPositionOfItem) : null;
	}

	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE.values().length;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		View v = convertView;
		// A row with no posts is returned as the recycled view, without binding anything.
		if (position * 3 >= postList.size()) {
			return v;
		}

		final int viewType = getItemViewType(position);

		if (VIEW_TYPE.NORMAL_VIEW.ordinal() == viewType) {
			if (v == null) {
				// The listener from RefreshableListHelper.ignoreTouchEvent is attached only when
				// the view is inflated, so recycled rows keep it.
				v = LayoutInflater.from(owner).inflate(R.layout.grid_image_item, parent, false);
				RefreshableListHelper.ignoreTouchEvent(v);
			}

			ObjViewHolder holder;
			// The holder is built once per inflated view and stored as its tag, so the layout
			// sizes below are applied only once per view.
			if (v.getTag() == null) {
				holder = setupLayoutHolder(v);
			} else {
				holder = (ObjViewHolder) v.getTag();
			}

			// setDataInRow in this class always returns null, so the row keeps v; a subclass may
			// return a replacement view.
			View row = setDataInRow(position, holder, parent);
			if (row != null) {
				v = row;
			}

		} else {
			if (v == null) {
				// Folded rows carry no holder. They are inflated once per recycled view and are
				// not rebound for a new position.
				ItemType itemType = (VIEW_TYPE.FOLDED_VIEW.ordinal() == viewType) ? ItemType.FOLDED : ItemType.FOLDED_LOADING;
				v = RefreshableListHelper.getFoldedView(owner.getLayoutInflater(), parent, itemType);
			}
		}

		return v;
	}

	/**
	 * Looks up the three text cells, image containers and image views of a row and sizes each one
	 * to the square cell. Text cells and containers get left and top margins; the image views sit
	 * inside the containers and get none. The holder is set as the tag first, so getView finds it
	 * on later reuse.
	 */
	private ObjViewHolder setupLayoutHolder(final View v)
	{
		final ObjViewHolder holder = new ObjViewHolder();
		v.setTag(holder);

		int idx = 0;
		holder.textView[idx] = (TextView) v.findViewById(R.id.grid_text_item_1);
		RelativeLayout.LayoutParams layout1 = (RelativeLayout.LayoutParams) holder.textView[idx].getLayoutParams();
		layout1.width = layoutImageWidth;
		layout1.height = layoutImageHeight;
		layout1.leftMargin = imageMargin;
		layout1.topMargin = imageMargin;
		holder.textView[idx].setLayoutParams(layout1);

		++idx;
		holder.textView[idx] = (TextView) v.findViewById(R.id.grid_text_item_2);
		RelativeLayout.LayoutParams layout2 = (RelativeLayout.LayoutParams) holder.textView[idx].getLayoutParams();
		layout2.width = layoutImageWidth;
		layout2.height = layoutImageHeight;
		layout2.leftMargin = imageMargin;
		layout2.topMargin = imageMargin;
		holder.textView[idx].setLayoutParams(layout2);

		++idx;
		holder.textView[idx] = (TextView) v.findViewById(R.id.grid_text_item_3);
		RelativeLayout.LayoutParams layout3 = (RelativeLayout.LayoutParams) holder.textView[idx].getLayoutParams();
		layout3.width = layoutImageWidth;
		layout3.height = layoutImageHeight;
		layout3.leftMargin = imageMargin;
		layout3.topMargin = imageMargin;
		holder.textView[idx].setLayoutParams(layout3);

		idx = 0;
		holder.imageContainer[idx] = (ViewGroup) v.findViewById(R.id.grid_image_container_1);
		RelativeLayout.LayoutParams layout4 = (RelativeLayout.LayoutParams) holder.imageContainer[idx].getLayoutParams();
		layout4.width = layoutImageWidth;
		layout4.height = layoutImageHeight;
		layout4.leftMargin = imageMargin;
		layout4.topMargin = imageMargin;
		holder.imageContainer[idx].setLayoutParams(layout4);

		++idx;
		holder.imageContainer[idx] = (ViewGroup) v.findViewById(R.id.grid_image_container_2);
		RelativeLayout.LayoutParams layout5 = (RelativeLayout.LayoutParams) holder.imageContainer[idx].getLayoutParams();
		layout5.width = layoutImageWidth;
		layout5.height = layoutImageHeight;
		layout5.leftMargin = imageMargin;
		layout5.topMargin = imageMargin;
		holder.imageContainer[idx].setLayoutParams(layout5);

		++idx;
		holder.imageContainer[idx] = (ViewGroup) v.findViewById(R.id.grid_image_container_3);
		RelativeLayout.LayoutParams layout6 = (RelativeLayout.LayoutParams) holder.imageContainer[idx].getLayoutParams();
		layout6.width = layoutImageWidth;
		layout6.height = layoutImageHeight;
		layout6.leftMargin = imageMargin;
		layout6.topMargin = imageMargin;
		holder.imageContainer[idx].setLayoutParams(layout6);

		idx = 0;
		holder.imageView[idx] = (ImageViewEx) v.findViewById(R.id.grid_image_item_1);
		FrameLayout.LayoutParams layout7 = (FrameLayout.LayoutParams) holder.imageView[idx].getLayoutParams();
		layout7.width = layoutImageWidth;
		layout7.height = layoutImageHeight;
		holder.imageView[idx].setLayoutParams(layout7);

		++idx;
		holder.imageView[idx] = (ImageViewEx) v.findViewById(R.id.grid_image_item_2);
		FrameLayout.LayoutParams layout8 = (FrameLayout.LayoutParams) holder.imageView[idx].getLayoutParams();
		layout8.width = layoutImageWidth;
		layout8.height = layoutImageHeight;
		holder.imageView[idx].setLayoutParams(layout8);

		++idx;
		holder.imageView[idx] = (ImageViewEx) v.findViewById(R.id.grid_image_item_3);
		FrameLayout.LayoutParams layout9 = (FrameLayout.LayoutParams) holder.imageView[idx].getLayoutParams();
		layout9.width = layoutImageWidth;
		layout9.height = layoutImageHeight;
		holder.imageView[idx].setLayoutParams(layout9);

		return holder;
	}

	/**
	 * Binds the three cells of a row. Cells whose index is past the end of the list are hidden.
	 * The others receive position and post tags, which the click listener and pre-loading read
	 * back, and are then drawn by item type.
	 */
	protected View setDataInRow(final int position, final ObjViewHolder holder, final ViewGroup parent)
	{
		int itemSize = postList.size();
		for (int i = 0; i < ITEMS_PER_ROW; i++) {
			TextView textView = holder.textView[i];
			ViewGroup imageContainer = holder.imageContainer[i];
			ImageViewEx imageView = holder.imageView[i];

			int currentPositionOfItem = position * 3 + i;

			if (currentPositionOfItem < itemSize) {
				SimplePost data = postList.get(currentPositionOfItem);

				if (textView != null) {
					// The tags are written before the switch so they are present for every item
					// type, including the folded types, which draw nothing.
					textView.setTag(R.id.tag_position, currentPositionOfItem);
					textView.setTag(R.id.tag_post, data);
				}

				if (imageView != null) {
					imageView.setTag(R.id.tag_position, currentPositionOfItem);
					imageView.setTag(R.id.tag_post, data);

					// A reset is required because recycled image views keep the overlay, click
					// listener and scale type from the post they showed before.
					initializeImageViewEx(imageView);
				}

				switch (data.itemType) {
				case FOLDED:
				case FOLDED_LOADING:
					break;

				case EMPTY_HEAD:
					imageContainer.setBackgroundColor(imageBackgroundColor);

					// EMPTY_HEAD and EMPTY draw the same loading placeholder.
					imageView.setScaleType(ScaleType.FIT_CENTER);
					ImageFactory.loadResourceSmall(R.drawable.list_thumbnail_loading, imageView);

					textView.setVisibility(View.INVISIBLE);
					imageContainer.setVisibility(View.VISIBLE);

					break;

				case EMPTY:
					imageContainer.setBackgroundColor(imageBackgroundColor);

					imageView.setScaleType(ScaleType.FIT_CENTER);
					ImageFactory.loadResourceSmall(R.drawable.list_thumbnail_loading, imageView);

					textView.setVisibility(View.INVISIBLE);
					imageContainer.setVisibility(View.VISIBLE);

					break;

				case DELETED:
					imageContainer.setBackgroundColor(imageBackgroundColor);

					ImageFactory.loadResourceSmall(R.drawable.list_thumbnail_remove, imageView);

					textView.setVisibility(View.INVISIBLE);
					imageContainer.setVisibility(View.VISIBLE);

					break;

				case GENERAL:
				default:
					imageContainer.setBackgroundColor(imageBackgroundColor);

					// Only GENERAL posts, and any item type not listed above, go on to the status
					// and post-type rendering.
					setDataInCell(i, holder, data);

					break;
				}
			} else {
				// Hiding rather than removing keeps the row's layout at three cells. Example: with
				// 7 posts, row 2 shows index 6 and hides cells 7 and 8.
				textView.setVisibility(View.INVISIBLE);
				imageContainer.setVisibility(View.INVISIBLE);
			}
		}

		return null;
	}

	/**
	 * Clears per-post state from a recycled image view: no overlay, no skin colour, not
	 * selectable, no click listener and CENTER_INSIDE scaling. Fade-in follows
	 * onPostInitializeListener only when that listener is set.
	 */
	protected void initializeImageViewEx(final ImageViewEx imageView)
	{
		imageView.setOverlapped(0, null);
		imageView.setSkinColorDrawable(ImageViewEx.COLOR_IGNORE);
		imageView.setSelectable(false);
		imageView.setOnClickListener(null);
		imageView.setScaleType(ScaleType.CENTER_INSIDE);

		if (onPostInitializeListener != null) {
			imageView.setFadeIn(onPostInitializeListener.isFaedIn());
		}
	}

	/**
	 * Draws one GENERAL post, first by status and then, for released posts, by post type. Image
	 * and movie posts load a thumbnail URL sized to the cell and show the image container. Text
	 * and URL posts release the cell's image and show the text cell instead.
	 */
	protected void setDataInCell(final int positionCell, final ObjViewHolder holder, final SimplePost data)
	{
		TextView textView = holder.textView[positionCell];
		ViewGroup imageContainer = holder.imageContainer[positionCell];
		ImageViewEx imageView = holder.imageView[positionCell];

		// A missing status is written back to the post as RELEASE, so later rebinds and other
		// readers of the same object see RELEASE as well.
		if (data.status == null) {
			data.status = StatusType.RELEASE;
		}

		switch (data.status) {
		case DELETE: {
			ImageFactory.loadResourceSmall(R.drawable.list_thumbnail_remove, imageView);
			imageContainer.setBackgroundColor(imageBackgroundColor);

			textView.setVisibility(View.INVISIBLE);
			imageContainer.setVisibility(View.VISIBLE);
			break;
		}

		// Blind posts stay clickable, so they still open through onClickListener.
		case BLIND: {
			if (isMyContainer) {
				ImageFactory.loadResourceSmall(R.drawable.list_thumbnail_delete, imageView);
			} else {
				ImageFactory.loadResourceSmall(R.drawable.list_thumbnail_remove, imageView);
			}
			imageContainer.setBackgroundColor(imageBackgroundColor);

			textView.setVisibility(View.INVISIBLE);
			imageContainer.setVisibility(View.VISIBLE);

			imageView.setSelectable(true);
			imageView.setOnClickListener(onClickListener);
			break;
		}

		case RELEASE:
		default: {
			// A missing post type is likewise stored as IMAGE on the post itself.
			if (data.postType == null) {
				data.postType = PostType.IMAGE;
			}

			switch (data.postType) {
			case IMAGE: {
				if (data.userCover) {
					imageView.setOverlapped(R.drawable.cover_icon02, OverlappedPosition.LEFT_BOTTOM);
				}

				imageView.setSelectable(true);
				imageView.setOnClickListener(onClickListener);

				String key = data.getInitMediaUrlFit(layoutImageWidth, layoutImageHeight);
				ImageFactory.loadImageSmall(groupId, key, imageView, imageLoadListener);
				imageContainer.setBackgroundColor(imageBackgroundColor);

				textView.setVisibility(View.INVISIBLE);
				imageContainer.setVisibility(View.VISIBLE);

				break;
			}

			case MOVIE: {
				imageView.setOverlapped(R.drawable.list_btn_play_02, OverlappedPosition.CENTER);
				// Movies get a centered play overlay over a dimmed skin (alpha 100 of 255) and
				// FIT_CENTER scaling in place of the reset's CENTER_INSIDE.
				imageView.setSkinColorDrawable(Color.argb(100, 0, 0, 0));

				imageView.setSelectable(true);
				imageView.setOnClickListener(onClickListener);

				imageView.setScaleType(ScaleType.FIT_CENTER);

				String key = data.getInitMediaThumbnailUrlFit(layoutImageWidth, layoutImageHeight);
				ImageFactory.loadImageSmall(groupId, key, imageView, imageLoadListener);
				imageContainer.setBackgroundColor(imageBackgroundColor);

				textView.setVisibility(View.INVISIBLE);
				imageContainer.setVisibility(View.VISIBLE);

				break;
			}

			case TEXT: {
				// Releasing the small image keeps a hidden image view from holding the previous
				// post's thumbnail.
				ImageFactory.releaseSmall(imageView);
				textView.setText(data.postText);
				textView.setBackgroundColor(data.getPostColor());
				textView.setOnClickListener(onClickListener);

				textView.setVisibility(View.VISIBLE);
				imageContainer.setVisibility(View.INVISIBLE);

				break;
			}

			case URL:
				ImageFactory.releaseSmall(imageView);

				// If no span is built, the text cell keeps the text it already had.
				SpannableString span = StringUtils.makeUrlPostTypeString(data.urlTitle, data.urlSourceUrl);
				if (span != null) {
					textView.setText(span);
				}

				textView.setBackgroundColor(data.getPostColor());
				textView.setOnClickListener(onClickListener);

				textView.setVisibility(View.VISIBLE);
				imageContainer.setVisibility(View.INVISIBLE);

				break;

			// Unknown post types release the image but change no visibility, so the cell keeps
			// whatever was shown before.
			default: {
				ImageFactory.releaseSmall(imageView);
				break;
			}
			}

			break;
		}
		}
	}

	@Override
	public Object getItem(final int position)
	{
		return postList.get(position);
	}

	/**
	 * Rounds up so a partial last row is counted. Example: 7 posts give 7 / 3 = 2, with remainder
	 * 1, so 3 rows.
	 */
	@Override
	public int getCount()
	{
		int cnt = postList.size() / ITEMS_PER_ROW;
		if (postList.size() % ITEMS_PER_ROW > 0) {
			cnt += 1;
		}

		return cnt;
	}

	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	public void setAreaCode(final String areaCode)
	{
		this.areaCode = areaCode;
	}

	/**
	 * Rebinding every row makes each visible cell request its image again. The memory preload is
	 * posted only after initPreloading has supplied the list view.
	 */
	public void restoreBitmap()
	{
		if (getCount() != 0) {
			notifyDataSetChanged();

			if (listView != null) {
				listView.post(preMemoryloadRunnable);
			}
		}
	}

	/**
	 * If listview avaliable, Initialize Predownload Process.
	 * Predownload-Limit also Calculated here
	 */
	public void initPreloading(final ListView listView)
	{
		// Converts the fixed dp height to pixels, then counts how many rows of that height fit and
		// multiplies by three posts per row, capped at 50. Example: density 3 gives 3999 px, 3999
		// / 352 = 11 rows, so 33 posts. The division comes first, so partial rows are dropped.
		PREDOWNLOAD_HEIGHT_PX = (int) (PREDOWNLOAD_HEIGHT_DP * DeviceUtils.getDensity());
		PREDOWNLOAD_COUNT = PREDOWNLOAD_HEIGHT_PX / layoutImageWidth * 3;
		PREDOWNLOAD_COUNT = Math.min(PREDOWNLOAD_COUNT, PREDOWNLOAD_MAX_LIMIT);

		this.listView = listView;

		// Runs on the UI thread when posted, then moves doPreDownload onto a background task, so
		// the list scan and URL building run off the main thread.
		this.preDownloadDelayRunnable = new Runnable() {
			@Override
			public void run()
			{
				AsyncTaskRe<Void, Void, Void> preDownloadTask = new AsyncTaskRe<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params)
					{
						try {
							doPreDownload();
						} catch (Exception e) {
							e.printStackTrace();
						}

						return null;
					}
				};

				preDownloadTask.execute();
			}
		};

		this.preMemoryloadRunnable = new Runnable() {
			@Override
			public void run()
			{
				try {
					doPreMemoryload();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Limited doPreDownload Count, halved when not on Wi-Fi
	 *
	 * @return Pre-downloading-Count
	 */
	public int getPredownloadCount()
	{
		// Example: 33 off Wi-Fi gives 16. A count below 2 is left as is, so a count of 1 never
		// becomes 0.
		return (!NetworkUtils.isWifiNetwork() && 2 <= PREDOWNLOAD_COUNT) ? PREDOWNLOAD_COUNT / 2 : PREDOWNLOAD_COUNT;
	}

	/**
	 * Does nothing until initPreloading has set the listview.
	 */
	public void doPreloading()
	{
		// The memory preload is posted at once, while the pre-download is debounced. Queued
		// downloads are discarded and any pending delayed run is removed before a new one is
		// scheduled, so calls less than 500 ms apart produce only the last run.
		if (listView != null) {
			listView.post(preMemoryloadRunnable);

			cancelPreloading();
			listView.removeCallbacks(preDownloadDelayRunnable);

			listView.postDelayed(preDownloadDelayRunnable, PREDOWNLOAD_INTERVAL);
		}
	}

	public void cancelPreloading()
	{
		ImageFactory.discardBackgroundDownload(groupId);
	}

	/**
	 * Reads the position tag of the last visible row's third cell and of the first visible row's
	 * first cell, then pre-downloads forward from just after the first and backward from just
	 * before the second.
	 */
	private void doPreDownload()
	{
		if (listView == null) {
			return;
		}

		// From Last
		View lastView = listView.getChildAt(listView.getChildCount() - 1);
		if (lastView != null) {
			ObjViewHolder lastHolder = (ObjViewHolder) lastView.getTag();
			// The view's tag is cast to ObjViewHolder, and the length and null checks guard the
			// array reads.
			if (lastHolder != null && lastHolder.imageView != null
					&& 2 < lastHolder.imageView.length && lastHolder.imageView[2] != null) {
				if (lastHolder.imageView[2].getTag(R.id.tag_position) != null) {
					int position = (int) lastHolder.imageView[2].getTag(R.id.tag_position);
					runPreDownloadTopDown(position + 1);
				}
			}
		}

		// From First
		View topView = listView.getChildAt(0);
		if (topView != null) {
			ObjViewHolder topHolder = (ObjViewHolder) topView.getTag();
			if (topHolder != null && topHolder.imageView != null
					&& topHolder.imageView[0] != null) {
				if (topHolder.imageView[0].getTag(R.id.tag_position) != null) {
					int position = (int) topHolder.imageView[0].getTag(R.id.tag_position);
					runPreDownloadBottomUp(position - 1);
				}
			}
		}
	}

	/**
	 * Queues background downloads for up to getPredownloadCount posts starting at topPos, skipping
	 * non-GENERAL posts and posts without a type. Example: topPos 20, count 33 and 40 posts give a
	 * limit of min(53, 40) = 40, so indices 20 to 39.
	 */
	private void runPreDownloadTopDown(final int topPos)
	{
		int preDownloadCount = getPredownloadCount();
		int preDownloadLimit = topPos + preDownloadCount;
		preDownloadLimit = Math.min(preDownloadLimit, postList.size());

		for (int i = topPos; i < preDownloadLimit; i++) {
			if (i < 0 || postList.size() <= i) {
				return;
			}

			SimplePost simplePost = postList.get(i);
			if (simplePost.itemType != ItemType.GENERAL || simplePost.postType == null) {
				continue;
			}

			String imageUrl = null;
			// Only IMAGE and MOVIE posts produce a URL, and they use the same sized URLs that
			// setDataInCell requests, so the downloads can serve the later loads.
			switch (simplePost.postType) {
			case IMAGE: {
				imageUrl = simplePost.getInitMediaUrlFit(layoutImageWidth, layoutImageHeight);
				break;
			}
			case MOVIE: {
				imageUrl = simplePost.getInitMediaThumbnailUrlFit(layoutImageWidth, layoutImageHeight);
				break;
			}
			}

			if (imageUrl != null) {
				ImageFactory.backgourndDownloadSmall(groupId, imageUrl, null);
			}
		}
	}

	/**
	 * Walks downward from bottomPos. The limit is clamped at -1 so the loop stops at index 0.
	 * Example: bottomPos 5 with count 33 gives a limit of max(-28, -1) = -1, so indices 5 down to
	 * 0; bottomPos -1 runs no iterations.
	 */
	private void runPreDownloadBottomUp(final int bottomPos)
	{
		int preDownloadCount = getPredownloadCount();
		int preDownloadLimit = bottomPos - preDownloadCount;
		preDownloadLimit = Math.max(preDownloadLimit, -1);

		for (int i = bottomPos; preDownloadLimit < i; i--) {
			if (i < 0 || postList.size() <= i) {
				return;
			}

			SimplePost simplePost = postList.get(i);
			if (simplePost.itemType != ItemType.GENERAL || simplePost.postType == null) {
				continue;
			}

			String imageUrl = null;
			switch (simplePost.postType) {
			case IMAGE: {
				imageUrl = simplePost.getInitMediaUrlFit(layoutImageWidth, layoutImageHeight);
				break;
			}
			case MOVIE: {
				imageUrl = simplePost.getInitMediaThumbnailUrlFit(layoutImageWidth, layoutImageHeight);
				break;
			}
			}

			if (imageUrl != null) {
				ImageFactory.backgourndDownloadSmall(groupId, imageUrl, null);
			}
		}
	}

	/**
	 * Both directions read the visible children, so this returns early when initPreloading has not
	 * set the list view.
	 */
	private void doPreMemoryload()
	{
		if (listView == null) {
			return;
		}
		runBackwardPreMemoryload();
		runForwardPreMemoryload();
	}

	/**
	 * Works back from the first visible post, loading up to PREMEMORYLOAD_SIZE earlier posts into
	 * the forward off-screen views. It stops at index 0 or at the end of the list.
	 */
	private void runForwardPreMemoryload()
	{
		View topView = listView.getChildAt(0);
		if (topView != null) {
			ObjViewHolder topHolder = (ObjViewHolder) topView.getTag();
			if (topHolder != null && topHolder.imageView != null) {
				Object firstPositionTag = topHolder.imageView[0].getTag(R.id.tag_position);
				if (firstPositionTag != null) {
					int position = (int) firstPositionTag;

					for (int i = 0; i < PREMEMORYLOAD_SIZE; i++) {
						int loadPos = position - i - 1;
						if (loadPos < 0 || postList.size() <= loadPos) {
							return;
						}
						SimplePost simplePost = postList.get(loadPos);
						if (simplePost.itemType != ItemType.GENERAL || simplePost.postType == null) {
							continue;
						}

						String imageUrl = null;
						switch (simplePost.postType) {
						case IMAGE: {
							imageUrl = simplePost.getInitMediaUrlFit(layoutImageWidth, layoutImageHeight);
							break;
						}
						case MOVIE: {
							imageUrl = simplePost.getInitMediaThumbnailUrlFit(layoutImageWidth, layoutImageHeight);
							break;
						}
						}

						if (imageUrl != null) {
							ImageFactory.loadImageSmall(groupId, imageUrl, forwardPreMemoryloadedImageViews[i], preMemoryloadListener);
						}
					}
				}
			}
		}
	}

	/**
	 * Works forward from the last visible row's third cell, loading up to PREMEMORYLOAD_SIZE later
	 * posts into the backward off-screen views. It stops when the list ends.
	 */
	private void runBackwardPreMemoryload()
	{
		View lastView = listView.getChildAt(listView.getChildCount() - 1);
		if (lastView != null) {
			ObjViewHolder lastHolder = (ObjViewHolder) lastView.getTag();
			if (lastHolder != null && lastHolder.imageView != null
					&& 2 < lastHolder.imageView.length && lastHolder.imageView[2] != null) {
				Object lastPositionTag = lastHolder.imageView[2].getTag(R.id.tag_position);
				if (lastPositionTag != null) {
					int position = (int) lastPositionTag;

					for (int i = 0; i < PREMEMORYLOAD_SIZE; i++) {
						int loadPos = position + i + 1;
						if (loadPos < 0 || postList.size() <= loadPos) {
							return;
						}
						SimplePost simplePost = postList.get(loadPos);
						if (simplePost.itemType != ItemType.GENERAL || simplePost.postType == null) {
							continue;
						}

						String imageUrl = null;
						switch (simplePost.postType) {
						case IMAGE: {
							imageUrl = simplePost.getInitMediaUrlFit(layoutImageWidth, layoutImageHeight);
							break;
						}
						case MOVIE: {
							imageUrl = simplePost.getInitMediaThumbnailUrlFit(layoutImageWidth, layoutImageHeight);
							break;
						}
						}

						if (imageUrl != null) {
							ImageFactory.loadImageSmall(groupId, imageUrl, backwardPreMemoryloadedImageViews[i], preMemoryloadListener);
						}
					}
				}
			}
		}
	}

	public int getLayoutImageWidth()
	{
		return layoutImageWidth;
	}

	public int getLayoutImageHeight()
	{
		return layoutImageHeight;
	}

	/**
	 * Clears the URL set held by imageLoadListener.
	 */
	public void clearFadeInEffect()
	{
		if (imageLoadListener != null) {
			imageLoadListener.clearUrlSet();
		}
	}

	/**
	 * Holds one row's three cells; index i matches cell i, the post at row * 3 + i.
	 */
	private static final class ObjViewHolder
	{
		TextView[] textView = new TextView[ITEMS_PER_ROW];
		ViewGroup[] imageContainer = new ViewGroup[ITEMS_PER_ROW];
		ImageViewEx[] imageView = new ImageViewEx[ITEMS_PER_ROW];
	}

	/**
	 * Shared by every clickable cell. It always reports the thumbnail event, then checks the retry
	 * tag: when set it rebinds the whole grid, otherwise it opens the post stored under tag_post
	 * by setDataInRow.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v)
		{
			NStatHelper.sendEvent(areaCode, "imageviewthumbnail");

			Boolean isRetry = (Boolean) v.getTag(R.id.tag_grid_retry);
			if (isRetry != null && isRetry) {
				notifyDataSetChanged();
			} else {
				SimplePost data = (SimplePost) v.getTag(R.id.tag_post);
				onPostListener.startPostEndActivity(data);
			}
		}
	};
}
