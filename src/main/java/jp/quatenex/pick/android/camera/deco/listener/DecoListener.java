/*
 * Combines transform, thumbnail, screen scale and motion callbacks with notifications about
 * stamps, frames and progress. It adds two calls that return values: isStampMode, and onApplyBHST,
 * which returns a Bitmap for the given bitmap and properties.
 */
package jp.quatenex.pick.android.camera.deco.listener;

import android.graphics.Bitmap;

import jp.quatenex.pick.android.camera.deco.frame.ThumbnailUpdatable;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoType;

/**
 * Decoにおけるリスナー（画像合成関係のListener）
 */
public interface DecoListener extends OnTransformListener, ThumbnailUpdatable, ScreenScaleChangedListener, OnDecoMotionListener {
	void onStampSelected(DecoType decoType);
	
	void onFrameChanged(boolean hasFrame, boolean saveFrameAlways);
	void onProgressStatusChanged(boolean inProgress);
	boolean isStampMode();
	
	Bitmap onApplyBHST(Bitmap bitmap, DecoImageProperties properties);
	void onFlipEnd();
	void onShowScaledCombineView(boolean show);
	void onReadyFrame();
}
