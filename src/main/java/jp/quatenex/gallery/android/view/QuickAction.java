/*
 * Builds a focusable popup around a white linear track, appends one centred text view per
 * ActionItem and drops the popup below an anchor view. actionItems and itemViews grow together and
 * stay index-aligned, and both the tap handler and select rely on that. A tap marks only its own
 * index as selected in both lists, reports the position and sort id to the listener, then
 * dismisses the popup.
 */
package jp.quatenex.gallery.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.gallery.android.enums.SortType;

/**
 * A popup of action items shown below an anchor view; a tap on an item selects it, tells the
 * listener and closes the popup.
 */
public class QuickAction {

	/**
	 * Any orientation value other than VERTICAL gives a horizontal track.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public static interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, SortType actionId);
	}

	private final Context context;
	private final PopupWindow popupWindow;
	private final LinearLayout track;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private final List<TextView> itemViews = new ArrayList<TextView>();
	private OnActionItemClickListener onActionItemClickListener;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		track.setBackgroundColor(Color.WHITE);
		popupWindow = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The transparent background together with outside touch lets a touch outside the popup
		// close it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		// The position is taken before the add, so it equals this item's index in both lists,
		// which the click handler later uses.
		final int pos = actionItems.size();
		actionItems.add(item);

		TextView view = new TextView(context);
		view.setText(item.getTitle());
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER);
		// 12 dp in pixels, e.g. 24 px at density 2.0.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		if (item.getIcon() != null) {
			view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		}
		if (item.getBackgroundImg() != 0) {
			view.setBackgroundResource(item.getBackgroundImg());
		}
		// The view starts from the item's flag; later changes to that flag reach the view only
		// through select.
		view.setSelected(item.isSelected());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(pos);
				// The listener may be unset; the selection still changes and the popup still
				// closes.
				if (onActionItemClickListener != null) {
					onActionItemClickListener.onItemClick(QuickAction.this, pos, actionItems.get(pos).getActionId());
				}
				popupWindow.dismiss();
			}
		});
		itemViews.add(view);
		track.addView(view);
	}

	private void select(int pos) {
		for (int i = 0; i < actionItems.size(); i++) {
			actionItems.get(i).setSelected(i == pos);
			itemViews.get(i).setSelected(i == pos);
		}
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.onActionItemClickListener = listener;
	}

	public void show(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}
}
