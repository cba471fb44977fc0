/*
 * Lays out tag images four to a list row and tracks which tags the user has selected. getCount
 * rounds the tag count up to whole rows, and getView maps row p and slot i to tag index p*4+i,
 * hiding slots past the end. A shared click listener passes each toggle to OnTagListener, which
 * edits selectedTagList and reports whether the tag is now selected. The "|decomment" tag first
 * goes through checks on the post mode, post type and decomment flag held by PostInfoHolder.
 */
package jp.quatenex.pick.android.adapter;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.BaseActivity;
import jp.quatenex.pick.android.activity.PostCommitActivity;
import jp.quatenex.pick.android.activity.TagSelectActivity;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.PostInfoHolder;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.PreferencesUtils;

/**
 * Tag전체 이미지 어답터
 * 
 */
public class TagImageAdapter extends BaseAdapter {

	/**
	 * Must match the four slot IDs in getView and the size of ObjViewHolder's array.
	 */
	public static final int IMAGE_ITEMS_PER_ROW = 4;

	private final BaseActivity owner;
	private final int groupId;
	private final LayoutInflater inflater;
	private final FadeInOnUniqueImageLoadListener imageLoadListener; // 이미지 로딩 리스너
	private final List<Tag> tagList;
	private final TagSelectActivity.OnTagListener onTagListener; // 태그 선택시 수행할 리스너

	/**
	 * getSelectedTagList returns this same list object, and onTagListener changes it in place.
	 */
	private final List<Tag> selectedTagList = new ArrayList<Tag>(); // 선택된 태그리스트
	private String areaCode = null;
	/**
	 * 생성자
	 * 
	 * @param owner
	 * @param groupId
	 * @param tagList
	 *            태그리스트를 매개변수로 넣어준다.
	 * @param onTagListener
	 *            OnTagListener 태그를 클릭했을때 처리하는 부분을 구현하여 전달
	 */
	public TagImageAdapter(BaseActivity owner, int groupId, List<Tag> tagList, TagSelectActivity.OnTagListener onTagListener) {
		this.owner = owner;
		this.groupId = groupId;
		this.inflater = LayoutInflater.from(owner);
		this.imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.tag);
		this.tagList = tagList;
		this.onTagListener = onTagListener;
	}
	
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	
	public List<Tag> getSelectedTagList(){
		return selectedTagList;
	}

	@Override
	public int getCount() {
		// Rounds up to whole rows: 9 tags give 2 + 1 = 3 rows, 8 give 2, and 0 give 0.
		int itemSize = tagList.size();
		int remainder = itemSize % IMAGE_ITEMS_PER_ROW; // 나머지
		return (itemSize / IMAGE_ITEMS_PER_ROW) + (remainder > 0 ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return tagList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ObjViewHolder holder = new ObjViewHolder();
		// A recycled view without a holder tag is inflated again. Otherwise the new holder is
		// dropped for the stored one.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.tag_image_item, parent, false);
			holder.itemHolderList[0] = getItemHolder(convertView.findViewById(R.id.tag_image_layout_1));
			holder.itemHolderList[1] = getItemHolder(convertView.findViewById(R.id.tag_image_layout_2));
			holder.itemHolderList[2] = getItemHolder(convertView.findViewById(R.id.tag_image_layout_3));
			holder.itemHolderList[3] = getItemHolder(convertView.findViewById(R.id.tag_image_layout_4));
			convertView.setTag(holder);
		} else {
			holder = (ObjViewHolder) convertView.getTag();
		}

		int bodyListSize = tagList.size();
		for (int i = 0; i < IMAGE_ITEMS_PER_ROW; i++) {
			// For example, row 2, slot 1 maps to tag index 9.
			int currentPositionOfItem = position * IMAGE_ITEMS_PER_ROW + i;
			if (currentPositionOfItem < bodyListSize) {
				Tag data = tagList.get(currentPositionOfItem);
				// The Tag stored on the slot view is how the shared click listener finds which tag
				// was tapped.
				holder.itemHolderList[i].parentView.setTag(data);
				holder.itemHolderList[i].parentView.setOnClickListener(onClickListener);
				ImageFactory.loadImageSmall(groupId, data.recommendedImageUrl,
					holder.itemHolderList[i].tagImage, imageLoadListener);
				// The checkmark follows membership in selectedTagList, which relies on Tag's
				// equals.
				boolean showCheckBox = selectedTagList.contains(data); 
				holder.itemHolderList[i].selectIcon.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
				holder.itemHolderList[i].parentView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so the filled slots in a short last row keep their
				// positions.
				holder.itemHolderList[i].parentView.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * store one list data.
	 */
	private ItemHolder getItemHolder(View view) {
		ItemHolder itemHolder = new ItemHolder();
		itemHolder.parentView = view;
		itemHolder.tagImage = (ImageView) view.findViewById(R.id.tag_image);
		itemHolder.selectIcon = (ImageView) view.findViewById(R.id.tag_sel_btn);
		return itemHolder;
	}

	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			NStatHelper.sendEvent(areaCode, "imagetags");
			final Tag tag = (Tag) v.getTag();
			
			final PostInfoHolder instance = PostInfoHolder.getInstance();
			final boolean lastDecommentFlag = instance.getDecommentable();
			// For the decomment tag in TEXT mode or on a non-IMAGE post, a not-available dialog is
			// shown and nothing toggles. If decomment was off, the tag is not selected and fewer
			// than 3 tags are selected, a confirm dialog runs first. Its OK sets the flag in both
			// PostInfoHolder and preferences, then toggles. Any other case falls through to a
			// direct toggle.
			if("|decomment".equalsIgnoreCase(tag.tagName)) {
				if(PostCommitActivity.PostMode.TEXT == instance.getPostMode()
						|| PostType.IMAGE != instance.getPostType()) {
					new AlertDialogFragment.Builder(owner)
							.setMessage(R.string.dialog_decomment_not_available)
							.setSimplePositiveButton()
							.show();
					return;
				} else {
					final boolean currentShowCheckBox = selectedTagList.contains(tag); 
					if(!lastDecommentFlag
							&& !currentShowCheckBox
							&& selectedTagList.size() < 3) {
						new AlertDialogFragment.Builder(owner)
							.setTitle(R.string.postcommit_decomment)
							.setMessage(R.string.dialog_decomment_on)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									instance.setDecommentable(true);
									PreferencesUtils.setValue(owner, "lastDecommentFlag", true);
									onToggle(v, tag);
								}
							})
							.setSimpleNegativeButton()
							.show();
						return;
					}
				}
			}
			// 선택/해제 상태를 업데이트
			onToggle(v, tag);
		}
		
		// The listener's result sets this slot's checkmark at once. notifyDataSetChanged then
		// rebinds every row, so all checkmarks match selectedTagList again.
		private void onToggle(View v, Tag tag) {
			boolean showCheckBox = onTagListener.onTagClicked(selectedTagList, tag);
			ImageView selectIcon = (ImageView) v.findViewById(R.id.tag_sel_btn);
			selectIcon.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
			notifyDataSetChanged();
		}
	};

	private static final class ObjViewHolder {
		/**
		 * Fixed at four, one per slot in a row.
		 */
		ItemHolder[] itemHolderList = new ItemHolder[4];
	}

	private static final class ItemHolder {
		View parentView;
		ImageView tagImage;
		ImageView selectIcon;
	}
}
