/*
 * Drives the shutter feedback on screen: a short flash overlay, then a loading spinner in place of
 * the album button until the shot is saved, then a fade back. reservedShot counts shots that have
 * flashed but not yet been saved, so with overlapping shots only the last save restores the
 * button. init must run before any run method, because it looks up the three views and builds the
 * animations the listeners use.
 */
package jp.quatenex.pick.android.camera.shooting.helper;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.common.widget.Rotatable;
import jp.quatenex.pick.android.common.widget.RotatableImageButton;
import jp.quatenex.pick.camera.R;

public class ShotAnimationHelper implements Rotatable {
    static final LogObject LOG = new LogObject("njapp");
	
    static final int FLASHED_ANIMATION_LENGTH = 200;
    static final int FADE_OUT_ANIMATION_LENGTH = 300;
    
    Animation fadeInAnimation;
    Animation progressFadeOutAnimation;
    
    Animation flashedAnimation;
    View flashedView;
    
    
    RotatableImageButton albumBtn;
    View loadingProgress;
    
    Handler handler = new Handler();
    
    /**
     * When true, the flash ends without swapping the album button for the spinner.
     */
    boolean flashedOnlyFlag = false;
    boolean inited = false;
    
    /**
     * Shots started by runFlashedAnimation and not yet matched by runSavedAnimation; kept at zero
     * or above.
     */
    private int reservedShot = 0;
    
    private final ViewFindableById viewFindableById;
    
    public ShotAnimationHelper(ViewFindableById viewFindableById) {
    	this.viewFindableById = viewFindableById;
    }
    
    public void init() {
    	this.albumBtn = (RotatableImageButton) viewFindableById.findViewById(R.id.album_btn);
    	this.flashedView = viewFindableById.findViewById(R.id.flashed_view);
    	this.loadingProgress = viewFindableById.findViewById(R.id.loading_progress);
    	
    	initFlashAnimation();
    	initProgressAnimation();
    	
    	inited = true;
    }
    
    private void initFlashAnimation() {
    	// Fades the overlay from 70% opacity to transparent over 200 ms.
    	flashedAnimation = new AlphaAnimation(0.7f, 0.0f);
    	flashedAnimation.setDuration(FLASHED_ANIMATION_LENGTH);
        flashedAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                flashedView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                flashedView.setVisibility(View.GONE);                
                // Only a full shot flash leaves the spinner showing while it waits for the save.
                if (flashedOnlyFlag == false) {
                    albumBtn.setVisibility(View.GONE);
                    loadingProgress.setVisibility(View.VISIBLE);
                }

            }
        });
    }
    
    private void initProgressAnimation() {
    	progressFadeOutAnimation = new AlphaAnimation(1, 0);
    	progressFadeOutAnimation.setDuration(FADE_OUT_ANIMATION_LENGTH);
        progressFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // A new shot may start during the 300 ms fade; in that case the spinner is left
                // for that shot.
                if (isAnimationAllowed()) {
                    loadingProgress.setVisibility(View.GONE);
                    clear();
                }
            }
        });
        
        fadeInAnimation = new AlphaAnimation(0, 1);
        // Fill before and after keep the album button transparent at the start and fully opaque
        // once the fade ends.
        fadeInAnimation.setFillBefore(true);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(FADE_OUT_ANIMATION_LENGTH);
    }
    
    
	public void runFlashedAnimation() {
		// Each full flash reserves one save; clear then resets views left over from any earlier
		// flash before the flash restarts.
		setReservedShot(getReservedShot() + 1);
        LOG.debug("runFlashedAnimation " + getReservedShot());
        flashedOnlyFlag = false;
        clear();
        flashedView.startAnimation(flashedAnimation);
	}
    
    private int getReservedShot() {
        return reservedShot;
    }

	public void runFlashedAnimationOnly() {
		flashedOnlyFlag = true;
        clear();
        flashedView.startAnimation(flashedAnimation);
	}
    

    private void clear() {
        cancelFlashedAnimation();
        cancelIconAnimation();
    }

	public void reset() {
		LOG.debug("ShotAnimationHelper.reset");
        setReservedShot(0);
        clear();		
	}
	
	

    private void setReservedShot(int reservedShot) {
        // Clamps at zero, so an extra runSavedAnimation cannot push the count negative.
        this.reservedShot = reservedShot < 0 ? 0 : reservedShot;
    }

    private void cancelIconAnimation() {
        loadingProgress.clearAnimation();
        albumBtn.clearAnimation();
        albumBtn.setVisibility(View.VISIBLE);        
    }

    private void cancelFlashedAnimation() {

        loadingProgress.setVisibility(View.GONE);
        flashedView.setVisibility(View.GONE);
        flashedView.clearAnimation();
    }
    

	public void runSavedAnimation() {
        LOG.debug("runSavedAnimation " + getReservedShot());
        // Example: two flashes make the count 2. The first save leaves 1, logs a warning and keeps
        // the spinner; the second reaches 0 and fades the spinner out and the album button in.
        setReservedShot(getReservedShot() - 1);
        if (getReservedShot() > 0) {
            LOG.warn("reservedShot > 0, " + getReservedShot());
        } else {
            cancelFlashedAnimation();
            cancelIconAnimation();
            loadingProgress.startAnimation(progressFadeOutAnimation);
            albumBtn.setVisibility(View.VISIBLE);
            albumBtn.startAnimation(fadeInAnimation);
        }
		
	}

	private boolean isAnimationAllowed() {
		return getReservedShot() == 0;
	}

	@Override
	public void setOrientation(int orientation, boolean animation) {
		// Before init the button is null, so orientation changes are ignored.
		if(inited){
			albumBtn.setOrientation(orientation, animation);
		}
	}
}
