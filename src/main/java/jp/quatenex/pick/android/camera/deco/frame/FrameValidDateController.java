/*
 * Places expiry-date labels over frame thumbnails in a horizontal frame list and keeps them lined
 * up as the list scrolls and as frame sets open or close. Each tracked model maps to a TextView in
 * the container plus its x position in list content coordinates. The first show or onItemVisible
 * call runs init, which records the list's top and a status bar estimate; measureFrameThumb later
 * sets the labels' top padding. onScroll moves every label by padding, show and hide shift the
 * labels to the right of a frame set by its sub-frame width, and activate and deactivate switch
 * their visibility.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.ThumbResourceInfo;
import jp.quatenex.pick.android.camera.resource.model.Frame;
import jp.quatenex.pick.camera.R;

public class FrameValidDateController {

	private Activity owner;
	private ViewFindableById viewFindableById;
	private ViewGroup containerView;
	private HorizontalListView listView;
	private int statusBarHeight;
	private int frameListTop, validDateTopPadding, thumbSizeWithGap;
	/**
	 * Becomes true only when init finds both the list and the thumbnail container; until then init
	 * is retried on each show.
	 */
	private Boolean inited = false;
	private HashMap<FramePropertyModel, ValidDateObject> validDateMap = new HashMap<FramePropertyModel, ValidDateObject>();
	private DecoModel decoModel;
	/**
	 * Labels added while this is true are made visible at once. Otherwise they keep the layout's
	 * own visibility until activate.
	 */
	boolean activated = false;
	
	public FrameValidDateController(Activity owner, ViewFindableById viewFindableById, DecoModel decoModel) {
		this.owner = owner;
		this.viewFindableById = viewFindableById;
		this.containerView = (ViewGroup) viewFindableById.findViewById(R.id.frame_valid_date_container);
		this.decoModel = decoModel;
	}
	
	private void init() {
		listView = (HorizontalListView) viewFindableById.findViewById(R.id.frame_list);
		View frameThumb = viewFindableById.findViewById(R.id.thumb_container);
		
		if(listView == null || frameThumb == null) {
			return;
		}
		
		Rect r = new Rect();
	    listView.getGlobalVisibleRect(r);
	    frameListTop = r.top;
	    
	    float scale = owner.getResources().getDisplayMetrics().density;
	    // Status bar height is estimated as 25dp rounded up; for example, density 3.0 gives 75 px.
	    statusBarHeight = (int)Math.ceil(25 * scale);
	    
	    inited = true;
	}

	public void onScroll(int dx) {
		if(!inited || validDateMap.isEmpty()) {
			return;
		}
		
		// Top padding starts at 0, so the first scroll measures it. If the list still sits below
		// the thumbnail bottom after measuring, labels are not moved.
		if (frameListTop > validDateTopPadding) {
			measureFrameThumb();
			if (frameListTop > validDateTopPadding) {
				return;
			}
		}
		
		for (FramePropertyModel frameProperty : validDateMap.keySet()) {
			ValidDateObject validDateObj = validDateMap.get(frameProperty);
			// absPosition already includes the scroll at the time the label was added, so dx is
			// subtracted as a total offset. For example, absPosition 352 with dx 300 gives a
			// padding of 52.
			int newPosition = validDateObj.absPosition - dx;
			
			validDateObj.view.setPadding(newPosition, validDateTopPadding, 0, 0);
			
			View p = ((View)validDateObj.view.getParent());
			// Laying out again to the parent's size makes the new padding take effect without
			// waiting for a layout pass.
			validDateObj.view.layout(0, 0, p.getWidth(), p.getHeight());
		}
	}

	private void measureFrameThumb() {
		int itemGap = owner.getResources().getDimensionPixelSize(R.dimen.frame_item_gap);
		ThumbResourceInfo info = decoModel.getAspectRatio().getFrameThumbInfo();
		thumbSizeWithGap = info.thumbBgWidth + itemGap;
		
		Rect r = new Rect();
		View frameThumb = viewFindableById.findViewById(R.id.thumb_container);
		if (frameThumb != null) {
			frameThumb.getGlobalVisibleRect(r);
			// Top padding is the thumbnail container's on-screen bottom minus the status bar
			// estimate. If the container cannot be found, the previous value is kept.
			validDateTopPadding = r.bottom - statusBarHeight;
		}
	}
	
	public void onItemVisible(FramePropertyModel frameProperty, View v, int position) {
		// Only models that are not yet tracked are added. The Nothing change type gives a zero
		// shift, so the other labels stay put.
		if(!validDateMap.containsKey(frameProperty)) {
			if(!inited) {
				init();
			}
			addValidDate(frameProperty, v, position);
			adjustPosition(frameProperty, ListChangeType.Nothing);
		}
	}

	public void show(FramePropertyModel frameProperty, View thumbView, int position) {
		if(!inited) {
			init();
		}

		// The model's frame set is opening, so labels to its right move right by its sub-frame
		// width.
		addValidDate(frameProperty, thumbView, position);
		adjustPosition(frameProperty, ListChangeType.Add);
	}
	
	private void addValidDate(FramePropertyModel frameProperty, View thumbView, int position) {
		
		ValidDateObject addObj = new ValidDateObject();
		addObj.view = (TextView) owner.getLayoutInflater().inflate(R.layout.camera_frame_valid_date_text_layout, null);
		containerView.addView(addObj.view);
		
		if(activated) {
			addObj.view.setVisibility(View.VISIBLE);
		}
		
		setValidDateText(frameProperty, addObj.view);
		
		// Needs a successful init, since listView is read here.
		int leftPadding = listView.getItemGap() + thumbView.getPaddingLeft();
		
		addObj.absPosition = listView.getScrollXPosition();
		int left = thumbView.getLeft() + leftPadding;
		// Position = list scroll + thumb left + item gap + thumb left padding. For example, 300 +
		// 40 + 8 + 4 = 352, while the initial padding is the view-relative 52.
		addObj.absPosition += left;
		
		addObj.view.setPadding(left, validDateTopPadding, 0, 0);
		
		validDateMap.put(frameProperty, addObj);
		
	}

	private void setValidDateText(FramePropertyModel frameProperty, TextView textView) {
		
		// The item must be a Frame with an expiry date.
		Frame frameset = (Frame) frameProperty.item;
		
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(frameset.expiredDate);
    	// English locale keeps the "yyyy-MM-dd" date in ASCII digits before it is put into the
    	// localized string.
    	SimpleDateFormat validSimpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    	String validFormat = validSimpleDate.format(calendar.getTime());
    	String validStr = String.format(owner.getString(R.string.available_days_grid), validFormat);
    	textView.setText(validStr);
	}

	public void hide(FramePropertyModel frameProperty) {
		// The shift runs before removal because it needs this model's stored position. The model
		// must have been shown first.
		adjustPosition(frameProperty, ListChangeType.Remove);
		
		ValidDateObject removeValidDateObj = validDateMap.remove(frameProperty);
		containerView.removeView(removeValidDateObj.view);
	}

	private void adjustPosition(FramePropertyModel frameProperty, ListChangeType changeType) {
		ValidDateObject offsetValidDateObj = validDateMap.get(frameProperty);
		
		int subFrameLen = frameProperty.getSubFrameSize();
		// Only frame sets with sub-frames move other labels, and only labels lying further right
		// than this one.
		if(subFrameLen > 0) {
			int itemGap = owner.getResources().getDimensionPixelSize(R.dimen.frame_item_gap);
			thumbSizeWithGap = decoModel.getAspectRatio().getFrameThumbInfo().thumbBgWidth + itemGap;
			for (FramePropertyModel property : validDateMap.keySet()) {
				ValidDateObject validDateObj = validDateMap.get(property);
				if(validDateObj.absPosition > offsetValidDateObj.absPosition) {
					// Shift = (thumb width + gap) × sub-frame count × multiplier. For example, a
					// 100 px width, a 10 px gap and 3 sub-frames give +330 on Add and −330 on
					// Remove.
					int adjustingAmount = changeType.getAdjustingAmount(thumbSizeWithGap, subFrameLen);
					
					validDateObj.absPosition += adjustingAmount;
					int newPaddingLeft = validDateObj.view.getPaddingLeft() + adjustingAmount;
					validDateObj.view.setPadding(newPaddingLeft, validDateTopPadding, 0, 0);
				}
			}
		}
	}
	
	private enum ListChangeType {
		Add(1), Remove(-1), Nothing(0);
		
		private final int multiplier;
		
		ListChangeType(int multiplier) {
			this.multiplier = multiplier;
		}
		private int getAdjustingAmount(int thumbSizeWithGap, int subFrameLen) {
			return thumbSizeWithGap * subFrameLen * multiplier;
		}
	}
	
	public void activate() {
		activated = true;
		// Brings the container in front so the labels draw above its sibling views.
		containerView.bringToFront();
		
		for (FramePropertyModel frameProperty : validDateMap.keySet()) {
			ValidDateObject validDateObj = validDateMap.get(frameProperty);
			validDateObj.view.setVisibility(View.VISIBLE);
		}
	}
	
	public void deactivate() {
		activated = false;
		
		for (FramePropertyModel frameProperty : validDateMap.keySet()) {
			ValidDateObject validDateObj = validDateMap.get(frameProperty);
			validDateObj.view.setVisibility(View.GONE);
		}
	}
	
	public void onRotationEnded() {
		if(!inited) {
			return;
		}
		
		// For any ratio other than 1:1, all labels are dropped and the padding is zeroed, so the
		// next scroll measures it again. For 1:1, nothing changes.
		if(decoModel.getAspectRatio() != AspectRatio.ONE_TO_ONE) {
			validDateTopPadding = 0;
			reset();
			return;
		}
		
	}

	public void reset() {
		// inited is left as is, so the list measurements taken by init are kept.
		containerView.removeAllViews();
		validDateMap.clear();
	}
	
	private class ValidDateObject {
		/**
		 * absPosition is in list content coordinates, so it stays the same as the list scrolls.
		 */
		TextView view;
		int absPosition;
	}
}
