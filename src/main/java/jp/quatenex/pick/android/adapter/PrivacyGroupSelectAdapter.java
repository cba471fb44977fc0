/*
 * Fills a list for choosing privacy groups that mixes group rows with separator, create,
 * no-network and loading rows, by overriding the view hooks of ArrayAdapterEx. Each view type
 * number maps to a RowType, which selects the layout, the child views cached in a ViewHolder, the
 * click handling and the drawing. Group rows show the name with an icon and a toggle image that is
 * marked selected when the group's id is in the set given through setSelectIdSet. A tap on the
 * create row goes to OnEventListener, while the retry button on the no-network row asks the owning
 * activity to refresh when that activity is Refreshable.
 */
package jp.quatenex.pick.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.Refreshable;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroup;

/**
 * プライバシーグループ一覧アダプタ
 * 
 */
public class PrivacyGroupSelectAdapter extends ArrayAdapterEx<PrivacyGroup> {
	/**
	 * While null, create taps are ignored; the retry button does not use this listener.
	 */
	private OnEventListener eventListener;
	/**
	 * The set is kept by reference and checked on each bind, so changes to it show only after the
	 * rows are bound again.
	 */
	private Set<Long> selectIdSet;
	private final int groupNameTextSize;
	
	public PrivacyGroupSelectAdapter(FragmentActivity owner, List<PrivacyGroup> list, 
			SupplyAdapter<PrivacyGroup> headerSupplyAdapter, 
			SupplyAdapter<PrivacyGroup> footerSupplyAdapter) {
		super(owner, list, headerSupplyAdapter, footerSupplyAdapter);
		groupNameTextSize = owner.getResources().getDimensionPixelSize(R.dimen.large_textsize);
	}
	
	/**
	 *  イベントリスナーを登録する。
	 */
	public void setOnEventListener(OnEventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	/**
	 * 選択済みIDを保持する
	 */
	public void setSelectIdSet(Set<Long> selectIdSet) {
		this.selectIdSet = selectIdSet;
	}

	/**
	 * 内容Viewの個数
	 */
	@Override
	public int getViewTypeCountEx() {
		// Five RowType constants give five content view types.
		return RowType.values().length;
	}

	/**
	 * Viewタイプを返す。
	 */
	@Override
	protected Enum<?> getViewTypeEnum(int viewType) {
		// Numbers with no matching constant fall back to PRIVACYGROUP through RowType.get.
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
			view = inflater.inflate(R.layout.privacy_select_privacygroup_item, parent, false);
			break;
		case SEPARAOR:
			view = inflater.inflate(R.layout.privacy_select_separator_item, parent, false);
			break;
		case CREATE:
			view = inflater.inflate(R.layout.privacy_select_create_item, null, false);
			break;
		case NO_NETWORK:
			view = inflater.inflate(R.layout.privacy_select_no_network_item, null, false);
			break;
		case LOADING:
			view = inflater.inflate(R.layout.privacy_select_loading_item, null, false);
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
		// the holder is not replaced by the item.
		return (convertView == null) ? null : convertView.getTag();
	}

	/**
	 * Viewホルダーを生成して返す。
	 */
	@Override
	protected Object makeHelperObject(View convertView, int viewType, Enum<?> viewTypeEnum) {
		ViewHolder viewHolder = new ViewHolder();
		RowType rowType = (RowType) viewTypeEnum;
		// SEPARAOR, CREATE and LOADING rows have no child views to cache, so their holder stays
		// empty.
		switch (rowType) {
		case PRIVACYGROUP:
			viewHolder.groupNameText = (TextView) convertView.findViewById(R.id.item_name);
			viewHolder.groupToggleImage = (ImageView) convertView.findViewById(R.id.item_toggle);
			break;
			
		case NO_NETWORK:
			viewHolder.noNetworkText = (TextView) convertView.findViewById(R.id.item_no_network_button);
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
		case CREATE:
			// The whole CREATE row is the click target.
			convertView.setOnClickListener(onClickCreate);
			break;
		case NO_NETWORK:
			// タッチイベントを伝播させないよう対象外指定
			RefreshableListHelper.ignoreTouchEvent(convertView);
			// Only the retry text is clickable, not the whole row; it is attached whether or not
			// eventListener is set, because it reports to the owner instead.
			viewHolder.noNetworkText.setOnClickListener(onClickRetry);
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
		// Only group rows carry per-item data; the other four row types show their layout
		// unchanged.
		switch (rowType) {
		case PRIVACYGROUP:
			setViewPrivacyGroup((ViewHolder) helperObj, item);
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
		
		// Placeholder items carry their own icon, while ordinary groups all use one shared
		// drawable.
		int groupDrawableResId;
		if (privacyGroup instanceof PrivacyGroupEx) {
			PrivacyGroupEx privacyGroupEx = (PrivacyGroupEx) privacyGroup;
			groupDrawableResId = privacyGroupEx.drawableResId;
		} else {
			groupDrawableResId = R.drawable.post_icon_06;
		}
		// The icon goes to the left of the name; 0 for the other three sides means no drawable
		// there.
		viewHolder.groupNameText.setCompoundDrawablesWithIntrinsicBounds(groupDrawableResId, 0, 0, 0);
		
		// A null set means nothing is selected; otherwise, with the set {3, 8}, group 8 shows as
		// selected and group 5 does not.
		boolean isSelected = (selectIdSet != null) ? selectIdSet.contains(privacyGroup.id) : false;
		viewHolder.groupToggleImage.setSelected(isSelected);
	}
	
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
	 * リロードボタンのタップリスナ。<br>
	 * ネットワークエラー表示のコンポーネントがタップされたら、オーナーがRefreshableであればリロードイベントを呼び出す。
	 */
	private final View.OnClickListener onClickRetry = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (owner instanceof Refreshable) {
				Refreshable refreshable = (Refreshable) owner;
				refreshable.onRefreshByMenu();
			}
		}
	};
	
	/**
	 * プライバシーグループ一覧の各行のViewタイプ種別
	 */
	public enum RowType {
		/**
		 * These numbers are what items report through getViewType and what LOOKUP maps back; a
		 * repeated number would make put replace the earlier constant.
		 */
		PRIVACYGROUP(0),
		SEPARAOR(1),
		CREATE(2),
		NO_NETWORK(3),
		LOADING(4),
		;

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
			// Any number not in LOOKUP, such as 9, yields PRIVACYGROUP instead of null.
			return LOOKUP.get(viewType, PRIVACYGROUP);
		}
	}
	
	/**
	 * ビューホルダ
	 * 
	 */
	private static final class ViewHolder {
		/**
		 * Group-row views; left null in holders for other rows.
		 */
		TextView groupNameText;
		ImageView groupToggleImage;
		/**
		 * Set only in holders for no-network rows.
		 */
		TextView noNetworkText;
	}

	/**
	 * イベントリスナ定義
	 * 
	 */
	public interface OnEventListener {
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
		 * Row type reported by this placeholder; getViewType returns its number, so a LOADING
		 * placeholder reports 4.
		 */
		final RowType rowType;
		/**
		 * Icon used by setViewPrivacyGroup when this placeholder is bound as a group row, in place
		 * of the shared default.
		 */
		final int drawableResId;
		
		public PrivacyGroupEx(RowType rowType, int drawableResId) {
			this.rowType = rowType;
			this.drawableResId = drawableResId;
		}

		@Override
		public int getViewType() {
			return rowType.viewType;
		}
	}
}
