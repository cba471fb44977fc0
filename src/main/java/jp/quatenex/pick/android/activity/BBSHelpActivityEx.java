/*
 * Help activity that keeps the view given to setContentView and, after the base onCreate has run,
 * finds the first TextView in that tree depth-first and restyles it and its parent as a title bar.
 */
package jp.quatenex.pick.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.quatenex.common.android.bbshelp.BBSHelpActivity;
import jp.quatenex.common.android.bbshelp.BBSHelpSettingInfo;
import jp.quatenex.common.android.bbshelp.limited.DefaultPageLoading;
import jp.quatenex.pick.R;

public class BBSHelpActivityEx extends BBSHelpActivity {
	private ViewGroup root = null; 

	/**
	 * Launches this subclass rather than the base activity, with a new DefaultPageLoading.
	 */
	public static void startActivity(Context context, BBSHelpSettingInfo settingInfo) {
		startActivity(context, BBSHelpActivityEx.class, settingInfo, new DefaultPageLoading());
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// root is set only if the base onCreate called setContentView(View); without that call the
		// tree is left unstyled.
		if (root != null) {
			recursiveFind(root);
		}
	}
	
	@Override
	public void setContentView(View view) {
		// The cast throws ClassCastException if the view is not a ViewGroup.
		root = (ViewGroup) view;
		super.setContentView(view);
	}

	// Styles the first TextView found as the title; returns true once it has been found
	private boolean recursiveFind(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup children = (ViewGroup)view;
			int count = children.getChildCount();
			for (int idx=0; idx<count ;++idx) {
				View child = children.getChildAt(idx);
				// Children are searched in index order and the walk stops at the first TextView
				// found, so later ones keep their look.
				if (true == recursiveFind(child)) {
					return true;
				}
			}
			
		} else if (view instanceof TextView) {
			TextView titleTextView = (TextView)view;
			// CENTER (0x11) ORed with LEFT (0x03) gives 0x13, so the text is left aligned and
			// vertically centered.
			titleTextView.setGravity(Gravity.CENTER | Gravity.LEFT);
			titleTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.titleLayout_left_margin),0,0,0);
			titleTextView.setTextAppearance(this, R.style.commonTitleText);
			titleTextView.setShadowLayer(1, 0, 2, 0xFF9F393A);
			
			// The parent must be a ViewGroup with layout params, and only its height is replaced.
			ViewGroup titleLayout = (ViewGroup)titleTextView.getParent();
			ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
			layoutParams.height = getResources().getDimensionPixelSize(R.dimen.titleLayout_height);
			titleLayout.setLayoutParams(layoutParams);
			
			return true;
		}
		
		return false;
	}

}
