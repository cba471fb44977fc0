/*
 * Holds state and helpers for one camera session: a CameraState, a preview thumbnail memory cache,
 * the view pager, trash and tooltip controllers, the launch parameter, and several UI flags.
 * Callers set and read these through plain accessors. Only reset and release act on the contents,
 * and reset can be blocked through setAbleToReset.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.support.v4.view.StoppableViewPager;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.shooting.controller.TrashImageController;

public class CameraResource {

	private static final LogObject LOG = new LogObject(CameraResource.class.getSimpleName());

	CameraState cameraState = new CameraState();
	/**
	 * Starts as true, so reset clears camera state until a caller turns this off.
	 */
	private boolean ableToReset = true;
	private boolean lineGalleryEnabled;
	private boolean isLiveResetReserved = false;
    private boolean isCameraVisible = true;
	private boolean isPagingByButton = false;
	private TrashImageController trashImageController;
	private TooltipController tooltipController;
	private CameraParam cameraParam;

	/**
	 * Fetched from the bean container under the name smallImageMemoryCacher rather than built
	 * here.
	 */
	private final ImageMemoryCacherImpl memoryCache;
	
	StoppableViewPager pager;

	public ImageMemoryCacherImpl getPreviewMemoryCache() {
		return memoryCache;
	}
	
	/**
	 * Empties the preview thumbnail cache and leaves CameraState untouched.
	 */
	public void release() {
		memoryCache.clearCache(false);
	}

    public CameraResource() {
		memoryCache = BeanContainerImpl.instance().getBean("smallImageMemoryCacher", ImageMemoryCacherImpl.class);
		// Capacity is one more than the strategy's maximum preview thumbnail count; a maximum of
		// 20, for example, allows 21 hard-cached entries.
		memoryCache.setHardCacheCapacity(MemoryStrategy.strategy.getMaxPreviewThumbnailSize() + 1);		
	}

	public void setLineGalleryEnabled(boolean lineGalleryEnabled) {
		this.lineGalleryEnabled = lineGalleryEnabled;
	}

	public CameraState getCameraState() {
		return cameraState;
	}

	/**
	 * Clears the timer, zoom and exposure in CameraState only while ableToReset is true; calling
	 * setAbleToReset(false) first keeps them through a reset.
	 */
	public void reset() {
		LOG.debug("reset ableToReset => " + ableToReset);
		if (ableToReset) {
			cameraState.reset();
		}
	}

	public void setAbleToReset(boolean ableToReset) {
		LOG.debug("setAbleToReset " + ableToReset);
		
		this.ableToReset = ableToReset;
	}

	public boolean isLineGalleryEnabled() {
		return lineGalleryEnabled;
	}

    public boolean isLiveResetReserved() {
        return isLiveResetReserved;
    }

	public void setViewPager(StoppableViewPager pager) {
		this.pager = pager;
	}
	
	public StoppableViewPager getViewPager() {
		return pager;
	}

	public void setPagingByButton(boolean isPagingByButton) {
		this.isPagingByButton = isPagingByButton;
	}

	public boolean isPagingByButton() {
		return isPagingByButton;
	}
	
	public void setLiveResetReserved(boolean isLiveResetReserved) {
		this.isLiveResetReserved = isLiveResetReserved;
	}

	public boolean isCameraVisible() {
        return isCameraVisible;
	}

	public void setCameraVisible(boolean cameraVisible) {
        this.isCameraVisible = cameraVisible;
	}

	public void setTrashImageController(TrashImageController trashImageController) {
		this.trashImageController = trashImageController;
	}

	public TrashImageController getTrashImageController() {
		return trashImageController;
	}

	public void setTooltipController(TooltipController tooltipController) {
		this.tooltipController = tooltipController;
	}

	public TooltipController getTooltipController() {
		return tooltipController;
	}
	public void setCameraParam(CameraParam cameraParam) {
	    this.cameraParam = cameraParam;
	}

    public CameraParam getCameraParam() {
        return cameraParam;
    }

}
