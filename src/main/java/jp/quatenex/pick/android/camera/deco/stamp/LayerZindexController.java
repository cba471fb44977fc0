/*
 * Lets the user move the focused stamp one visible layer up or down among the stamp and brush
 * views, using the child order of the stamp parent layout as the z-order, with later children on
 * top. Each move reorders the views, rebuilds the controller's stamp list from that order, raises
 * the transform handler and bottom layout back above the layers, and pushes an undo command unless
 * the move is an undo replay. The up and down buttons are enabled only when such a move is
 * possible. A separate pair of calls lifts a stamp to the top for a while and then puts it back at
 * its saved position.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.widget.BrushView;
import jp.quatenex.pick.android.camera.deco.helper.ContinualLongPressHelper;
import jp.quatenex.pick.android.camera.deco.stamp.undo.UndoCommand;
import jp.quatenex.pick.android.camera.deco.stamp.undo.UndoZindexCommand;
import jp.quatenex.pick.android.camera.deco.widget.StampImageView;
import jp.quatenex.pick.camera.R;

public class LayerZindexController {

	/**
	 * Marks that no position is saved, so restoreZIndex does nothing until
	 * adjustZIndexTopTemporarily stores an index.
	 */
	private static final int INITIAL_SAVED_ZINDEX = -1;
	private View btnParentLayout;
	private StampController stampController;
	private StampTransformHandler transformHandler;
	private View indexBtnLayout;
	private ImageButton upperBtn;
	private ImageButton lowerBtn;
	private ImageButton foldingBtn;
	private boolean isLiveMode;
	private int savedZIndex = INITIAL_SAVED_ZINDEX;

	/**
	 * Shared by both buttons; each repeat moves the stamp one step, and the return value reports
	 * whether another step the same way is still possible.
	 */
	private ContinualLongPressHelper.OnContinualLongPressListener continualLongPressListener = new ContinualLongPressHelper.OnContinualLongPressListener() {

		public boolean onContinualLongPress(View v) {

			boolean ret = false;

			// The direction comes from which button fired; any view other than upperBtn counts as
			// the lower button.
			final boolean isUpperBtn = (v == upperBtn ? true : false);

			LayerZindexController.this.adjustFocusedStampZindex(isUpperBtn, false);

			List<View> baseViewList = getZindexAdjustableViewList();

			boolean isAvailToUpperBtn = isZindexAdjustable(stampController.focusedStamp, true, baseViewList);
			boolean isAvailToLowerBtn = isZindexAdjustable(stampController.focusedStamp, false, baseViewList);

			if (isUpperBtn) {
				ret = isAvailToUpperBtn;
			} else {
				ret = isAvailToLowerBtn;
			}

			return ret;
		}

		// The button state is refreshed 200 ms after the press ends, through a Handler bound to
		// the calling thread's looper.
		public void onContinualLongPressEnded() {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateZindexBtnState();
				}
			}, 200);
		}
	};

	public LayerZindexController(ViewFindableById el, StampController stampController, StampTransformHandler stampTransformHandler, boolean isLiveModeParam) {
		this.stampController = stampController;
		this.transformHandler = stampTransformHandler;
		this.isLiveMode = isLiveModeParam;

		btnParentLayout = el.findViewById(R.id.zindex_btn_parent_layout);

		indexBtnLayout = el.findViewById(R.id.zindex_control_btn_layout);
		upperBtn = (ImageButton) el.findViewById(R.id.zindex_upper_btn);

		// Each button gets its own helper, registered with the same listener and the same interval
		// argument of 200.
		new ContinualLongPressHelper().register(upperBtn, continualLongPressListener, 200);
		upperBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				adjustFocusedStampZindex(true, false);
				updateZindexBtnState();
			}
		});

		lowerBtn = (ImageButton) el.findViewById(R.id.zindex_lower_btn);

		new ContinualLongPressHelper().register(lowerBtn, continualLongPressListener, 200);
		lowerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adjustFocusedStampZindex(false, false);
				updateZindexBtnState();
			}
		});

		foldingBtn = (ImageButton) el.findViewById(R.id.zindex_folding_btn);

		foldingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickFoldingBtn();
			}
		});
	}

	/**
	 * Disabling also folds the index panel and resets the folding icon, so the panel shows as
	 * folded the next time it is enabled.
	 */
	void setEnabled(boolean enabled) {
		updateZindexBtnState();

		if (!enabled) {
			indexBtnLayout.setVisibility(View.GONE);
			foldingBtn.setImageResource(R.drawable.edit_icon_layer_normal);
			btnParentLayout.setVisibility(View.GONE);
		} else {
			btnParentLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the index panel; the selected icon depends on live mode, while the folded icon is
	 * the same in both modes.
	 */
	private void onClickFoldingBtn() {
		updateZindexBtnState();

		if (indexBtnLayout.getVisibility() == View.GONE) {
			indexBtnLayout.setVisibility(View.VISIBLE);
			int res = this.isLiveMode ? R.drawable.edit_icon_layer_selected_live : R.drawable.edit_icon_layer_selected;
			foldingBtn.setImageResource(res);
		} else {
			indexBtnLayout.setVisibility(View.GONE);
			foldingBtn.setImageResource(R.drawable.edit_icon_layer_normal);
		}
	}

	/**
	 * Raises the grandparent of the button layout, not the layout itself.
	 */
	void bringToFront() {
		final View btnParentParentLayout = (View) btnParentLayout.getParent();
		btnParentParentLayout.bringToFront();
	}

	public void updateZindexBtnState() {

		List<View> baseViewList = getZindexAdjustableViewList();

		lowerBtn.setEnabled(isZindexAdjustable(stampController.focusedStamp, false, baseViewList));
		upperBtn.setEnabled(isZindexAdjustable(stampController.focusedStamp, true, baseViewList));
	}

	/**
	 * isUndoCommand is true when an undo replays the move, so no new command is pushed; nothing
	 * happens when the focused stamp cannot move that way.
	 */
	public void adjustFocusedStampZindex(boolean upsize, boolean isUndoCommand) {


		List<View> baseViewList = getZindexAdjustableViewList();

		StampObject targetedStamp = stampController.focusedStamp;
		if (isZindexAdjustable(targetedStamp, upsize, baseViewList)) {

			// The view order is changed first, because the stamp list is rebuilt from the
			// reordered view list.
			List<View> reOrderedViewList = reorderViewsForZindex(targetedStamp, upsize, baseViewList);
			reorderStampListForZindex(upsize, reOrderedViewList);

			// Each view is sent to the front during reordering, which leaves the layers above the
			// handler and bottom layout, so both are raised again.
			transformHandler.stampHandler.bringToFront();

			stampController.bringToFrontBottomLayout();

			if (!isUndoCommand) {
				UndoCommand zIndexUndoCommand = new UndoZindexCommand(stampController, this, targetedStamp, upsize);
				stampController.pushCommandStack(zIndexUndoCommand);
			}
		}
	}

	/**
	 * Only moves the stamp when a visible layer lies above it, and saves its index in the
	 * adjustable list, not its child index in the parent.
	 */
	public void adjustZIndexTopTemporarily(StampObject stampObj) {
		if (stampObj == null) {
			return;
		}

		List<View> baseViewList = getZindexAdjustableViewList();
		if (isZindexAdjustable(stampObj, true, baseViewList)) {
			savedZIndex = baseViewList.indexOf(stampObj.stampImageView);
			stampObj.stampImageView.bringToFront();
			transformHandler.stampHandler.bringToFront();
		}
	}

	/**
	 * Restores only while the stamp is still the topmost adjustable view; for example, with [A, B,
	 * S] and a saved index of 0, S is put back to give [S, A, B]. The saved index is then cleared.
	 */
	public void restoreZIndex(StampObject stampObj) {
		if (savedZIndex == INITIAL_SAVED_ZINDEX) {
			return;
		}

		List<View> baseViewList = getZindexAdjustableViewList();

		View lastView = baseViewList.get(baseViewList.size() - 1);
		if (lastView != stampObj.stampImageView) {
			return;
		}

		baseViewList.remove(lastView);
		baseViewList.add(savedZIndex, lastView);

		// Sending every view to the front in list order rebuilds the parent's child order so that
		// it matches the list.
		for (View view : baseViewList) {
			view.bringToFront();
			view.invalidate();
		}
		transformHandler.stampHandler.bringToFront();
		savedZIndex = INITIAL_SAVED_ZINDEX;
	}

	/**
	 * Moves the stamp past the nearest visible layer in the chosen direction, skipping hidden
	 * stamps and empty brushes. Upward example: [S, b(hidden), C] starts the scan at index 1,
	 * stops at 2, removes S and inserts it at 2, giving [b, C, S].
	 */
	private List<View> reorderViewsForZindex(StampObject stamp, boolean adjustUpward, List<View> baseViewList) {

		final int baseLayoutViewListSize = baseViewList.size();

		final int targetStampViewIndex = baseViewList.indexOf(stamp.stampImageView);
		int swappingViewIndex = -1;

		if (adjustUpward) {
			swappingViewIndex = targetStampViewIndex + 1;
			while (swappingViewIndex < baseLayoutViewListSize) {
				if (isVisibleViewInViewList(baseViewList, swappingViewIndex)) {
					break;
				}
				swappingViewIndex = swappingViewIndex + 1;
			}
		} else {
			swappingViewIndex = targetStampViewIndex - 1;
			// The downward scan checks indexes down to 1 only; if none of them is visible, the
			// stamp lands at index 0.
			while (swappingViewIndex > 0) {
				if (isVisibleViewInViewList(baseViewList, swappingViewIndex)) {
					break;
				}
				swappingViewIndex = swappingViewIndex - 1;
			}
		}

		// Removing the stamp first shifts the later indexes down by one, so inserting at the found
		// index places it just past that layer in either direction.
		baseViewList.remove(targetStampViewIndex);
		baseViewList.add(swappingViewIndex, stamp.stampImageView);

		for (View view : baseViewList) {
			view.bringToFront();
			view.invalidate();
		}

		return baseViewList;
	}

	private void reorderStampListForZindex(boolean adjustUpward, List<View> reOrderedViewList) {

		// the stamp list is ordered topmost first, the reverse of the view order
		ArrayList<StampObject> reorderedStampList = new ArrayList<StampObject>();
		// Brush views and stamp views without a matching StampObject are left out of the rebuilt
		// list.
		for (View view : reOrderedViewList) {
			if (view instanceof StampImageView) {
				StampObject stampObj = getStampObjByView(view);
				if (stampObj != null) {
					reorderedStampList.add(0, stampObj);
				}
			}
		}

		stampController.stampList.clear();
		stampController.stampList.addAll(reorderedStampList);
	}

	/**
	 * Returns a new list on each call, so callers can reorder it without changing the layout's
	 * children.
	 */
	List<View> getZindexAdjustableViewList() {
		ArrayList<View> zIndexAdjustableList = new ArrayList<View>();

		final ViewGroup parentLayout = stampController.getLayoutHolder().getParentLayout();
		final int parentChildViewCount = parentLayout.getChildCount();

		for (int i = 0; i < parentChildViewCount; i++) {
			View childView = parentLayout.getChildAt(i);
			if (childView instanceof StampImageView || childView instanceof BrushView) {
				zIndexAdjustableList.add(childView);
			}
		}
		return zIndexAdjustableList;
	}

	/**
	 * Finds the StampObject by identity of its image view; returns null for brush views or unknown
	 * views.
	 */
	private StampObject getStampObjByView(View v) {

		if (v instanceof StampImageView) {
			Iterator<StampObject> baseStampItr = stampController.stampList.iterator();
			while (baseStampItr.hasNext()) {
				StampObject stamp = baseStampItr.next();
				if (stamp.stampImageView == v) {
					return stamp;
				}
			}
		}

		return null;
	}

	/**
	 * False when there is no stamp, only one layer, the stamp's view is not in the list, or the
	 * stamp is already at the end in that direction; otherwise there must be a visible layer
	 * beyond it.
	 */
	private boolean isZindexAdjustable(StampObject stamp, boolean upward, List<View> baseViewList) {

		if (stamp == null) {
			return false;
		}

		if (baseViewList.size() == 1) {
			return false;
		}

		int targetStampViewIndex = baseViewList.indexOf(stamp.stampImageView);
		if (targetStampViewIndex == -1) {
			return false;
		}

		int baseLayoutViewListSize = baseViewList.size();

		if ((upward && targetStampViewIndex == baseLayoutViewListSize - 1) || (!upward && targetStampViewIndex == 0)) {
			return false;
		}

		return isAvailableZindexSwap(upward, targetStampViewIndex, baseViewList);
	}

	private boolean isAvailableZindexSwap(boolean upward, int targetStampViewIndex, List<View> baseViewList) {

		if (upward) {
			for (int i = targetStampViewIndex + 1; i < baseViewList.size(); i++) {
				if (isVisibleViewInViewList(baseViewList, i)) {
					return true;
				}
			}
		} else {
			for (int i = targetStampViewIndex - 1; i >= 0; i--) {
				if (isVisibleViewInViewList(baseViewList, i)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A brush counts as visible only when it holds brush data; a stamp counts only when it is
	 * known, marked visible and not reserved for deletion.
	 */
	private boolean isVisibleViewInViewList(List<View> viewList, int index) {
		boolean isVisibleView = false;

		View view = viewList.get(index);
		if (view instanceof BrushView) {
			BrushView brushView = (BrushView) view;
			isVisibleView = brushView.hasBrushData();
		} else {
			StampObject stampObj = getStampObjByView(view);
			isVisibleView = (stampObj != null && stampObj.isVisible && !stampController.deleteReservedList.contains(stampObj));
		}

		return isVisibleView;
	}
}
