/*
 * Fills a list of privacy groups that also holds a sort-type header row and a create entry, by
 * overriding the view hooks of ArrayAdapterEx. Each item's view type number is turned into a
 * RowType, which picks the layout, the child views cached in a ViewHolder, the click listeners
 * attached and the data drawn. Group rows show the name and member count, and the sort row shows a
 * title with the list size and the label of the current sort type. Taps on the sort area and on
 * the create row go to the registered OnEventListener, and each row's item is kept in a keyed view
 * tag.
 */
package jp.quatenex.pick.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroup;

/**
 * プライバシーグループ一覧アダプタ
 * 
 */
public class PrivacyGroupAdapter extends ArrayAdapterEx<PrivacyGroup> {
	/**
	 * Read when the sort row is bound and again by both click listeners at tap time; while it is
	 * null, taps are ignored.
	 */
	private OnEventListener eventListener;
	/**
	 * Pixel size read once in the constructor and applied with COMPLEX_UNIT_PX, so every group
	 * name gets the same absolute size with no further scaling.
	 */
	private final int groupNameTextSize;
	/**
	 * Null until setSortableType gets a value; while null, the sort row's label text is not
	 * updated on bind.
	 */
	private SortableHelper.SortType sortType;
	
	public PrivacyGroupAdapter(FragmentActivity owner, List<PrivacyGroup> list, 
			SupplyAdapter<PrivacyGroup> headerSupplyAdapter, 
			SupplyAdapter<PrivacyGroup> footerSupplyAdapter) {
		super(owner, list, headerSupplyAdapter, footerSupplyAdapter);
		groupNameTextSize = owner.getResources().getDimensionPixelSize(R.dimen.large_textsize);
	}
	
	/**
	 * 内容Viewの個数
	 */
	@Override
	public int getViewTypeCountEx() {
		// Equals the number of RowType constants, three here, so adding a constant raises the
		// count without editing this method.
		return RowType.values().length;
	}
	
	/**
	 * イベントリスナーを登録する。
	 */
	public void setOnEventListener(OnEventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	/**
	 * ソートタイプを設定する。
	 */
	public void setSortableType(SortableHelper.SortType sortType) {
		// The value is stored even when null, so the next bind of the sort row leaves its label
		// text unchanged.
		this.sortType = sortType;
		if (sortType != null) {
			// ソートタイプがnullでない場合のみ、更新イベントを呼び出す。
			notifyDataSetChanged();
		}
	}

	/**
	 * Viewタイプを返す。
	 */
	@Override
	protected Enum<?> getViewTypeEnum(int viewType) {
		// Numbers with no matching constant fall back to PRIVACYGROUP through RowType.get, so 7 is
		// bound as a group row.
		return RowType.get(viewType);
	}

	/**
	 * Viewを生成する。
	 */
	@Override
	protected View inflateView(int position, ViewGroup parent, int viewType, Enum<?> viewTypeEnum) {
		View view = null;
		RowType rowType = (RowType) viewTypeEnum;
		switch (rowType) {
		case PRIVACYGROUP:
			view = inflater.inflate(R.layout.privacy_privacygroup_item, parent, false);
			break;
		case SORTABLE:
			view = inflater.inflate(R.layout.privacy_sortable_item, parent, false);
			break;
		case CREATE:
			view = inflater.inflate(R.layout.privacy_create_item, null, false);
			break;
		default:
			break;
		}
		return view;
	}


	/**
	 * Viewのタグに登録されているViewホルダーを返す。
	 */
	@Override
	protected Object getHelperObject(View convertView) {
		// Reads the plain view tag, which is separate from the keyed tag set in postHandleView, so
		// storing the item there does not replace the holder.
		return (convertView == null) ? null : convertView.getTag();
	}

	/**
	 * Viewホルダーを生成して返す。
	 */
	@Override
	protected Object makeHelperObject(View convertView, int viewType, Enum<?> viewTypeEnum) {
		ViewHolder viewHolder = new ViewHolder();
		RowType rowType = (RowType) viewTypeEnum;
		// Only group and sort rows look up child views; a CREATE row gets a holder whose fields
		// all stay null, and handleView never reads them for that type.
		switch (rowType) {
		case PRIVACYGROUP:
			viewHolder.groupNameText = (TextView) convertView.findViewById(R.id.groupname_text);
			viewHolder.groupCountText = (TextView) convertView.findViewById(R.id.groupcount_text);
			break;
		case SORTABLE:
			viewHolder.sortTypeTitle = (TextView) convertView.findViewById(R.id.sort_type_title);
			viewHolder.sortTypeLayout = (ViewGroup) convertView.findViewById(R.id.sort_type_layout);
			viewHolder.sortTypeText = (TextView) convertView.findViewById(R.id.sort_type);
			break;
		default:
			break;
		}
		return viewHolder;
	}

	/**
	 * イベントを紐付ける。
	 */
	@Override
	protected void setHelperObject(int position, View convertView, int viewType, Enum<?> viewTypeEnum, Object helperObj) {
		ViewHolder viewHolder = (ViewHolder) helperObj;
		RowType rowType = (RowType) viewTypeEnum;
		switch (rowType) {
		case SORTABLE:
			// タッチイベントを伝播させないよう対象外指定
			RefreshableListHelper.ignoreTouchEvent(convertView);
			// The sort area gets its click listener only if a listener was registered when this
			// runs; onClickSortType still checks for null at tap time.
			if (eventListener != null) {
				viewHolder.sortTypeLayout.setOnClickListener(onClickSortType);
			}
			break;
		case CREATE:
			// The whole CREATE row is the click target, not a child view inside it.
			convertView.setOnClickListener(onClickCreate);
			break;
		default:
			break;
		}
	}

	/**
	 * Viewを描画する。
	 */
	@Override
	protected void handleView(int position, int viewType, Enum<?> viewTypeEnum, PrivacyGroup item,
			Object helperObj) {
		RowType rowType = (RowType) viewTypeEnum;
		// CREATE rows show no per-item data, so only group and sort rows are filled in.
		switch (rowType) {
		case PRIVACYGROUP:
			setViewPrivacyGroup((ViewHolder) helperObj, item);
			break;
		case SORTABLE:
			setViewSortable((ViewHolder) helperObj, item);
			break;
		default:
			break;
		}
	}

	/**
	 * タグに、プライバシーグループを登録する。
	 */
	@Override
	protected void postHandleView(int position, View convertView, ViewGroup parent,
			PrivacyGroup item, int viewType, Enum<?> viewTypeEnum, Object helperObj) {
		// The bound item is stored under a keyed tag so the group a row shows can be read back
		// from its view.
		convertView.setTag(R.id.tag_privacygroup, item);
		
	}
	
	/**
	 * プライバシーグループViewを更新する。
	 */
	private void setViewPrivacyGroup(ViewHolder viewHolder, PrivacyGroup privacyGroup) {
		viewHolder.groupNameText.setText(privacyGroup.name);
		viewHolder.groupNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, groupNameTextSize);
		viewHolder.groupCountText.setText(String.valueOf(privacyGroup.userCount));
	}
	
	/**
	 * ソートタイプViewを更新する。
	 */
	private void setViewSortable(ViewHolder viewHolder, PrivacyGroup privacyGroup) {
		StringBuilder builder = new StringBuilder();
		builder.append(owner.getString(R.string.setting_public_count_list));
		// Counts every entry in the adapter's list; five entries give the title followed by "
		// (5)", and an empty list shows the bare title.
		int count = list.size();
		if (count > 0) {
			builder.append(" (").append(count).append(")");
		}
		viewHolder.sortTypeTitle.setText(builder.toString());
		
		if (sortType != null) {
			// textResId is passed to setText as a resource id, so the TextView looks up the string
			// itself.
			viewHolder.sortTypeText.setText(sortType.textResId);
		}
	}
	
	/**
	 * タップされたら、ソートタイプ表示領域のタップをリスナに通知する。
	 */
	private final View.OnClickListener onClickSortType = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			if (eventListener != null) {
				eventListener.onClickSortType(v);
			}
		}
	};

	/**
	 * タップされたら、作成項目のタップをリスナに通知する。
	 */
	private final View.OnClickListener onClickCreate = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			if (eventListener != null) {
				eventListener.onClickCreateItem(v);
			}
		}
	};
	
	/**
	 * プライバシーグループ一覧の各行のViewタイプ種別
	 */
	public enum RowType {
		/**
		 * These numbers are what items report through getViewType and what LOOKUP maps back; keep
		 * them distinct, because a repeated number would make put replace the earlier constant.
		 */
		PRIVACYGROUP(0),
		SORTABLE(1),
		CREATE(2);

		final int viewType;

		RowType(int viewType) {
			this.viewType = viewType;
		}
		
		/**
		 * Filled in the static block below once all constants exist, giving get a lookup from
		 * number to constant.
		 */
		static final SparseArray<RowType> LOOKUP = new SparseArray<RowType>();
		
		static {
			for (RowType rowType : RowType.values()) {
				LOOKUP.put(rowType.viewType, rowType);
			}
		}
		
		public static RowType get(int viewType) {
			// Any number not in LOOKUP, such as -1 or 3, yields PRIVACYGROUP instead of null.
			return LOOKUP.get(viewType, PRIVACYGROUP);
		}
	}
	
	/**
	 * ビューホルダ
	 * 
	 */
	private static final class ViewHolder {
		/**
		 * Sort-row views; left null in holders made for group rows.
		 */
		TextView sortTypeTitle;
		ViewGroup sortTypeLayout;
		TextView sortTypeText;
		
		/**
		 * Group-row views; left null in holders made for sort rows.
		 */
		TextView groupNameText;
		TextView groupCountText;
	}

	/**
	 * イベントリスナ定義
	 * 
	 */
	public interface OnEventListener {
		/**
		 * ソートタイプ表示領域タップリスナ
		 * @param view タップされたView
		 */
		void onClickSortType(View view);

		/**
		 * 作成ボタンタップリスナ
		 * @param view タップされたView
		 */
		void onClickCreateItem(View view);
	}
	
	/**
	 * プライバシーグループViewTypeEx
	 *
	 */
	public static final class PrivacyGroupEx extends PrivacyGroup implements SupportViewType {
		private static final long serialVersionUID = 6087957360559486528L;
		/**
		 * Row type reported by this group-less placeholder item; getViewType returns its number,
		 * so a SORTABLE placeholder reports 1.
		 */
		final RowType rowType;
		
		public PrivacyGroupEx(RowType rowType) {
			this.rowType = rowType;
		}

		@Override
		public int getViewType() {
			return rowType.viewType;
		}
	}
}
