/*
 * Shared constants, row-type enums, callback interfaces and static helpers for post lists. Each
 * post occupies a fixed run of list rows, one per row type. Helpers convert between post indexes
 * and ListView positions by multiplying or dividing by that count, and restoreListViewPosition
 * finds a post again after the list changes. Other helpers size grid images and video, widen touch
 * areas and track a move-to-top flag in a view tag. They also load a user's background image into
 * a list, using a URL tag to skip repeated loads.
 */
package jp.quatenex.pick.android.helper.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.widget.listview.CommonListView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.Searchable;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.StringUtils;

public final class PostListHelper {

	public static interface Constant {
		/*
		 * GridView 가로개수
		 */
		int GRID_VIEW_COLUMN = 3;

		/*
		 * 피드백리스트 개수
		 */
		int FEEDBACK_LIST_SIZE = 2;

		/*
		 * PICK 한 사람들의 리스트 개수
		 */
		int PICK_LIST_SIZE = 8;
		/*
		 * 테그 리스트 개수
		 */
		int TAG_LIST_SIZE = 3;
		/*
		 * 동영상 세로/가로 비율
		 */
		float MOVIE_RATIO = 0.75f;
		/**
		 * POST UI 타입
		 */
		int ROW_TYPE_HEADER = 0;
		/**
		 * Each row type is the previous one plus one, giving 0 to 9 for post rows and 10 and 11
		 * for the rows after a post, the same numbers RowType and EndRowType carry.
		 */
		int ROW_TYPE_MEDIA = ROW_TYPE_HEADER + 1;
		int ROW_TYPE_USER_COVER = ROW_TYPE_MEDIA + 1;
		int ROW_TYPE_BODY = ROW_TYPE_USER_COVER + 1;
		int ROW_TYPE_BODY_TAG = ROW_TYPE_BODY + 1;
		int ROW_TYPE_BODY_BUTTON = ROW_TYPE_BODY_TAG + 1;
		int ROW_TYPE_PICKER = ROW_TYPE_BODY_BUTTON + 1;
		int ROW_TYPE_FEEDBACK = ROW_TYPE_PICKER + 1;
		int ROW_TYPE_FOLD = ROW_TYPE_FEEDBACK + 1;
		int ROW_TYPE_BLIND = ROW_TYPE_FOLD + 1;
		/**
		 * POST 이후의 UI 타입
		 */
		int ROW_TYPE_RECENT_INFO = ROW_TYPE_BLIND + 1;
		int ROW_TYPE_GRID_IMAGE = ROW_TYPE_RECENT_INFO + 1;
	}

	public static enum RowType {
		
		POST_HEADER(0), 
		POST_MEDIA(1), 
		POST_USER_COVER(2), 
		POST_BODY(3), 
		POST_BODY_TAG(4),
		POST_BODY_BUTTON(5),
		POST_PICKER(6),
		POST_FEEDBACK(7),
		POST_FOLD(8),
		POST_BLIND(9);

		int type;

		private RowType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		/**
		 * Returns 10, the number of post row types.
		 */
		public static int getCount() {
			return values().length;
		}
	}

	public static enum EndRowType {
		
		/**
		 * EndRowType numbers continue after RowType's, so the two ranges never overlap.
		 */
		RECENT_INFO(10),
		GRID_IMAGE(11);

		int type;

		private EndRowType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		public static int getCount() {
			return values().length;
		}
	}

	public static interface AdapterWrapper {

		/** 스킨을 셋팅한다 */
		public void setImageBackgroundColor(SkinType.SkinItem skinType, String color);

		/** 리스트 adapter 초기화 */
		public void initListAdapter();

		/** 리스트 adapter */
		public BaseAdapter getListAdapter();

		public void notifyDataSetChanged();

		public void remove(Post post);

		public boolean isEmpty();

		public void startPreLoading();

		public void stopPreLoading();

		public void onHeaderRefresh();

		public Post getItem(int position);

		public int getViewTypeCount();

		public int getItemViewType(int position);

		public void stopBitmapDownload();

	}

	public static interface OnPostListener {
		/** 포스트 상세으로 이동 */
		public void startPostEndActivity(Searchable searchable);

	}

	public static interface OnPostInitializeListener {

		boolean isFaedIn();
	}

	public static interface OnPostListListener extends OnPostListener {
		/**
		 * 포스트에 대한 피드백 하러 가기
		 * 
		 * @param post
		 */
		public void startFeedbackActivity(Post post);

		/**
		 * 포스트에 대해 픽하러 가기
		 * 
		 * @param post
		 */
		public void startPickActivity(Post post);

		/**
		 * 포스트의 픽 개수 변경
		 * 
		 */
		public void changePickCount(Post post);

		/**
		 * 포스트 에러 처리
		 * 
		 */
		public void onPostError(Post post, ErrorCode errorCode);

		/**
		 * 포스트 마이 프레임 Activity으로 이동
		 */
		public void startMyFrameFragmentActivity(final String userHash, final String userNick, final String userImageUrl, final String userBgUrl);

		/**
		 * 로그인이 필요할 때 호출된다
		 */
		void needLogin();

		/**
		 * Pick했던 Post를 삭제 한다
		 */
		void removePick(Post post, int position);
	}

	// --------------------------------------------------
	public static final class Rectangle {

		public int width;
		public int height;

		public Rectangle(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * 
	 * 리스트의 컨테이너(화면단에 보여주는 리스트) 포지션 값을 반환 한다.
	 * 
	 */
	public static int getListContainerPositionFromListView(ListView listView, int rowTypeCount, int position) {
		// A null list, or a position of 0 or below, gives post 0.
		if (null == listView || position <= 0) {
			return 0;
		}

		// Integer division maps every row of a post to that post's index: position 25 with 10 row
		// types gives post 2. Header views are not subtracted here, and rowTypeCount must not be
		// 0.
		int calculatedContainerPosition = position / rowTypeCount;

		return calculatedContainerPosition;

	}

	/**
	 * 
	 * 리스트 내부적으로 관리되고 있는 포지션 정보를 얻는다. (ListView Header가 존재할 경우 Header 갯수 만큼 증가되서 return)
	 * 
	 */
	public static int getListViewPositionFromListContainer(ListView listView, int rowTypeCount, int position) {
		if (null == listView) {
			return 0;
		}

		int headerViewsCount = listView.getHeaderViewsCount();

		// Maps a post index to its first row: one header, post 2 and 10 row types give 1 + 20 =
		// 21.
		int calculatedContainerPosition = headerViewsCount + (position * rowTypeCount);

		return calculatedContainerPosition;
	}

	/**
	 * 리스트 바깥여백을 제외한 3개의 이미지가 들어갈 넓이 구함(post_main_list_grid_margin 제외)
	 */
	public static int getEffectiveImageWidth(Context context) {
		int device_width = DeviceUtils.getWidth();

		int overall_margin = context.getResources().getDimensionPixelSize(R.dimen.post_main_list_margin);
		int grid_margin = context.getResources().getDimensionPixelSize(R.dimen.post_main_list_grid_margin);

		// Three images share the width left after two outer margins and two grid margins; 1080 px
		// with margins 16 and 8 gives (1080 - 32 - 16) / 3 = 344, truncated.
		int result = (device_width - overall_margin * 2 - grid_margin * 2) / 3;

		return result;
	}

	/**
	 * 1줄에 들어갈 최대 이미지 갯수
	 * 
	 * @param viewWidth
	 * @param itemWidth
	 */
	public static int getMaxPicker(int viewWidth, int itemWidth) {
		// Counts how many items of itemWidth fit in viewWidth, up to PICK_LIST_SIZE (8). With 500
		// and 120 the result is 4, since 5 × 120 = 600 exceeds 500; 1000 and 100 stops at 8; an
		// item wider than the view gives 0.
		int maxPicker = 1;

		for (int i = 1; i <= PostListHelper.Constant.PICK_LIST_SIZE; i++) {
			int addedTotalImageWidth = i * itemWidth;

			if (viewWidth < addedTotalImageWidth) {
				maxPicker = i - 1;
				break;
			} else if (viewWidth == addedTotalImageWidth) {
				maxPicker = i;
				break;
			} else {
				maxPicker = i;
			}
		}
		return maxPicker;
	}

	/**
	 * 맨위로 올리는지 체크
	 * 
	 * @param listView
	 */
	public static boolean hasMoveTopFlag(ListView listView) {
		// The tag must be a Boolean, and an unset tag reads as false.
		return (listView.getTag(R.id.move_top_tag) != null && (Boolean) listView.getTag(R.id.move_top_tag));
	}

	public static void checkMoveTop(ListView listView, int dx, int dy) {
		// Any nonzero scroll clears the flag.
		if (hasMoveTopFlag(listView) && !(dx == 0 && dy == 0)) {
			listView.setTag(R.id.move_top_tag, false);
		}
	}

	/**
	 * view에 붙어있는 터치이벤트 영역을 확장해줌
	 * 
	 * @param view
	 *            -확장하기 위한 뷰
	 * @param top
	 *            -위로 확장할 사이즈
	 * @param left
	 *            -좌로 확장할 사이즈
	 * @param right
	 *            -우로 확장할 사이즈
	 * @param bottom
	 *            -아래로 확장할 사이즈
	 */
	public static void extendClickRect(final View view, final int top, final int left, final int right, final int bottom) {
		final View parent = (View) view.getParent();
		// Posted to the parent's queue so the hit rectangle is read after layout has placed the
		// view.
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				view.getHitRect(rect);

				rect.top -= top;
				rect.left -= left;
				rect.right += right;
				rect.bottom += bottom;

				TouchDelegate touchDelegate = new TouchDelegate(rect, view);
				// A parent holds one TouchDelegate, so a later call for another child of the same
				// parent replaces this one.
				parent.setTouchDelegate(touchDelegate);
			}
		});
	}

	/**
	 * 기준 아이템의 이전 위치에 해당하는 ListView Position을 구한다.
	 *
	 * @param listView
	 * @param modelList : Post 데이터 리스트
	 * @param viewTypeCount : 레코드 아이템 개수
	 * @param newPosition : 포스트 삭제할 위치정보
	 * @param beforeViewType : 삭제할 포스트에서 선택된 레코드 아이템 위치
	 * @param beforeItem : 포스트 삭제전 기준 아이템
	 * @returns 기준 아이템의 ListView Position, 찾지 못하고 범위를 벗어나면 -1
	 */
	public static <U extends Identifiable> int restoreListViewPosition(ListView listView, List<U> modelList,
																	   int viewTypeCount, int newPosition, int beforeViewType, U beforeItem) {
		if (listView == null) {
			return newPosition;
		}

		// Without a saved item that has a positive id, the given position is kept.
		if (beforeItem == null || beforeItem.getId() <= 0){
			return newPosition;
		}

		// Divides by RowType's count (10), not by viewTypeCount, to test whether the model list
		// still has a post at that index.
		int listPosition = newPosition / RowType.getCount();
		boolean isBound = modelList.size() > listPosition;

		U curItem = null;
		// Reads the item only when the position is inside the ListView, so a position past the end
		// leaves curItem null.
		if (isBound && newPosition >= 0 && newPosition < listView.getCount()) {
			curItem = (U)listView.getItemAtPosition(newPosition);
		}

		if (null == curItem || curItem.getId() <= 0 || curItem.getId() != beforeItem.getId()) {
			int modelListSize = modelList.size();
			for (int index = 0; index < modelListSize; index++) {
				U item = modelList.get(index);
				if (item == null) {
					continue;
				}
				// Takes the first post whose id is not larger than the saved one; in a list
				// ordered by falling ids, that is the saved post or the one after it. For ids 50,
				// 40, 30 with saved id 40, 10 row types and beforeViewType 3, the result is 1 × 10
				// + 3 = 13.
				if (item.getId() <= beforeItem.getId()) {
					int calculatedPosition = index * viewTypeCount + beforeViewType;
					return calculatedPosition;
				}
			}

			// With no match, the result is -1 when the position's post index is past the model
			// list, and the original position otherwise.
			if (!isBound) {
				return -1;
			} else {
				return newPosition;
			}
		}

		return newPosition;
	}

	public interface OnSetBackgroundListener {
		public void onSetBackground(final boolean isSetted);
	}

	/**
	 * 사용자 리스트에서 유저 배경 이미지 불러오기
	 */
	public static void loadUserBGImage(final BaseFragment fragment,
			final CommonListView listView,
			final UserProfile userProfile,
			final int defaultColorResId) {
		if (fragment == null || listView == null || userProfile == null) {
			return;
		}

		final int width = DeviceUtils.getWidth();
		final String url = userProfile.getInitSkinBgUrlFit(width);

		// A matching URL tag means this background is already shown or loading, so the call ends
		// here.
		Object tag = listView.getTag(R.id.tag_image_url);
		if (tag instanceof String) {
			if (((String) tag).equals(url)) {
				return;
			}
		}

		// The default colour and the tag are set before the download starts, so repeat calls for
		// the same URL return early while it runs.
		listView.setBackgroundResource(defaultColorResId);
		listView.setTag(R.id.tag_image_url, url);

		ImageFactory.downloadBig(fragment.hashCode(), url, new OnFactoryListener.SimpleOnImageLoadListener(0, 0) {
			@Override
			public void onLoaded(boolean isValid, String url, ImageView imageView, String downloadedPath) {
				super.onLoaded(isValid, url, imageView, downloadedPath);
				// Each failure path clears the tag so a later call tries the URL again; a detached
				// fragment gets no background.
				if (!fragment.isAdded()) {
					listView.setTag(R.id.tag_image_url, null);
					return;
				}
				if (isValid) {
					if (StringUtils.isBlank(downloadedPath)) {
						listView.setTag(R.id.tag_image_url, null);
					} else {
						setBackgroundDrawable(fragment.getActivity(), listView, downloadedPath, width);
					}
				} else {
					listView.setTag(R.id.tag_image_url, null);
				}
			}
		});
	}

	/**
	 * 백그라운드에 이미지 설정
	 */
	public static void setBackgroundDrawable(Context context,
			final CommonListView listView,
			final String path,
			final int width) {
		setBackgroundDrawable(context, listView, path, width, null);
	}

	/**
	 * 백그라운드에 이미지 설정
	 */
	public static void setBackgroundDrawable(final Context context,
			final CommonListView listView,
			final String path,
			final int width,
			final OnSetBackgroundListener listener) {
		final HandyAsyncTaskRe task = new ErrorAwareAsyncTask(context, new HandyAsyncCommand() {
			BitmapDrawable bitmapDrawable;

			@Override
			public boolean executeExceptionSafely() {
				int height = DeviceUtils.getHeight();

				Resources res = context.getResources();
				// The image is resized to the given width and the device height off the main
				// thread.
				final Bitmap bitmap = ImageUtils.resize(path, width, height);
				bitmapDrawable = new BitmapDrawable(res, bitmap);
				// TOP|LEFT makes the drawable paint at bitmap size from the top-left corner
				// instead of stretching to fill the list.
				bitmapDrawable.setGravity(Gravity.TOP | Gravity.LEFT);

				return bitmapDrawable != null;
			}

			@Override
			public void onResult(boolean result, Exception ex) {
				if (result) {
					listView.setBackgroundDrawable(bitmapDrawable);
					listView.setPatternBackground(false, 0);
				} else {
					// Clearing the tag lets loadUserBGImage retry the same URL.
					listView.setTag(R.id.tag_image_url, null);
				}
				// The listener hears both outcomes.
				if (listener != null) {
					listener.onSetBackground(result);
				}
			}
		}, false);
		task.execute();
	}

	/**
	 * 동영상 사이즈
	 * 
	 * @param fitWidth
	 */
	public static Rectangle getMovieFitSize(final int fitWidth) {
		// Height is 0.75 × width rounded to the nearest integer: 720 gives 540, and 721 gives
		// 540.75 + 0.5, which truncates to 541.
		int height = (int) (fitWidth * Constant.MOVIE_RATIO + 0.5f);

		return new Rectangle(fitWidth, height);
	}

	public static Rectangle getSizeAspectFitSize(int srcWidth, int srcHeight, final int fitWidth, final int fitHeight) {
		// The first two entries of the returned array are used as width and height.
		int[] scaled = ImageUrlBuilder.getScreenFitSize(srcWidth, srcHeight, fitWidth, fitHeight);

		return new Rectangle(scaled[0], scaled[1]);
	}

}
