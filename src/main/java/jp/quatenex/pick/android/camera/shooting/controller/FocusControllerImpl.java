/*
 * Shows the tap-to-focus indicator over the camera preview, plays focus result sounds and computes
 * the rectangle returned by getFocusRect. init() loads two sound players on HandyExecutor and only
 * then sets initialized, so autoFocus, onAutoFocus and onOrientationChanged do nothing until
 * loading ends or after release(). autoFocus places the indicator, stores the rectangle and plays
 * an intro animation that hands off to an alpha pulse. onAutoFocus stops the pulse, shows the
 * focused image or the failed animation, and schedules clearRunnable to fade out and call clear().
 * End callbacks act only if their start was recorded in animationStartedFlags since the last
 * clear().
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.HashSet;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.preference.CameraPreference;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.shooting.helper.RotatableHelper;
import jp.quatenex.pick.android.camera.shooting.model.ReadableCamera;
import jp.quatenex.pick.android.common.helper.HandyExecutor;
import jp.quatenex.pick.android.common.widget.Rotatable;
import jp.quatenex.pick.android.common.widget.RotatableImageView;
import jp.quatenex.pick.camera.R;

public class FocusControllerImpl implements FocusController {
	private static final LogObject LOG = new LogObject("CameraController");

	/**
	 * Written on the executor thread by loadInstantly and read on the calling thread, hence
	 * volatile.
	 */
	private volatile boolean initialized = false;
	private Activity owner;
	private ReadableCamera model;
	private CameraPreference preference;
	
	private CameraLayoutComposer composer;
	private View previewLayout;
	
	private RotatableImageView focusImageView;

    private RotatableImageView focusFailedImageView;
    
	/**
	 * Focus area in camera driver coordinates, -1000 to 1000 per axis; null after any autoFocus
	 * call without a point or when focus areas are unsupported.
	 */
	Rect focusRect;
	private MediaPlayer focusPlayer;
	private MediaPlayer focusFailedPlayer;
	
	/**
	 * Remembered from the latest autoFocus call and checked when its result arrives in
	 * onAutoFocus.
	 */
	boolean playSound;
	static final String  AUTO_FOCUS_ANIM_NAME = "auto";
	static final String  FAILED_FOCUS_ANIM_NAME = "failed";
	static final String  CLEAR_FOCUS_ANIM_NAME = "clear";
	/**
	 * Names of animations whose onAnimationStart has fired and whose end callback has not yet
	 * consumed the name; clear() empties it so callbacks of cancelled animations become no-ops.
	 */
	HashSet<String> animationStartedFlags = new HashSet<String>();
	
	/**
	 * View that clearRunnable fades out: the failed view after an unsuccessful focus, otherwise
	 * focusImageView.
	 */
	ImageView currentActiveImageView;
	
	/**
	 * Looks up both indicator views, hides them and starts with focusImageView as the active one;
	 * the players are not created until init().
	 */
	public FocusControllerImpl(Activity owner, ReadableCamera model, CameraLayoutComposer composer,
			ViewFindableById viewFindable) {
		this.owner =  owner;
		this.model =  model;
		this.composer = composer;
		this.preference = CameraPreferenceAsyncImpl.instance();

		previewLayout = viewFindable.findViewById(R.id.camera_control_layout);
		focusImageView = (RotatableImageView) viewFindable.findViewById(R.id.focus_image_view);
		focusImageView.setFitToScreenFlag(true);
		focusImageView.setVisibility(View.INVISIBLE);
		focusFailedImageView = (RotatableImageView) viewFindable.findViewById(R.id.focus_failed_image_view);
		focusFailedImageView.setVisibility(View.INVISIBLE);
		focusFailedImageView.setFitToScreenFlag(true);
        currentActiveImageView = focusImageView;
	}

	@Override
	public void init() {
		// Frees players from an earlier init before new ones are created; does nothing on the
		// first call because initialized is still false.
		release();
		
		HandyExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				loadInstantly();
			}
		});
	}

	/**
	 * Shares the instance lock with unloadInstantly and startPlayerSafely. initialized is set even
	 * when creating a player throws; a null player is then skipped by startPlayerSafely.
	 */
	private synchronized void loadInstantly() {
		try {
			focusPlayer = MediaPlayer.create(owner, R.raw.focus);
			focusFailedPlayer = MediaPlayer.create(owner, R.raw.focus_failed);
		} catch (Exception e) {
			LOG.warn(e);
		}
		initialized = true;
	}

	@Override
	public void release() {
		if (initialized) {
			// Cleared before the players are unloaded so the focus callbacks stop at once; clear()
			// hides the views on the calling thread while the players are freed on the executor.
			initialized = false;
			clear();

			HandyExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					unloadInstantly();
				}
			});
		}
	}

	private synchronized void unloadInstantly() {
		releasePlayerSafely(focusPlayer);
		releasePlayerSafely(focusFailedPlayer);
		
		focusPlayer = null;
		focusFailedPlayer = null;
	}

	@Override
	public Rect getFocusRect() {
		return focusRect;
	}

	void setAnimationStartedFlag(String animName) {
		animationStartedFlags.add(animName);
	}
	
	/**
	 * Returns true when no start was recorded for animName since the last clear(), and removes the
	 * name either way, so each recorded start lets one end callback act. Example: start adds
	 * "auto", end finds it and returns false so pulsing begins; if clear() ran in between, the set
	 * is empty and it returns true.
	 */
	boolean isAnimationCleared(String animName) {
		boolean value = !animationStartedFlags.contains(animName);
		animationStartedFlags.remove(animName);
		return value;
	}
	
	@Override
	public void autoFocus(boolean playSound, Point point) {
		if (initialized == false) {
			return;
		}
		
		this.playSound = playSound;
		
		// Stops the previous focus cycle's animations and pending runnables, and forgets its
		// flags, before the new one starts.
		clear();
		
		// Resetting first means a call without a usable point leaves the indicator centred and
		// getFocusRect returning null.
		focusRect = null;
		resetLayout();
    	
		// Both views are moved so the failed view later appears where the focusing one was.
		if (point != null && model.isFocusAreaSupported()) {
			adjustImageLayout(point, focusImageView);
			adjustImageLayout(point, focusFailedImageView);
			updateFocusRect(point);
		}
        
        focusImageView.setImageResource(R.drawable.camera_focus_focusing);
		focusImageView.setVisibility(View.VISIBLE);
		
		Animation focusingAnim = AnimationUtils.loadAnimation(owner, R.anim.focusing_started);
		focusImageView.startAnimation(focusingAnim);
		focusingAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				setAnimationStartedFlag(AUTO_FOCUS_ANIM_NAME);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Begins the alpha pulse only if this intro animation was not cancelled by
				// clear(); onAutoFocus later removes it.
				if (isAnimationCleared(AUTO_FOCUS_ANIM_NAME) == false) {
					focusingRunnable.run();
				}
			}
		});
	}

	private void resetLayout() {
		resetRelativeLayoutParentInCenter(focusImageView);
		resetRelativeLayoutParentInCenter(focusFailedImageView);
	}
	
	/**
	 * Zero margins plus CENTER_IN_PARENT put the view in the middle of its RelativeLayout parent,
	 * undoing adjustImageLayout.
	 */
	private void resetRelativeLayoutParentInCenter(View view) {
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
	    layout.setMargins(0, 0, 0, 0);
	    layout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	}

	/**
	 * Centres the view on the tap point, clamped so it stays fully inside the preview; it reads
	 * the view's layout width and height, so those must be fixed pixel sizes. Example: width 200,
	 * preview width 1080: x 50 gives left 0, and x 1050 gives 950, clamped to 880.
	 */
	private void adjustImageLayout(Point point, View view) {
		int focusWidth = view.getLayoutParams().width;
		int focusHeight = view.getLayoutParams().height;
		int previewWidth = previewLayout.getWidth();
	    int previewHeight = previewLayout.getHeight();
		
	    //for now - we don't consider layout with rotation
	    int left = FocusUtil.clamp(point.x - focusWidth / 2, 0, previewWidth - focusWidth);
	    int top = FocusUtil.clamp(point.y - focusHeight / 2, 0, previewHeight - focusHeight);
		
	    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
	    layout.setMargins(left, top, 0, 0);
	    
	    // Disable "center in parent" because we now
	    // are positioning the indicator view with left/top margins
	    layout.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
	    
	}
	
	/**
	 * Builds focusRect against the full preview height including the transparent top and bottom
	 * areas, so the point is shifted down by the top area. Example: height 1440, top 100 and
	 * bottom 200 give 1740, and a tap at y 300 becomes 400 before mapping to driver coordinates.
	 */
	private void updateFocusRect(Point point) {
	    int focusWidth = focusImageView.getLayoutParams().width;
	    int focusHeight = focusImageView.getLayoutParams().height;
	    
	    int previewWidth = previewLayout.getWidth();
	    int previewHeight = previewLayout.getHeight();
	    
	    int effectivePreviewHeight = previewHeight + composer.getTopTransparentHeight() + composer.getBottomTransparentHeight();
	    if (AppConfig.isDebug()) {		    
	    	LOG.debug(String.format("(x, y  = %d, %d) (focusWidth, focusHeight = %d, %d), (previewWidth, previewHeight) = (%d, %d), " +
	    			"(effectivePreviewHeight, composer.getTopTransparentHeight() = %d, %d)", 
	    			point.x, point.y, 
	    			focusWidth, focusHeight, 
	    			previewWidth, previewHeight, effectivePreviewHeight, composer.getTopTransparentHeight()));
	    }
	    
	    point = new Point(point.x, point.y + composer.getTopTransparentHeight());
	    focusRect = FocusUtil.calculateTapArea(focusWidth, focusHeight, 1.f, point, previewWidth, effectivePreviewHeight, FocusUtil.getDisplayRotation(owner));
	}


    @Override
    public void onAutoFocus(boolean focused) {
    	if (initialized == false) {
    		return;
    	}
		// Sound plays only if the autoFocus call asked for it and the user preference allows it.
		if (playSound && preference.getFocusSoundFlag()) {
	        if (focused) {
	        	startPlayerSafely(focusPlayer);
	        } else {
	        	startPlayerSafely(focusFailedPlayer);
	        }
		}
		
		// Ends the pulse and restores the full opacity it may have left lowered.
		focusImageView.removeCallbacks(focusingRunnable);
		focusImageView.setAlpha(255);
		
		// Removing first keeps a single pending clear; the fade then waits another CLEAR_DELAY and
		// runs 500 ms, so the indicator vanishes about 2.5 s after the result.
		focusImageView.removeCallbacks(clearRunnable);
		focusImageView.postDelayed(clearRunnable, 1000);
        if (focused) {
			currentActiveImageView = focusImageView;
			focusImageView.setImageResource(R.drawable.camera_focus_focused);
        } else {
			currentActiveImageView = focusFailedImageView;
            // Plays on focusImageView; when it ends, focusImageView is hidden and the failed view
            // shown, which is why the failed view is the one clearRunnable fades.
            runFailedAnimation();
        }
    }

    /**
     * Synchronized with loading and unloading; a null player is skipped silently.
     */
    synchronized void startPlayerSafely(MediaPlayer player) {
    	if (player != null) {
    		player.start();
    	}
    }
    
    void releasePlayerSafely(MediaPlayer player) {
    	if (player != null) {
    		player.release();
    	}
    }

    void runFailedAnimation() {
        focusImageView.setImageResource(R.drawable.camera_focus_failed);
        Animation failedAnim = AnimationUtils.loadAnimation(owner, R.anim.focusing_failed);
        focusImageView.startAnimation(failedAnim);
        failedAnim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                setAnimationStartedFlag(FAILED_FOCUS_ANIM_NAME);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                if (isAnimationCleared(FAILED_FOCUS_ANIM_NAME) == false) {
                    LOG.debug("runFailedAnimation.onAnimationEnd");
                    focusImageView.setVisibility(View.INVISIBLE);
                    focusFailedImageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
	
	/**
	 * Start offset of the fade in clearRunnable, in milliseconds; the post delay in onAutoFocus is
	 * a separate literal of the same value.
	 */
	static final int CLEAR_DELAY = 1000;
	/**
	 * Fades the active view from opaque to transparent and, if not cancelled meanwhile, calls
	 * clear() to hide both views and reset state.
	 */
	Runnable clearRunnable = new Runnable() {
		
		@Override
		public void run() {
			Animation clearAnim = new AlphaAnimation(1, 0);
	        clearAnim.setStartOffset(CLEAR_DELAY);
	        clearAnim.setDuration(500);
	        currentActiveImageView.startAnimation(clearAnim);
	        clearAnim.setAnimationListener(new Animation.AnimationListener() {
	            
	            @Override
	            public void onAnimationStart(Animation animation) {
	                setAnimationStartedFlag(CLEAR_FOCUS_ANIM_NAME);
	            }
	            
	            @Override
	            public void onAnimationRepeat(Animation animation) {
	                
	            }
	            
	            @Override
	            public void onAnimationEnd(Animation animation) {
	                if (isAnimationCleared(CLEAR_FOCUS_ANIM_NAME) == false) {
	                    FocusControllerImpl.this.clear();
	                }
	            }
	        });
		}
	};

    final static int INITIAL_ALPHA = 255;
    int alpha = INITIAL_ALPHA;
    final static int FOCUSING_INTERVAL = 50;
    final static int INITIAL_FOCUSING_DELTA = -32;
    int focusingDelta = INITIAL_FOCUSING_DELTA;
    /**
     * Pulses the alpha between 255 and 127 in steps of 32 every 50 ms: 255, 223, 191, 159, 127,
     * then back up to 255. The direction flips only on exact equality, so the step must divide 128
     * evenly or the alpha never reaches a turning point.
     */
    Runnable focusingRunnable = new Runnable() {
        
        @Override
        public void run() {
        	// Dropping any pending post keeps one chain running even when run() is also called
        	// directly from the intro animation.
        	focusImageView.removeCallbacks(focusingRunnable);
        	if (alpha == INITIAL_ALPHA) {
        		focusingDelta = INITIAL_FOCUSING_DELTA;
        	} else if (alpha == 127) {
        		focusingDelta = -INITIAL_FOCUSING_DELTA;
        	}
        	
        	alpha += focusingDelta;
        	
        	focusImageView.setAlpha(alpha);
        	focusImageView.postDelayed(focusingRunnable, FOCUSING_INTERVAL);
        }
    };

	@Override
	public void clear() {
		// Emptying the flags makes the end callbacks of the animations cancelled below do nothing.
		animationStartedFlags.clear();
        currentActiveImageView = focusImageView;
        focusImageView.clearAnimation();
        focusFailedImageView.clearAnimation();
        
        focusImageView.setAlpha(INITIAL_ALPHA);
        // Both runnables are posted on focusImageView, so removing them there stops any pending
        // clear or pulse.
        focusImageView.removeCallbacks(clearRunnable);
        focusImageView.removeCallbacks(focusingRunnable);
        
		focusImageView.setVisibility(View.INVISIBLE);
		focusFailedImageView.setVisibility(View.INVISIBLE);
	}

    @Override
    public void onOrientationChanged(int orientation) {
        // Rotates both indicator views with animation; ignored before loading finishes or after
        // release().
        if (initialized) {
            Rotatable[] rotatables = { focusImageView, focusFailedImageView };
			RotatableHelper.setOrientation(Arrays.asList(rotatables), orientation, true);
        }
    }
	
}
