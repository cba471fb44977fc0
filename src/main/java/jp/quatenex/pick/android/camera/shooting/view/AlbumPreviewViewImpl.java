/*
 * Controls the album preview panel on the camera screen. The panel starts hidden, and its inner
 * content is inflated from a ViewStub only on the first show or toggle. Showing and hiding go
 * through one animate step, which is skipped while another animation runs. That step resizes the
 * camera controls through the composer and sets the album button's selected state, and that
 * selected state doubles as the record of whether the panel is open. Orientation is held until the
 * inflate and then passed to the start-album button.
 */
package jp.quatenex.pick.android.camera.shooting.view;

import android.view.View;
import android.view.ViewStub;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.helper.AlphaAnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.AnimatingAwareHelper;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.shooting.controller.CameraLayoutComposer;
import jp.quatenex.pick.android.common.widget.RotatableButton;
import jp.quatenex.pick.android.common.widget.RotatableImageButton;
import jp.quatenex.pick.camera.R;

public class AlbumPreviewViewImpl implements AlbumPreviewView {

	protected static final LogObject LOG = new LogObject("njapp");

	private CameraLayoutComposer composer;

	private CameraControlView cameraView;

	private final ViewFindableById viewFindableById;

	private RotatableButton startAlbumBtn;

	private OnLazyInitedListener onLazyInitedListener;

	/**
	 * Set only at the end of initLazily; once true, the stub is never inflated again.
	 */
	boolean inited;

	/**
	 * Orientation received before inflation, applied to the start-album button when that button is
	 * created.
	 */
	private int orientation = 0;

	private View previewLayout;

	private RotatableImageButton albumBtn;

	boolean enabled = false;

	public AlbumPreviewViewImpl(ViewFindableById viewFindableById, CameraLayoutComposer composer,
			CameraControlView cameraView) {
		this.viewFindableById = viewFindableById;
		this.composer = composer;
		this.cameraView = cameraView;
		init();
	}

	/**
	 * Runs from the constructor, so both views must already exist in the host layout; the panel is
	 * hidden from the start.
	 */
	private void init() {
		previewLayout = viewFindableById.findViewById(R.id.album_preview_layout);
		previewLayout.setVisibility(View.GONE);
		albumBtn = (RotatableImageButton) viewFindableById.findViewById(R.id.album_btn);
	}

	boolean inited() {
		return inited;
	}

	private void initLazily() {
		if (!inited()) {
			HandyProfiler profiler = new HandyProfiler(LOG);
			ViewStub stub = (ViewStub) viewFindableById.findViewById(R.id.album_preview_stub);
			View inflated = stub.inflate();
			startAlbumBtn = (RotatableButton) inflated.findViewById(R.id.start_album_btn);
			startAlbumBtn.setOrientation(orientation, false);
			startAlbumBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cameraView.onClickStartAlbumBtn(v);
				}
			});
			// Fires only during the first inflation, before inited turns true; a listener set
			// after that is never called.
			if (onLazyInitedListener != null) {
				onLazyInitedListener.onLazyInited();
			}

			if (AppConfig.isDebug()) {
				profiler.tockWithInfo("=== AlbumPreviewViewImpl.initLazily ===");
			}

			inited = true;
		}
	}

	@Override
	public void toggle() {
		// A panel that is not VISIBLE is to be opened, e.g. GONE gives selected = true.
		boolean selected = previewLayout.getVisibility() != View.VISIBLE;
		animate(selected);
	}

	private void animate(boolean selected) {
		// While any animation runs, the whole call does nothing, so rapid taps are dropped rather
		// than queued.
		if (!AnimatingAwareHelper.isAnimating()) {
			//미리뷰 띄우기 전에 컴포넌트가 준비되어 있어야한다.
			initLazily();
			previewLayout.setVisibility(View.VISIBLE);
			AnimationHelper.switchAnimation(previewLayout, selected, -1);
			composer.adjustCameraControlLayoutForAlbum(selected);
			albumBtn.setSelected(selected);
		}
	}

	/**
	 * Closes without the animation guard or lazy inflation, resetting the control layout and the
	 * button state.
	 */
	@Override
	public void hide() {
		AlphaAnimationHelper.show(previewLayout, false, false);
		composer.adjustCameraControlLayoutForAlbum(false);
		albumBtn.setSelected(false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Kept alongside the button's own state so getEnabled can report it.
		this.enabled = enabled;
		albumBtn.setEnabled(enabled);
	}

	@Override
	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * Before inflation startAlbumBtn is still null, so the value is only stored for initLazily.
	 */
	@Override
	public void setOrientation(int orientation, boolean animation) {
		if (!inited()) {
			this.orientation = orientation;
		} else {
			startAlbumBtn.setOrientation(orientation, animation);
		}
	}

	@Override
	public void show() {
		animate(true);
	}

	@Override
	public boolean hideIfVisible() {
		// The button's selected flag stands for the open state; returns true when a close was
		// requested.
		if (albumBtn.isSelected()) {
			animate(false);
			return true;
		}
		return false;
	}

	@Override
	public void setOnLazyInitedListener(OnLazyInitedListener onLazyInitedListener) {
		this.onLazyInitedListener = onLazyInitedListener;
	}

}
