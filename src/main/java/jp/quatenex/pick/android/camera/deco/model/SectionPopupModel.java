/*
 * Builds the rows of a section popup menu, and each model pairs a row kind (text and icon
 * resources) with a click handler. makeSectionPopupTypes assembles the row list. getView and
 * getViewHeight both take that same list to decide whether this row is the last, which hides its
 * separator and drops the separator height.
 */
package jp.quatenex.pick.android.camera.deco.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quatenex.pick.R;

public class SectionPopupModel {
	public static enum SectionPopupType {
		FOLD(R.string.close_section, R.drawable.camera_list_dropicon_fold),
		EDIT(R.string.edit_section, R.drawable.camera_list_dropicon_arrow),
		INTRO(R.string.intro_section, R.drawable.camera_list_dropicon_question),
		WEBSITE(R.string.website_section, R.drawable.camera_list_dropicon_hp),
		DELETE(R.string.delete_section, R.drawable.camera_list_dropicon_delete),
		DETAIL(R.string.detail_section, R.drawable.camera_list_dropicon_detail),;

		SectionPopupType(int textString, int iconDrawable) {
			this.textString = textString;
			this.iconDrawable = iconDrawable;
		}

		public int textString;
		public int iconDrawable;
	}

	private final SectionPopupType sectionPopupType;
	private final View.OnClickListener onClickListener;

	public SectionPopupModel(SectionPopupType sectionPopupType, View.OnClickListener onClickListener) {
		this.sectionPopupType = sectionPopupType;
		this.onClickListener = onClickListener;
	}

	/**
	 * Null arguments are skipped, so callers can pass a row conditionally as null, and the order
	 * of the rest is kept.
	 */
	public static ArrayList<SectionPopupModel> makeSectionPopupTypes(SectionPopupModel... sectionPopupModels) {
		ArrayList<SectionPopupModel> sectionPopupTypes = new ArrayList<SectionPopupModel>();
		for (SectionPopupModel each : sectionPopupModels) {
			if (each != null) {
				sectionPopupTypes.add(each);
			}
		}
		return sectionPopupTypes;
	}

	public View getView(Context context, ArrayList<SectionPopupModel> sectionPopupModels) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, so the root's layout parameters from the XML are not applied
		// at this point.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.camera_section_popup_common_layout, null);
		View sectionPopupRelativeLayout = layout.findViewById(R.id.section_popup_relative_view);
		sectionPopupRelativeLayout.setOnClickListener(onClickListener);
		TextView textView = (TextView) layout.findViewById(R.id.section_popup_common_text_view);
		textView.setText(sectionPopupType.textString);
		ImageView iconImageView = (ImageView) layout.findViewById(R.id.section_popup_common_image_view);
		iconImageView.setImageResource(sectionPopupType.iconDrawable);
		View separatorView = layout.findViewById(R.id.section_popup_common_separator_view);
		separatorView.setVisibility(isLastView(sectionPopupModels) ? View.GONE : View.VISIBLE);
		return layout;
	}

	private boolean isLastView(ArrayList<SectionPopupModel> sectionPopupModels) {
		// Compares by reference against the final element, so this instance must be the very
		// object stored in the list. An empty list throws IndexOutOfBoundsException.
		return sectionPopupModels.get(sectionPopupModels.size() - 1) == this;
	}

	public int getViewHeight(int middleViewHeight, int separatorViewHeight, ArrayList<SectionPopupModel> sectionPopupModels) {
		// Mirrors the separator visibility in getView. With a middle height of 48 and a separator
		// of 1, a row that is not last gives 49 and the last row gives 48.
		if (!isLastView(sectionPopupModels)) {
			return middleViewHeight + separatorViewHeight;
		}
		return middleViewHeight;
	}
}
