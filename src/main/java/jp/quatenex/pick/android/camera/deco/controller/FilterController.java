/*
 * Contract for a filter controller that combines thumbnail selection, drawing onto a canvas,
 * back-press handling and crop-mode events. Its methods cover setup through init and
 * lazyInitListView, and swapping the working SafeBitmap in several forms. They also cover
 * activation and deactivation, and saving and restoring state through Bundle or saveState. Further
 * methods handle the manual edit layout, crop mode, and the opacity seekbar, detail button and
 * trash button. Implementations are told whether decoration is present through isDecorated and
 * updateOpacityLayout, and whether to keep state at teardown through cleanUp.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.os.Bundle;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.listener.OnDecoCropModeListener;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.common.attribute.BackPressable;

public interface FilterController extends SelectedThumbnailAware, CombinableFilterController, BackPressable, OnDecoCropModeListener {
	
	public void changeBitmap(SafeBitmap bitmap);
	
	public void activateManualMode(final boolean isAutoAll);
	public void setScaleUtil(ScreenScaleUtil scaleUtil);

	public void changeBitmapSync(SafeBitmap changeDecoBitmap);
	
	public void lazyInitListView();
	
	public void init(SafeBitmap filteredBitmap);
	
	public void onActivated();
	
	public void onDeactivated();

	public void onRestoreInstanceState(Bundle savedInstanceState);
	
	public void onSaveInstanceState(Bundle outState);
	
	public void resetDecoEdit();
	
	public void setCropMode(boolean cropMode, boolean isCenter);

	
	/**
	 * 필터 기능 클리어단계에서 호출되어야 한다.
	 */
	public void cleanUp(boolean saveState);
	
	
	
	public void changeBitmapOnly(SafeBitmap filteredBitmap);
	
	public boolean isManualLayoutVisible();

	
	public void makeViewNotUpdatableByFilter();
	public void hideTrashBtn();
	void setDecoEditLayoutVisiblity(boolean magnetEnable);
	public void makeThumbnailIfNecessary();
	public void updateDetailBtnLayoutPosition();
	public void updateOpacityLayout(boolean isDecorated);
	public void setOpacitySeekbarAndDetailBtnVisibility(boolean isDecorated, boolean isEditMaskLayerVisible);
	
	public void showCropResetBtn();
	public void closeManualEdit(AnimationEndListener lis);
	
	public boolean isDecoChanged();
	public void saveState();
	
	boolean isLastManualModeLayoutVisible();

	@Override
	SafeBitmap getSelectedThumbnail();
}
