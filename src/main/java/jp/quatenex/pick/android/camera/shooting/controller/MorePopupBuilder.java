/*
 * Fills a popup with rows of up to two buttons taken in order from a queue of menu types. build()
 * drains the queue into MoreRow pairs, then inflates one row view per pair into the popup's first
 * child, replacing its children. Each button is registered in the shared menu-type map and passes
 * clicks to its menu type with the shared listener. The last orientation given to setOrientation
 * is kept so buttons created afterwards start rotated to match, while rows already built are
 * rotated directly.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.camera.shooting.controller.TopBtnBuilder.MenuType;
import jp.quatenex.pick.android.camera.shooting.view.TopOnClickListener;
import jp.quatenex.pick.android.common.widget.Rotatable;
import jp.quatenex.pick.android.common.widget.RotatableButton;
import jp.quatenex.pick.camera.R;

public class MorePopupBuilder implements Rotatable {

	private Resources resources;
	private View morePopupView;
	private TopOnClickListener topOnClickListener;
	private HashMap<MenuType, View> menuTypeAndBtnMap;
	private Queue<MenuType> menuQueue;

	public MorePopupBuilder(View morePopupView, TopOnClickListener topOnClickListener, HashMap<MenuType, View> menuTypeAndBtnMap, Queue<MenuType> menuQueue) {
		// Rows go into the first child of the passed view, not the view itself; resources come
		// from the outer view.
		this.morePopupView = ((ViewGroup) morePopupView).getChildAt(0);
		this.resources = morePopupView.getResources();
		this.topOnClickListener = topOnClickListener;
		this.menuTypeAndBtnMap = menuTypeAndBtnMap;
		this.menuQueue = menuQueue;
	}

	/**
	 * Rows in display order; buildView reads its size to spot the last row.
	 */
	ArrayList<MoreRow> items = new ArrayList<MorePopupBuilder.MoreRow>();

	public void build() {
		// Pairs menu types in queue order; an odd count leaves a final row with only a left
		// button. Example: five types give rows (1,2), (3,4) and (5, none).
		while (menuQueue.size() > 0) {
			if (menuQueue.size() == 1) {
				items.add(new MoreRow(new MoreBtnHolder(menuQueue.poll()), null));
				break;
			} else {
				items.add(new MoreRow(new MoreBtnHolder(menuQueue.poll()), new MoreBtnHolder(menuQueue.poll())));
			}
		}
		
		ViewGroup view  = (ViewGroup) morePopupView;
		view.removeAllViews();
		for (int i = 0; i < items.size(); ++i) {
			view.addView(buildView(i, view));
		}
		view.invalidate();
	}
	
	/**
	 * Inflates one row and wires its buttons. The first row gets the dedicated top margin and the
	 * last row the bottom margin with its separator hidden; a single row gets both.
	 */
	private View buildView(int index, ViewGroup parent) {
		Context context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.camera_preview_more_popup_row, null);

		{
		   LinearLayout btnContainer = (LinearLayout) view.findViewById(R.id.row_btn_container);
		   LayoutParams layoutParams = (LayoutParams) btnContainer.getLayoutParams(); 
		   int topMargin = layoutParams.topMargin;
		   if (index == 0) {
			   topMargin = resources.getDimensionPixelSize(R.dimen.more_first_item_top_padding);
		   }
		   int bottomMargin = layoutParams.bottomMargin;
		   if (index == items.size() - 1) {
			   bottomMargin = resources.getDimensionPixelSize(R.dimen.more_last_item_bottom_padding);
			   view.findViewById(R.id.row_seperator).setVisibility(View.GONE);
		   }
		   layoutParams.setMargins(layoutParams.leftMargin, topMargin, layoutParams.rightMargin, bottomMargin);
		}
		
		MoreRow moreRow = items.get(index);
		RotatableButton leftBtn = (RotatableButton) view.findViewById(R.id.left_btn);
		updateBtn(leftBtn, moreRow.leftBtnHolder);
		
		RotatableButton rightBtn = (RotatableButton) view.findViewById(R.id.right_btn);
		// A row without a right item hides the right button and the separator between the buttons.
		if (moreRow.rightBtnHolder == null) {
			rightBtn.setVisibility(View.GONE);
			view.findViewById(R.id.btn_seperator).setVisibility(View.GONE);
		} else {
			updateBtn(rightBtn, moreRow.rightBtnHolder);
		}
		
		return view;
	}
	
	private void updateBtn(RotatableButton btn, MoreBtnHolder moreBtnHolder) {
		// Binding the holder to its button lets later orientation changes reach it; the map entry
		// replaces any earlier view stored for this menu type.
		moreBtnHolder.btn = btn;
		menuTypeAndBtnMap.put(moreBtnHolder.menuType, btn); //// 외부에서 업데이트..
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moreBtnHolder.menuType.onClick(topOnClickListener);
			}
		});

		/// 잊지말고 orientation updating
		btn.setOrientation(orientation, false);
	}

	/**
	 * One popup row; the left holder is required, the right one may be null.
	 */
	private static class MoreRow implements Rotatable {
		public MoreBtnHolder leftBtnHolder;
		public MoreBtnHolder rightBtnHolder;

		public MoreRow(MoreBtnHolder leftBtnHolder, MoreBtnHolder rightBtnHolder) {
			AssertException.assertNotNull(leftBtnHolder);
			this.leftBtnHolder = leftBtnHolder;
			this.rightBtnHolder = rightBtnHolder;
		}
		
		public void setOrientation(int orientation, boolean animation) {
			leftBtnHolder.setOrientation(orientation, animation);
			if (rightBtnHolder != null) {
				rightBtnHolder.setOrientation(orientation, animation);
			}
		}
	}
	/**
	 * btn stays null until updateBtn binds it, so earlier rotation requests are ignored here; the
	 * builder's stored orientation covers them.
	 */
	public static class MoreBtnHolder implements Rotatable {
		public RotatableButton btn;
		public MenuType menuType;

		public MoreBtnHolder(MenuType menuType) {
			this.menuType = menuType;
		}
		
		@Override
		public void setOrientation(int orientation, boolean animation) {
			if (btn != null) {
				btn.setOrientation(orientation, animation);
			}
		}
	}

	/**
	 * Last orientation given to setOrientation, 0 until the first call; applied to each button as
	 * it is created.
	 */
	int orientation;
	@Override
	public void setOrientation(int orientation, boolean animation) {
		this.orientation = orientation;

		for (MoreRow moreRow : items) {
			moreRow.setOrientation(orientation, animation);
		}
	}
}
