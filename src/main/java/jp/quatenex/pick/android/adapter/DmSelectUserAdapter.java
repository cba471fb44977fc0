/*
 * Shows users in a list whose rows each hold up to three user cells, so a list position is a row
 * index covering userList indices row*3 to row*3+2. The constructor sizes square profile images
 * from the screen width. getView inflates or reuses a row, keeps its three cell holders in the
 * row's tag, and lets setBaseUserInView fill, hide or replace the row. Taps go to the caller's
 * listener, or, if none was given, to a built-in one that sends a stats event and opens the tapped
 * user's screen.
 */
package jp.quatenex.pick.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.DeviceUtils;

public class DmSelectUserAdapter<T extends BaseUser> extends BaseAdapter {

	public static final int ITEMS_PER_ROW = 3;
	private final List<T> userList;
	private final Context owner;
	private final int groupId;
	private final View.OnClickListener onClickListener;
	private final OnMakingGridItemListener onMakingGridItemListener;
	private final FadeInOnUniqueImageLoadListener profileImageLoadListener;
	private int profileImageRawSize;
	
	/**
	 * Gets one profile ImageView per cell of every newly inflated row; entries are only added
	 * here, never removed.
	 */
	public final HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

	private int recommendUserSize = 0;
	private String areaCode = null;

	private int layoutImageWidth= 0;
	private int layoutImageHeight= 0;

	public DmSelectUserAdapter(Context owner, int groupId, List<T> userList, View.OnClickListener onClickListener,
			OnMakingGridItemListener onMakingGridItemListener) {
		this.owner = owner;
		this.groupId = groupId;
		this.userList = userList;
		this.onClickListener = onClickListener;
		this.onMakingGridItemListener = onMakingGridItemListener;
		profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_160x160_default);
		
		// Width the images cannot use: twice the side padding plus twice the gap, since three
		// cells have two gaps between them.
		int spaceWidthInList =	owner.getResources().getDimensionPixelSize(R.dimen.grid_view_padding_side)*2 +
								owner.getResources().getDimensionPixelSize(R.dimen.grid_view_padding_gap)*2;

		int spaceInRow = (DeviceUtils.getWidth()-spaceWidthInList);
		// Each image is a square one third of the remaining width; a 1080 px screen with 16 px
		// sides and an 8 px gap leaves 1080 - 48 = 1032, giving 344 px after integer division.
		layoutImageWidth =  layoutImageHeight = spaceInRow/ITEMS_PER_ROW;

		this.profileImageRawSize = this.layoutImageWidth;
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public int getCount() {
		// Counts rows, not users, and rounds up so a partial last row is kept: 7 users give 7 / 3
		// = 2, plus 1 for the remainder, so 3 rows; an empty list gives 0.
		int count = userList.size() / ITEMS_PER_ROW;
		if (userList.size() % ITEMS_PER_ROW > 0) {
			count++;
		}
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 現在表示すべきindex位置の値が無い場合はなにかトラブルがあった場合なのでスキップ
		if (position * ITEMS_PER_ROW >= userList.size()) {
			// Returns convertView unchanged, which may be null, when the row has no first user.
			return convertView;
		}

		ObjViewHolder holder = null;
		// ホルダーはtagの有無で判定する
		if (convertView == null || convertView.getTag() == null) {
			convertView = getConvertView(owner, parent, areaCode);
			holder = new ObjViewHolder();
			int i = 0;
			holder.itemHolderList[i++] = getItemHolder(convertView.findViewById(R.id.grid_item_1));
			holder.itemHolderList[i++] = getItemHolder(convertView.findViewById(R.id.grid_item_2));
			holder.itemHolderList[i++] = getItemHolder(convertView.findViewById(R.id.grid_item_3));

			// The tag marks a view as a three-cell row; any convertView without a tag is replaced
			// by a fresh inflation rather than cast.
			convertView.setTag(holder);

			// フェードイン効果のリストを設定
			for (ItemHolder itemHolder : holder.itemHolderList) {
				imageViewSet.add(itemHolder.userImage);
			}

			// リストの画像をタッチした場合、親のリストのonlikeイベントが反応しないようにする
			RefreshableListHelper.ignoreTouchEvent(convertView);

		} else {
			holder = (ObjViewHolder) convertView.getTag();
		}

		// A non-null result is a folded view that takes the place of the whole row.
		View v = setBaseUserInView(position, holder, parent);
		if (v != null) {
			return v;
		}
		return convertView;					
	}

	private View getConvertView(Context owner, ViewGroup parent, String areaCode) {
		LayoutInflater inflater = LayoutInflater.from(owner);
		return inflater.inflate(R.layout.grid_view_item, parent, false);
	}

	/**
	 * Fills the three cells of one row and returns null. If any user in the row has a folded item
	 * type, it returns a folded view at once and leaves the later cells as they were. For row 2 of
	 * 7 users, index 6 is filled and cells for 7 and 8 are hidden.
	 */
	private View setBaseUserInView(int currentPosition, ObjViewHolder holder, ViewGroup parent) {
		int pickItemSize = userList.size();
		int currentPositionOfItem;
		for (int itemIndex = 0; itemIndex < ITEMS_PER_ROW; itemIndex++) {
			// 現在のarrayのindex
			currentPositionOfItem = currentPosition * ITEMS_PER_ROW + itemIndex;
			// 存在しないindexの場合があるのでループ内でもチェック
			if (currentPositionOfItem < pickItemSize) {
				BaseUser data = userList.get(currentPositionOfItem);

				if (RefreshableListHelper.isFoldedItem(data.itemType)) {
					LayoutInflater inflater = ((Activity) owner).getLayoutInflater();
					View foledView = RefreshableListHelper.getFoldedView(inflater, parent, data.itemType);
					return foledView;
				}

				// 不足してる部分の場合非表示
				if (data.itemType == ItemType.EMPTY) {
					// INVISIBLE, not GONE, keeps the cell's space so the other cells stay in their
					// columns.
					holder.itemHolderList[itemIndex].parentView.setVisibility(View.INVISIBLE);
				}	
				else {
					// profileのイメージをセット
					ImageFactory.loadImageSmall(groupId, data.getInitUserProfileUrlFit(profileImageRawSize), holder.itemHolderList[itemIndex].userImage, profileImageLoadListener);
										
					holder.itemHolderList[itemIndex].userNick.setText(data.userNick);

					// アイテムのクリックリスナーを設定
					View.OnClickListener onUserImageClickListener = null;
					// A caller-supplied listener replaces the built-in one for both the image and
					// the whole cell.
					if(this.onClickListener != null){
						onUserImageClickListener = this.onClickListener;
					}
					else{
						onUserImageClickListener = onClickListenerForParentView;
					}

					// イベントから各userIdなどの情報をとってくるためにBaseUserを保持
					holder.itemHolderList[itemIndex].userImage.setTag(data);
					holder.itemHolderList[itemIndex].userImage.setOnClickListener(onUserImageClickListener);

					holder.itemHolderList[itemIndex].parentView.setTag(data);
					holder.itemHolderList[itemIndex].parentView.setOnClickListener(onUserImageClickListener);

					// その他パーツの初期化がまだ必要な場合等に使う
					if (this.onMakingGridItemListener != null) {
						this.onMakingGridItemListener.onMakingGridItem(holder.itemHolderList[itemIndex].parentView);
					}
					// Set last, because a reused holder may have had this cell hidden by an
					// earlier row.
					holder.itemHolderList[itemIndex].parentView.setVisibility(View.VISIBLE);

				}
			}
			// 表示領域より配列が少ない場合
			else {
				// partsは非表示
				holder.itemHolderList[itemIndex].parentView.setVisibility(View.INVISIBLE);
			}
		}
		return null;
	}

	/**
	 * Reads the BaseUser from the tapped view's tag, which setBaseUserInView puts on both the
	 * image and the cell.
	 */
	private final View.OnClickListener onClickListenerForParentView = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 上位3件、それ以外と分けてnstatを発行
			if ((recommendUserSize > 0) && (userList.indexOf(v.findViewById(R.id.user_img).getTag()) < 3)) {
				NStatHelper.sendEvent(areaCode, "recommenduserthumbnail");
			} else {
				NStatHelper.sendEvent(areaCode, "userthumbnail");
			}

			// 選択したユーザーの画面へ遷移する
			final BaseUser userProfile = (BaseUser) v.getTag();
			MyFrameFragmentActivity.startActivity(owner, userProfile.userHash, userProfile.userNick, userProfile.coverSkinType, userProfile.coverHomeSkinType);
		}
	};

	/**
	 * Needs the constructor's image size to be set first. It assumes the image's layout params are
	 * FrameLayout params, or the cast throws.
	 */
	private ItemHolder getItemHolder(View itemParent) {
		ItemHolder itemHolder = new ItemHolder();
		itemHolder.parentView = itemParent;
		itemHolder.userImage = (ImageView) itemParent.findViewById(R.id.user_img);
		itemHolder.userNick = (TextView) itemParent.findViewById(R.id.user_text);

		//画像サイズを合わせる
		FrameLayout.LayoutParams layoutParams=(FrameLayout.LayoutParams)itemHolder.userImage.getLayoutParams();
		layoutParams.width  = layoutImageWidth;
		layoutParams.height = layoutImageHeight;
		itemHolder.userImage.setLayoutParams(layoutParams);

		return itemHolder;
	}

	public int getProfileImageRawsize() {
		return profileImageRawSize;
	}

	private static final class ObjViewHolder {
		ItemHolder[] itemHolderList = new ItemHolder[DmSelectUserAdapter.ITEMS_PER_ROW];
	}

	private static final class ItemHolder {
		// この枠全体
		View parentView;

		// この枠内のuserの画像
		ImageView userImage;
		TextView userNick;
	}

	// ユーザオススメの設定
	public void setRecommendUserSize(int userSize){
		// Only whether this is positive matters; the number itself is not used.
		this.recommendUserSize = userSize;
	}

	// エリアコードの設定
	public void setAreaCode(String areaCode){
		// Passed unchanged to every stats event; null until set.
		this.areaCode = areaCode;
	}

	/**
	 * The listener field is final and set in the constructor, so the null check always passes
	 * here.
	 */
	public void clearFadeInEffect() {
		if (profileImageLoadListener != null) {
			profileImageLoadListener.clearUrlSet();
		}
	}
}
