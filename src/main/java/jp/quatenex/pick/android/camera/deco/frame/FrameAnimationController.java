/*
 * Runs the fold and unfold animations for frame sets in the horizontal frame list. An unfold
 * slides the existing cells at or past the set to the right to make room. A fold first places
 * static copies of the current thumbnails in the list's parent, behind the list. As the adapter
 * rebinds, runFoldAnimation then slides the cells past the set in from the right over those
 * copies. One shared listener counts running animations. When the last one ends, it notifies the
 * external listener, removes the copies, releases bitmaps of views the adapter no longer holds,
 * resets the state and re-enables touch. setFrameListViewAndParent must be called before any
 * prepare or run call, since they use the list and its parent.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.ThumbResourceInfo;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.camera.R;

public class FrameAnimationController {
	private Activity owner;
	private HorizontalListView listView;
	private DecoModel decoModel;
	private ViewGroup listParentView;
	private FoldingAnimationType foldingAnimationType = FoldingAnimationType.NONE;
	/**
	 * Starts at Integer.MAX_VALUE so that no position compares greater. After an animation ends it
	 * is reset to 0, which is harmless because the type also returns to NONE.
	 */
	private int foldingFrameSetPosition = Integer.MAX_VALUE;
	private int itemGap;
	/**
	 * Count of sub frames being folded or unfolded. Multiplied by an item's width plus gap, it
	 * gives the slide distance.
	 */
	private int foldingSubFrameSize = 0;

	/**
	 * Holds the behind-the-list copies added to the parent during a fold. They are removed and
	 * released on animation end or by stopFoldingAnimation.
	 */
	private HashSet<ImageView> foldingImageViewSet = new HashSet<ImageView>();
	/**
	 * Snapshot of the adapter's image views at animation start, checked against the adapter's sets
	 * when the animation ends.
	 */
	private HashSet<ImageView> prevListImageViewSet = new HashSet<ImageView>();

	private FoldingAnimationListener externalListener;

	public enum FoldingAnimationType {
		FOLD,
		UNFOLD,
		NONE
	}

	public FrameAnimationController(Activity owner, DecoModel decoModel, int itemGap, FoldingAnimationListener listener) {
		this.owner = owner;
		this.itemGap = itemGap;
		this.decoModel = decoModel;
		externalListener = listener;
	}

	public void setFrameListViewAndParent(HorizontalListView listView) {
		this.listView = listView;
		listParentView = (ViewGroup)listView.getParent();
	}

	/**
	 * Blocks touch, then slides every child whose holder position is at or past unfoldPosition.
	 * All of them move by one distance, computed from the first match as (thumbBgWidth + itemGap)
	 * * foldingFrameSize and capped at that child's thumb-to-right-edge gap. With width 100, gap
	 * 10 and 3 sub frames this gives 330. With a list width of 480, child left 200 and frame left
	 * 20, the cap is 480 - 230 = 250, so the cells move 250. If nothing moves, touch is unblocked
	 * at once; otherwise the shared listener unblocks it at the end.
	 */
	public void runUnfoldAnimation(int unfoldPosition, int foldingFrameSize, FrameAdapter adapter) {
		this.listView.setPreventTouchEvent(true);
		this.prevListImageViewSet.addAll(adapter.imageViewSet);
		this.prevListImageViewSet.addAll(adapter.thumbPhotoViewSet);
		this.foldingSubFrameSize = foldingFrameSize;
		this.foldingFrameSetPosition = unfoldPosition;
		this.foldingAnimationType = FoldingAnimationType.UNFOLD;

		int animateTo = 0;
		int childCount = listView.getChildCount();
		boolean runAnimation = false;

		for (int i = 0; i < childCount ; i++) {
			View child = listView.getChildAt(i);
			FrameAdapter.ViewHolder holder = (FrameAdapter.ViewHolder)child.getTag();
			if (holder.position >= unfoldPosition) {
				if (animateTo == 0) {
					ThumbResourceInfo info = decoModel.getAspectRatio().getFrameThumbInfo();
					animateTo = (info.thumbBgWidth + this.itemGap) * foldingFrameSize;

					int childLeft = listView.getWidth() - (itemGap + child.getLeft() + holder.thumbFrame.getLeft());
					if (animateTo > childLeft) {
						animateTo = childLeft;
					}
				}
	            TranslateAnimation ani = new TranslateAnimation(0, animateTo, 0, 0);
	            ani.setDuration(300);
	            ani.setAnimationListener(this.animationListener);
	            child.startAnimation(ani);
	            runAnimation = true;
			}
		}

		if (!runAnimation) {
			this.listView.setPreventTouchEvent(false);
		}
	}

	/**
	 * Does nothing unless the current deco type is FRAME. For each child at or past foldPosition
	 * whose frame view carries a SafeBitmap tag, it adds two views to the list's parent at the
	 * same spot: the photo thumbnail and a copy of the frame. The layout params are FrameLayout
	 * ones, so the parent must accept them.
	 */
	public void prepareFoldAnimation(int foldPosition, SafeBitmap photoThumb, int foldingFrameSize, FrameAdapter adapter) {
		if (this.decoModel.getCurrentDecoType() != DecoType.FRAME) {
			return;
		}
		this.listView.setPreventTouchEvent(true);
		this.prevListImageViewSet.addAll(adapter.imageViewSet);
		this.prevListImageViewSet.addAll(adapter.thumbPhotoViewSet);
		this.foldingSubFrameSize = foldingFrameSize; 
		this.foldingFrameSetPosition = foldPosition;
		this.foldingAnimationType = FoldingAnimationType.FOLD;
		int thumbTop = 0;
		boolean runAnimation = false;
		int childCount = listView.getChildCount();
		for (int i = 0; i < childCount ; i++) {
			View child = listView.getChildAt(i);
			FrameAdapter.ViewHolder holder = (FrameAdapter.ViewHolder)child.getTag();
			if (holder.position < foldPosition) {
			    continue;
			}

			ImageView thumbFrame = holder.thumbFrame;
			ImageView thumbImage = holder.thumbImage;

            SafeBitmap safeBitmap = (SafeBitmap)thumbFrame.getTag(R.id.safe_bitmap_tag);
            if (safeBitmap == null) {
                continue;
            }

			ImageView behindThumbView = new ImageView(this.owner);
			ImageView behindFrameView = new ImageView(this.owner);
			
			ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, behindFrameView);
            ImageCacheHelper.setSafeBtimapInImageView(photoThumb, behindThumbView);

            View thumbContainer = child.findViewById(R.id.thumb_container);
			// The top offset is taken once from the first copied child and reused for all copies,
			// so they line up in one row.
			if (thumbTop == 0) {
				thumbTop = listView.getTop() + child.getTop() + thumbContainer.getTop() + thumbFrame.getTop();
			}
			int thumbLeft = itemGap + child.getLeft() + thumbFrame.getLeft(); 

			FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(thumbFrame.getWidth(), thumbFrame.getHeight());
			frameLp.gravity = Gravity.TOP;
			frameLp.setMargins(thumbLeft, thumbTop, 0, 0);
			behindFrameView.setScaleType(ImageView.ScaleType.FIT_XY);
			behindFrameView.setLayoutParams(frameLp);
			
			FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(thumbImage.getWidth(), thumbImage.getHeight());
			imageLp.gravity = Gravity.TOP;
			imageLp.setMargins(thumbLeft, thumbTop, 0, 0);
			behindThumbView.setScaleType(ImageView.ScaleType.FIT_XY);
			behindThumbView.setLayoutParams(imageLp);
			
			this.listParentView.addView(behindThumbView);
            this.listParentView.addView(behindFrameView);

            foldingImageViewSet.add(behindThumbView);
            foldingImageViewSet.add(behindFrameView);
			runAnimation = true;
		}
		// Raising the list puts the copies behind it, so they show through only where cells have
		// slid away.
		this.listView.bringToFront();
		// With nothing copied, touch is restored and the set position goes back to MAX_VALUE, so
		// runFoldAnimation's position test never passes.
		if (!runAnimation) {
			this.listView.setPreventTouchEvent(false);
			this.foldingFrameSetPosition = Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Called by the adapter for every bound cell, but it acts only during a fold and only for
	 * adapter positions after the set. The start offset uses the frame_item_gap dimension and is
	 * capped at the list width. With width 100, gap 10 and 2 sub frames, a cell slides in from 220
	 * px.
	 */
	public void runFoldAnimation(View v, int position) {
		if (this.foldingAnimationType == FoldingAnimationType.FOLD && position > foldingFrameSetPosition) {

			int itemGap = owner.getResources().getDimensionPixelSize(R.dimen.frame_item_gap);
			ThumbResourceInfo info = decoModel.getAspectRatio().getFrameThumbInfo();
			int animateFrom = (info.thumbBgWidth + itemGap) * foldingSubFrameSize;
			if (animateFrom > listView.getWidth()) {
				animateFrom = listView.getWidth();
			}
			TranslateAnimation ani = new TranslateAnimation(animateFrom, 0, 0, 0);
            ani.setDuration(300);
            ani.setAnimationListener(animationListener);
            v.startAnimation(ani);
		}
	}
	
	public final FoldingAnimationType getAnimationType() {
		return foldingAnimationType;
	}
	
	public final int getFoldingFrameSetPosition() {
		return foldingFrameSetPosition;
	}

	/**
	 * Removes and releases the fold copies immediately, without waiting for animations to end. It
	 * does not reset the type or notify the external listener.
	 */
	public void stopFoldingAnimation() {
		if (foldingAnimationType == FoldingAnimationType.FOLD) {
			for (ImageView v : this.foldingImageViewSet) {
				this.listParentView.removeView(v);
			}
            ImageCacheHelper.releaseBitmapInHashSet(foldingImageViewSet);
			foldingImageViewSet.clear();
		}
	}
	
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		// Counts animations started minus animations ended. Because fold and unfold share this
		// listener, the cleanup below runs once, when the last running animation ends.
		AtomicInteger counter = new AtomicInteger();

		@Override
		public void onAnimationStart(Animation animation) {
			counter.incrementAndGet();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (counter.decrementAndGet() <= 0) { 
				externalListener.onAnimationEnded(foldingAnimationType);
				if (foldingAnimationType == FoldingAnimationType.FOLD) {
					for (ImageView v : foldingImageViewSet) {
						listParentView.removeView(v);
					}
                    ImageCacheHelper.releaseBitmapInHashSet(foldingImageViewSet);
					foldingImageViewSet.clear();
				}
				
				// Assumes the list's current adapter is a FrameAdapter. A view from the snapshot
				// is released only when neither of that adapter's sets still contains it.
				FrameAdapter adapter = (FrameAdapter)listView.getAdapter();
				for (ImageView v : prevListImageViewSet) {
					if (!adapter.thumbPhotoViewSet.contains(v) && !adapter.imageViewSet.contains(v)) {
						ImageCacheHelper.releaseBitmapInImageView(v);
					}
				}
				
				prevListImageViewSet.clear();
				foldingFrameSetPosition = 0;
				foldingSubFrameSize = 0;
				foldingAnimationType = FoldingAnimationType.NONE;
				listView.setPreventTouchEvent(false);
			}
		}
	};
	
	public interface FoldingAnimationListener {
		void onAnimationEnded(FoldingAnimationType type);
	}
}
