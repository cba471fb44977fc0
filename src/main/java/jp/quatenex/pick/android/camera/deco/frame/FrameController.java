/*
 * Runs the frame-decoration picker of a camera editing screen. It shows a horizontal thumbnail
 * list of frames, tracks which frame is selected and which thumbnail carries the indicator, and
 * loads the full-size frame image into an overlay ImageView. The constructor only wires
 * collaborators. lazyInit inflates the view stubs and finds the views, then an async database read
 * of per-frame detail properties feeds initFrameList, which fills the list container and builds
 * the adapter in initFrameView. A selection goes through selectFrame to downloadFrame, which
 * renders into a hidden dummy view; that view's download listener later copies the result into the
 * visible frame view. A null photo view means live mode, where device orientation rotates and
 * rescales the overlay instead of positioning it with margins and an image matrix.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;
import jp.quatenex.pick.android.camera.common.helper.newmark.GnbNewMarkUpdater;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.common.util.BackgroundScheduler;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.DaoNewMarkDisabler;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.HorizontalListNewMarkDisabler;
import jp.quatenex.pick.android.camera.deco.controller.SelectedThumbnailAware;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.listener.DecoListener;
import jp.quatenex.pick.android.camera.deco.listener.OnDecoCropModeListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.listener.OnTransformListener;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;
import jp.quatenex.pick.android.camera.deco.model.BHSTProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.DetailBtnHolder;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.model.ThumbResourceInfo;
import jp.quatenex.pick.android.camera.deco.widget.AvoidingDecoMotionLayout;
import jp.quatenex.pick.android.camera.resource.bo.FrameBo;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.model.BaseFrame;
import jp.quatenex.pick.android.camera.resource.model.Frame;
import jp.quatenex.pick.android.camera.resource.model.FrameRenderingType;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerWithFileCache;
import jp.quatenex.pick.android.common.helper.ImageDownloaderSimpleListener;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.camera.R;

/**
 * The host forwards transform, orientation and crop-mode events to this controller through three
 * listener interfaces. Most view work assumes lazyInit has already run, because listView,
 * frameView and dummyFrameView stay null until then.
 */
public class FrameController implements OnTransformListener, OrientationHelper.OnOrientationChangedListener, OnDecoCropModeListener {
    
    /**
     * Delay in milliseconds, passed to Handler.postDelayed, between building the adapter and the
     * first background preload of visible thumbnails.
     */
    static final int INITIAL_PRELOAD_DELAY = 100;
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState. Per-frame properties are
     * saved separately, under each frame's own name.
     */
    private static final String PARAM_INDICATED_FRAME = "paramframeModel.indicatedFrame";
    private static final String PARAM_PREV_FRAME_NAME = "paramPrevFrame";
    private static final String PARAM_PREV_PROPERTIES = "paramPrevProperties";

    private static final String PARAM_CURRENT_FRAME = "paramCurrentFrame";
    /**
     * Stores whether lazyInit had run, so a restore can run it again before the frame is
     * re-downloaded.
     */
    private static final String PARAM_INITED = "paramInted";
    private static final LogObject LOG = new LogObject("njapp");
    /**
     * Polling interval in milliseconds used after a restore, both to wait for frameView to get a
     * size and to retry the thumbnail update.
     */
    static final int PEEK_INTERVAL = 100;

    /**
     * Replaced with a new instance on every initFrameView. It is null until the first list build,
     * which is why callers check it for null.
     */
    private FrameAdapter frameAdapter;
    private Activity owner;
    private ViewFindableById viewFindableById;
    
    private HorizontalListView listView;
    /**
     * Holds the overall list of frame models, including expanded sub-frames. isEmpty decides
     * between a first build and an update of an existing list.
     */
    private FrameListContainer listContainer = new FrameListContainer();
    
    /**
     * Shared with the adapter and read by several listeners: selected and indicated frame,
     * thumbnail, pause and save flags, and saved scroll data.
     */
    private FrameControllerModel controllerModel;
    private ImageView frameView;
    /**
     * Off-screen render target for full-size and thumbnail loads. Download listeners attached to
     * it move finished bitmaps into frameView or a thumbnail view.
     */
    private ImageView dummyFrameView;
    /**
     * Looked up once in the constructor. Its absence is what isLiveMode tests, so the mode is
     * fixed for the life of this object.
     */
    private ImageView photoView;
    
    private final SelectedThumbnailAware selectedThumbnailAware;
    private boolean enableFreeSupportedFrame = false;
    /**
     * Set once by lazyInit. Guards every method that touches views found there.
     */
    private boolean viewInited = false;
    
    /**
     * Kept from onRestoreInstanceState and handed to listContainer.init, so restored per-frame
     * properties apply when the list is first built.
     */
    private Bundle savedInstanceState;
    /**
     * Overlay rotation in degrees last applied by runOrientationAnim. In live mode it selects the
     * aspect ratio and whether width and height swap.
     */
    private int orientation;
    private DecoListener decoListener;
    private OnStateChangedListener nextBtnChanger;
    private DecoModel decoModel;
    private ImageMemoryCacherImpl memoryCacher;
    private GnbNewMarkUpdater gnbNewMarkUpdater;
    private FrameMaker frameMaker;
    private DetailBtnHolder layoutHolder;
    /**
     * Area code attached to every DecoNStatHelper event this class sends.
     */
    private String nStatAreaCode;
    /**
     * Stored detail properties keyed by frame name. It stays null until the first async database
     * read, and putDetailProperties compares edits against it.
     */
    private Map<String, BHSTProperties> frameDetailMap;
    
    /**
     * Copy of the selected frame's properties taken by saveState; isDecoChanged compares against
     * it.
     */
    private DecoImageProperties prevDecoProperties;

    private FrameValidDateController validDateController;

    private FrameAnimationController animationController;

	/**
	 * Only collaborators are wired here; frame list and frame views are created later by lazyInit.
	 * itemGap is read from resources before animationController is built, because that controller
	 * takes the gap. foldingAnimationListener is already set at that point, since field
	 * initializers run before the constructor body.
	 */
	public FrameController(
            Activity owner,
            ViewFindableById viewFindable,
            DecoListener decoListener,
            OnStateChangedListener nextBtnChanger,
            DecoModel decoModel,
            SelectedThumbnailAware selectedThumbnailAware,
            GnbNewMarkUpdater gnbNewMarkUpdater,
            DetailBtnHolder layoutHolder,
            boolean enableFreeSupportedFrame,
            String nStatAreaCode) {
        
        this.owner = owner;
        this.viewFindableById = viewFindable;
        controllerModel = new FrameControllerModel(decoModel);
        this.selectedThumbnailAware = selectedThumbnailAware;
        this.photoView = (ImageView) viewFindable.findViewById(R.id.picture_image);
        this.layoutHolder = layoutHolder;
        this.enableFreeSupportedFrame = enableFreeSupportedFrame;
        this.nStatAreaCode = nStatAreaCode;
        
        Resources res = owner.getResources();
        controllerModel.itemGap = res.getDimensionPixelSize(R.dimen.frame_item_gap);
        controllerModel.outerPadding = res.getDimensionPixelSize(R.dimen.horizontal_listview_outer_padding);
        
        this.decoListener = decoListener;
        this.decoModel = decoModel;
        this.nextBtnChanger = nextBtnChanger;
        this.gnbNewMarkUpdater = gnbNewMarkUpdater;
        
        frameMaker = new FrameMaker();
        BeanContainer container = BeanContainerImpl.instance();
        // Shared full-size image memory cache, fetched by bean name. It is also used for trimming
        // and for promoting file-cache hits.
        this.memoryCacher = container.getBean("bigImageMemoryCacher", ImageMemoryCacherImpl.class);
        
        validDateController = new FrameValidDateController(owner, viewFindable, decoModel);
        animationController = new FrameAnimationController(owner, decoModel, controllerModel.itemGap, foldingAnimationListener);
   }

    /**
     * Idempotent, because viewInited makes every later call a no-op. Stubs must be inflated first,
     * otherwise the findViewById calls that follow return null.
     */
    public void lazyInit() {
        if(!viewInited) {
            viewInited = true;
            
            inflateViewSub();
            
            this.frameView = (ImageView) viewFindableById.findViewById(R.id.frame_image);
            this.listView = (HorizontalListView) viewFindableById.findViewById(R.id.frame_list);
            this.dummyFrameView = (ImageView) viewFindableById.findViewById(R.id.dummy_frame_image);
            
            // The animation controller needs the list view before any fold or unfold can run.
            animationController.setFrameListViewAndParent(listView);
            // Outside live mode the overlay uses MATRIX scaling, so updateViewMatrix can stretch
            // the frame bitmap to the preview size. Its margins copy the model's left and top
            // offsets on both sides, so it sits over the photo.
            if (isLiveMode() == false) {
                frameView.setScaleType(ImageView.ScaleType.MATRIX);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frameView.getLayoutParams();
                lp.setMargins(decoModel.getLeftMargin(), decoModel.getTopMargin(), decoModel.getLeftMargin(), decoModel.getTopMargin());
                frameView.setLayoutParams(lp);
            }
            
            // The database read is started when no detail map or no list exists yet. Otherwise the
            // existing list is reused and only the adapter is rebuilt.
            if (!viewInited || frameDetailMap == null || listContainer.isEmpty()) {
                initFrameListAsync(owner);
            } else {
                initFrameView(listView);
            }        
        }
    }
    
    /**
     * Only non-live mode has these stubs. Each layout is checked first by its inflated id, because
     * a ViewStub leaves the hierarchy once inflated and its id lookup then returns null.
     */
    private void inflateViewSub() {
        if (isLiveMode() == false) {
        	ViewStub frameContainerViewStub = (ViewStub) owner.findViewById(R.id.frame_container_stub);
        	if(frameContainerViewStub != null) {
        		frameContainerViewStub.inflate();
        	}
        	
        	View frameBottomLayoutView = owner.findViewById(R.id.deco_frame_bottom_list_layout_inflated_id);
        	if (frameBottomLayoutView == null) {
        		ViewStub frameBottomListStub = (ViewStub) owner.findViewById(R.id.deco_frame_bottom_list_layout_stub);
        		if(frameBottomListStub != null) {
        			frameBottomListStub.inflate();
        		}
            }
        	
        	View floatingBottomBtnLayout = owner.findViewById(R.id.deco_floating_bottom_btn_layout_inflated_id);
            if (floatingBottomBtnLayout == null) {
            	ViewStub floatingBottomBtnLayoutStub = (ViewStub) owner.findViewById(R.id.deco_floating_bottom_btn_layout_stub);
            	if(floatingBottomBtnLayoutStub != null) {
            		// The floating button layout gets the same width and height as the picture's
            		// parent, so it covers exactly the photo area.
            		AvoidingDecoMotionLayout floatingBottomBtnLayoutWithMotion = (AvoidingDecoMotionLayout)floatingBottomBtnLayoutStub.inflate();
                	
                	View imageParentView = owner.findViewById(R.id.picture_image_parent);
                	RelativeLayout.LayoutParams imageParentViewlp = (RelativeLayout.LayoutParams) imageParentView.getLayoutParams();
                	RelativeLayout.LayoutParams motionLayoutLp = new RelativeLayout.LayoutParams(imageParentViewlp.width, imageParentViewlp.height);
                    floatingBottomBtnLayoutWithMotion.setLayoutParams(motionLayoutLp);
                    
                    // Called only after the floating layout is in place, so the holder can bind
                    // the detail button inside it.
                    layoutHolder.setDetailBtnLayout();
            	}
            }
        }
    }
    
    /**
     * Marks the controller paused and records the scroll window, so the next preload can start
     * from the same place. It also clears new marks, frees bitmaps and persists edited properties.
     */
    public void onPause() {
    	controllerModel.paused = true;
    	
        saveListPosition();
        disableNewMark();
        
        if (controllerModel.selectedFrame != null) {
            // The frame bitmap is released only under memory pressure. restoreFrameView on resume
            // rebuilds it when the drawable is missing or recycled.
            if(MemoryProfileHelper.isEnoughMemory() == false) {
                ImageCacheHelper.releaseBitmapInImageView(frameView);
            }
        }

        releaseAdapterBitmap();
        saveDetailProperties();
    }

    /**
     * Runs at most once per pause, because detailPropertiesSaved stays true until onResume clears
     * it. The flag is set even when nothing needs saving. Nothing happens before frameDetailMap
     * has loaded, because the comparison needs it.
     */
    public void saveDetailProperties() {
        if (frameDetailMap != null && !controllerModel.detailPropertiesSaved) {
            final HashMap<BaseFrame, BHSTProperties> saveMap = new HashMap<BaseFrame, BHSTProperties>();

            controllerModel.detailPropertiesSaved = true;
            putDetailProperties(saveMap, listContainer.getOverallList());
            
            if (!saveMap.isEmpty()) {
                DatabaseAsyncTask task = new DatabaseAsyncTask() {
                    @Override
                    protected boolean executeDbWork() {
                        DBContainer dbContainer = new DBContainer();
                        // The DBContainer is closed in finally, so a failing update still releases
                        // it. onSucceeded does nothing.
                        try {
                            dbContainer.frameDao.update(saveMap);
                        } finally {
                            dbContainer.close();
                        }

                        return true;
                    }

                    @Override
                    protected void onSucceeded() {
                    }
                };

                task.execute();
            }
        }
    }

    /**
     * A frame is queued for saving when its edited properties differ from the stored ones or have
     * no stored row. It is also queued when it is unedited but has a stored row, so the row is
     * overwritten with the current values, or when it has no row but still needs BHST applied.
     * Example: an unedited frame with no row where needToApplyBHST is false is skipped. Lookups
     * use the frame name, while the map is keyed by the BaseFrame item.
     */
    private void putDetailProperties(HashMap<BaseFrame, BHSTProperties> saveMap, List<FramePropertyModel> list) {
        for (FramePropertyModel frame : list) {
            if (frame.decoImageProperty.isPropertiesChanged()) {
                BHSTProperties prevProperties = frameDetailMap.get(frame.getName()); 
                if (prevProperties == null || !prevProperties.equals(frame.decoImageProperty)) {
                    saveMap.put(frame.item, frame.decoImageProperty);
                }
            } else {
                if (frameDetailMap.get(frame.getName()) != null) {
                    saveMap.put(frame.item, frame.decoImageProperty);
                } else if (frame.decoImageProperty.needToApplyBHST()) {
                    saveMap.put(frame.item, frame.decoImageProperty);
                }
            }
        }
    }

    /**
     * Clears both flags so the next pause saves again. It rebuilds the overlay if its bitmap was
     * released, re-reads details and the frame list (which also checks for expired frames), and
     * redraws thumbnails released in onPause.
     */
    public void onResume() {
        controllerModel.paused = false;
        controllerModel.detailPropertiesSaved = false;
        restoreFrameView();
        initFrameListAsync(owner);
        
        if (frameAdapter != null) {
            frameAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Releases every bitmap this controller holds: the overlay, the adapter's tracked views and
     * the private thumbnail copy.
     */
    public void onDestroy() {
        ImageCacheHelper.releaseBitmapInImageView(frameView);
        releaseAdapterBitmap();
        controllerModel.thumbnail.release();
    }

    /**
     * Outside live mode the model's ratio is returned unchanged. In live mode 1:1 is kept;
     * otherwise an orientation of 90 or 270 gives FOUR_TO_THREE and any other value gives
     * THREE_TO_FOUR.
     */
    AspectRatio getAspectRatio() {
        if (isLiveMode() == false) {
            return controllerModel.getAspectRatio();
        } else {
            if (controllerModel.getAspectRatio() == AspectRatio.ONE_TO_ONE) {
                return AspectRatio.ONE_TO_ONE;
            } else {
                if (orientation == 90 || orientation == 270) {
                    return AspectRatio.FOUR_TO_THREE;
                } else {
                    return AspectRatio.THREE_TO_FOUR;
                }
            }
        }
    }

    public FramePropertyModel getSelectedFrame() {
        return controllerModel.selectedFrame;
    }

    /**
     * Takes ownership of the argument and always releases it in finally. When it is a new instance
     * by identity, a copy tagged "frame_thumbnail" replaces the old copy and the adapter redraws.
     * It returns true only then, which is what stops thumbnailUpdater from polling again. A null
     * argument returns false.
     */
    public boolean updateThumbnail(SafeBitmap thumbnail) {
        boolean updated = false;
        if (thumbnail != null) {
            try {
                if (controllerModel.lastThumbnail != thumbnail) {
                    LOG.debug("FrameController.updateThumbnail is changed");
                    controllerModel.lastThumbnail = thumbnail;
                    controllerModel.thumbnail.release();
                    controllerModel.thumbnail = thumbnail.copy("frame_thumbnail");
                    if (frameAdapter != null) {
                        frameAdapter.notifyDataSetChanged();
                    }
                    updated = true;
                }
            } finally {
            	thumbnail.release();
            }
        }
        return updated;
    }

    /**
     * Size used to render a frame. In live mode the preview size is swapped at 90 or 270 degrees,
     * so 640x480 at 90 becomes 480x640. Otherwise the model's rotated preview size is used.
     */
    private Size getEffectiveSize() {
        DecoModel model = controllerModel.decoModel;
        final Size size;
        if (isLiveMode()) {
        	Size previewSize = model.getPreviewSize();
        	if (orientation == 90 || orientation == 270) {
        		size = new Size(previewSize.height, previewSize.width);
        	} else {
        		size = new Size(previewSize.width, previewSize.height);
        	}
        } else {
        	size = model.getRotatedPreviewSize(model.getRotatedDegrees());
        }
        return size;
    }

    /**
     * Re-renders the selected frame straight into frameView only when its drawable is missing, is
     * not a BitmapDrawable, or holds a null or recycled bitmap, which is the state a memory
     * release in onPause leaves behind.
     */
    private void restoreFrameView() {
        FramePropertyModel frame = controllerModel.selectedFrame;
        if (frame != null) {
            Size size = getEffectiveSize();
            Drawable drawable = frameView.getDrawable();
            if (drawable == null) {
                frameMaker.makeOriginal(frameView, frame, size.width, size.height);
            } else if (drawable instanceof BitmapDrawable == false) {
                frameMaker.makeOriginal(frameView, frame, size.width, size.height);
            } else {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    frameMaker.makeOriginal(frameView, frame, size.width, size.height);
                }
            }
        }
    }

    /**
     * The adapter tracks the thumbnail and photo image views it bound in two sets; their bitmaps
     * are released here.
     */
    private void releaseAdapterBitmap() {
        if (frameAdapter != null) {
            ImageCacheHelper.releaseBitmapInHashSet(frameAdapter.imageViewSet);
            ImageCacheHelper.releaseBitmapInHashSet(frameAdapter.thumbPhotoViewSet);
        }
    }

    /**
     * A null updater is allowed; the global new-mark update is then skipped.
     */
    private void updateGnbNewMark(boolean show) {
        if (gnbNewMarkUpdater != null) {
            gnbNewMarkUpdater.updateByController(NewMarkType.FRAME, show);
        }
    }

    /**
     * Success and failure both call initFrameList with whatever frameDetailMap holds, so the list
     * is built even when the read fails and the map may still be null.
     */
    private void initFrameListAsync(final Context context) {
        DatabaseAsyncTask task = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                DBContainer dbContainer = new DBContainer();
                try {
                    frameDetailMap = dbContainer.frameDao.getDetailMap();
                } finally {
                    dbContainer.close();
                }

                return false;
            }

            @Override
            protected void onSucceeded() {
                initFrameList(context, frameDetailMap);
            }
            
            @Override
            protected void onFailed() {
                initFrameList(context, frameDetailMap);
            }
        };

        task.execute();
    }

    /**
     * The parameter has the same name as the field. An empty container is filled from FrameBo's
     * current lists; if that list is empty, the remote load below fills it later through
     * onLoadListener. A container that already exists is either pruned of expired frames or has
     * its detail properties refreshed.
     */
    private void initFrameList(Context context, final Map<String, BHSTProperties> frameDetailMap) {
    	final FrameBo frameBo = BeanContainerImpl.instance().getBean(FrameBo.class);

        if (listContainer.isEmpty()) {
            List<Frame> frameList = frameBo.getList();
            List<Frame> freeSupportedFrameList = frameBo.getFreeSupportedList();
            if(!frameList.isEmpty()){
	            listContainer.init(frameList, freeSupportedFrameList, savedInstanceState,
	                                   enableFreeSupportedFrame, frameDetailMap);
	            updateGnbNewMark(!listContainer.isNewMarkSetEmpty());
	            initFrameView(listView);
            }
        } else {
            // When expired frames were removed and one was selected, the user is told, the
            // selection is cleared and the list is rebuilt from the start, because the selected
            // model may be gone.
            if (listContainer.updateListForExpired()) {
                validDateController.reset();
                if (controllerModel.selectedFrame != null) {
                    showFrameUpdatedDialog();
                    selectFrame(null);
                    updateIndicator();
                    initFrameView(listView);
                    listView.scrollTo(0);
                }
            } else {
                listContainer.updateListForDetailChanged(frameDetailMap);
            }
        }
        
        // A remote refresh of frames always runs. Its data arrives through onLoadListener, and a
        // failure to start it shows a temporary-error toast.
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				frameBo.load(onLoadListener);
				return true;
			}
			@Override
			public void onResult(boolean success, Exception e) {
				if (!success) {
					CustomToastHelper.showExceptionTemporalError();
				}
			}
        });
        task.execute();
    }

    private void showFrameUpdatedDialog() {
        CustomAlertDialog.show(owner, R.string.frame_updated, R.string.button_confirm, null, null);
    }

    /**
     * Receives the frame lists FrameBo loads. They are read into this listener's fields, then the
     * container is rebuilt inside a Runnable given to runOnUiThread, which replaces every frame
     * model.
     */
    private OnLoadListener onLoadListener = new OnLoadListener() {
        List<Frame> frameList;
        List<Frame> freeSupportedFrameList;
    	
		@Override
		public void onException(Exception e) {
		    CustomToastHelper.showExceptionTemporalError();
		}

		@Override
		public void onDataLoaded() {
			BeanContainer container = BeanContainerImpl.instance();
			final FrameBo frameBo = container.getBean(FrameBo.class);
			frameList = frameBo.getList();
			freeSupportedFrameList = frameBo.getFreeSupportedList();
			
			owner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An existing selection cannot survive the rebuild, so it is dropped, the user
					// sees the frames-updated dialog and the list returns to the start.
					if (!listContainer.isEmpty()) {
						if (controllerModel.selectedFrame != null) {
							showFrameUpdatedDialog();
							selectFrame(null);
							updateIndicator();
							listView.scrollTo(0);
						}
					}
					listContainer.init(frameList, freeSupportedFrameList, savedInstanceState,
							enableFreeSupportedFrame, frameDetailMap);
					updateGnbNewMark(!listContainer.isNewMarkSetEmpty());
					validDateController.reset();
					initFrameView(listView);
				}
			});
		}
    };
    
    /**
     * A null frameProperty marks the "no frame" item, and selecting it clears the selection. Frame
     * sets toggle folding instead of being selected. Selections made here pass fromUser as true.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @SuppressWarnings("unused")
		@Override
        public void onItemClick(AdapterView<? > parent, View view, int position, long id) {
            FrameAdapter.ViewHolder holder = (FrameAdapter.ViewHolder) view.getTag();
            
            // Taps on a frame whose thumbnail bitmap has not been tagged yet are ignored.
            if (holder.frameProperty != null && holder.thumbFrame.getTag(R.id.safe_bitmap_tag) == null) {
            	return;
            }
            
            FramePropertyModel selectedFrameProperty = getSelectedFrame();
            // Tapping the already selected frame does nothing, which avoids a redundant reload.
            if (selectedFrameProperty != null && selectedFrameProperty.equals(holder.frameProperty)) {
            	return;
            }
            
            if (holder.frameProperty != null && holder.frameProperty.isSubFrame() == false) {
                if (holder.frameProperty.isFrameSet() == false) {
                    selectFrame(holder.frameProperty, true);
                    updateIndicator();
                } else {
                    fold(holder.frameProperty, view, position);
                }
            } else {
                selectFrame(holder.frameProperty, true);
                updateIndicator();
            }
        }
    };

    /**
     * Only unfolded frame sets have valid-date information placed next to their view.
     */
    private HorizontalListView.OnItemVisibleListener itemVisibleListener = new HorizontalListView.OnItemVisibleListener() {
        @Override
        public void onItemVisible(View v) {
            FrameAdapter.ViewHolder holder = (FrameAdapter.ViewHolder) v.getTag();
            if (holder.frameProperty != null && holder.frameProperty.isUnfoldedFrameSet()) {
                validDateController.onItemVisible(holder.frameProperty, v, holder.position);
            }
        }
    };

    private HorizontalListView.OnScrollListener scrollListener = new HorizontalListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(HorizontalListView listView, int scrollState) {
            // 0: scrolling has stopped
            if (scrollState == 0) {
                // Once scrolling stops, the images for the currently visible window are reserved
                // for background download.
                runBackgroundDownload(false);
            }
        }

        @Override
        public void onScroll(HorizontalListView listView, int scrollPosition) {
            validDateController.onScroll(scrollPosition);
        }
    };
    
    /**
     * Press and hold previews a choice. longPressed and prevFrame are recorded here, and the touch
     * listener in initFrameView restores prevFrame on ACTION_UP. Items whose thumbnail is not yet
     * loaded return false, so the press is not consumed.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean isConsumed = false;
			FrameAdapter.ViewHolder holder = (FrameAdapter.ViewHolder) view.getTag();
			
            if (holder.frameProperty == null || holder.thumbFrame.getTag(R.id.safe_bitmap_tag) != null) {
                controllerModel.longPressed = true;
                controllerModel.prevFrame = controllerModel.selectedFrame;

                if (holder.frameProperty == null || holder.frameProperty.isFrameSet() == false) {
                	return onFrameLongClick(holder);
                } else {
                	return onFrameSetLongClick(holder);
                }
			}
            return isConsumed;
		}
		
		// Holding a frame other than the selected one previews it. Holding the selected frame or
		// the "no frame" item previews having no frame. If the detail layout is visible,
		// hideManualLayoutByLongPress is raised so the next frame-changed callback carries it. The
		// press is always consumed.
		private boolean onFrameLongClick(FrameAdapter.ViewHolder holder) {
			boolean isConsumed = false;
			
            if (holder.frameProperty != null
                    && holder.frameProperty.equals(controllerModel.selectedFrame) == false) {
                selectFrame(holder.frameProperty);
            } else {
            	final View view = viewFindableById.findViewById(R.id.detail_mode_layout_inflated_id);
                if (view != null) {
                    if (view.getVisibility() == View.VISIBLE) {
                        controllerModel.hideManualLayoutByLongPress = true;
                    }
                }
                selectFrame(null);
            }
            isConsumed = true;
            return isConsumed;
		}

		// Only a folded set that contains the selected frame reacts, by previewing no frame.
		// Unfolded sets, or sets without the selection, return false.
		private boolean onFrameSetLongClick(FrameAdapter.ViewHolder holder) {
			boolean isConsumed = false;
			
            if (holder.frameProperty.hasSubFrame(controllerModel.selectedFrame) == false || holder.frameProperty.isUnfoldedFrameSet()) {
            	return isConsumed;
            } else {
            	final View view = viewFindableById.findViewById(R.id.detail_mode_layout_inflated_id);
                if (view != null) {
                    if (view.getVisibility() == View.VISIBLE) {
                        controllerModel.hideManualLayoutByLongPress = true;
                    }        
                }
                selectFrame(null);
            }
            isConsumed = true;
            return isConsumed;
		}
		
	};

    /**
     * Origin of the most recent selectFrame. The full-size load listener reads it when the load
     * finishes, so it reflects the latest selection, not the one that started that load.
     */
    private boolean fromUser = false;

    /**
     * After an unfold animation the sub-frame views exist, so the indicator is refreshed then.
     * Fold endings need no refresh.
     */
    private FrameAnimationController.FoldingAnimationListener foldingAnimationListener = new FrameAnimationController.FoldingAnimationListener() {
        @Override
        public void onAnimationEnded(FrameAnimationController.FoldingAnimationType type) {
            if (type == FrameAnimationController.FoldingAnimationType.UNFOLD) {
                updateIndicator();
            }
        }
    };

    /**
     * Toggles the set's folded flag, updates the container and indicator first, then animates,
     * since the animations and the adapter rebind read the new list. Unfold shows valid-date info
     * and sends "open"; fold hides it and sends "close".
     */
    private void fold(final FramePropertyModel frameProperty, View view, final int position) {
        final Frame frame = (Frame) frameProperty.item;
        frame.folded = !frame.folded;

        listContainer.updateListForFold(frame.folded, position - 1);
        updateIndicatorForFold(frameProperty, frame.folded);
        
        if (frame.folded == false) {
            validDateController.show(frameProperty, view, position);
            animationController.runUnfoldAnimation(position, frameProperty.getSubFrameSize(), frameAdapter);
            DecoNStatHelper.sendEvent(controllerModel.decoModel, nStatAreaCode, "open", frameProperty.getName());
        } else {
            validDateController.hide(frameProperty);
            animationController.prepareFoldAnimation(position, controllerModel.thumbnail, frameProperty.getSubFrameSize(), frameAdapter);
            DecoNStatHelper.sendEvent(controllerModel.decoModel, nStatAreaCode, "close", frameProperty.getName());
        }
        
        // The tracked view sets are emptied before the rebind, so afterwards they hold only views
        // bound by the new layout.
        frameAdapter.thumbPhotoViewSet.clear();
        frameAdapter.imageViewSet.clear();
        frameAdapter.notifyDataSetChanged();
        
        // The new folded state is saved through FrameBo in the background. The result is ignored.
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				BeanContainer container = BeanContainerImpl.instance();
				final FrameBo frameBo = container.getBean(FrameBo.class);
				frameBo.setFolded(frame.getName(), frame.folded);
				return true;
			}

			@Override
			public void onResult(boolean success, Exception e) {
			}
        });
        task.execute();
    }

    /**
     * Moves the indicator only when the selected frame is one of this set's sub-frames, matched by
     * name; the loop keeps the last match. Folding puts the indicator on the set itself. Unfolding
     * puts it on that sub-frame's entry in the expanded list.
     */
    private void updateIndicatorForFold(FramePropertyModel frameProperty, boolean folded) {
        final Frame frame = (Frame) frameProperty.item;
        BaseFrame found = null;
        
        if (controllerModel.selectedFrame != null) {
            for (BaseFrame f : frame.subFrames) {
                if (f.getName().equals(controllerModel.selectedFrame.getName())) {
                    found = f;
                }
            }
            
            if (found != null) {
                if (folded) {
                    controllerModel.indicatedFrame = frameProperty;
                } else {
                    controllerModel.indicatedFrame = listContainer.findFramePropertyByBaseFrame(frameProperty, found);
                }
            }
        }
    }

    /**
     * Does nothing before lazyInit. Builds a new adapter with database and list-based new-mark
     * disablers and attaches every list listener, then tells decoListener the frame list is ready.
     */
    private void initFrameView(final HorizontalListView listView) {
        if (viewInited) {
            frameAdapter = new FrameAdapter(frameMaker, controllerModel, listContainer, animationController, decoListener);
            frameAdapter.addNewMarkDisabler(new DaoNewMarkDisabler<FramePropertyModel>());            
            frameAdapter.addNewMarkDisabler(new HorizontalListNewMarkDisabler<FramePropertyModel>(listView, gnbNewMarkUpdater,
                    listContainer, R.id.newmark_image));

            listView.setItemGap(controllerModel.itemGap);
            listView.setOuterPadding(controllerModel.outerPadding);
            listView.setOnItemClickListener(onItemClickListener);
            listView.setOnScrollListener(scrollListener);
            listView.setOnItemLongClickListener(onItemLongClickListener);
            listView.setOnItemVisibleListener(itemVisibleListener);
            listView.setAdapter(frameAdapter);
            // Returns false, so the list still handles every touch. ACTION_MASK strips the
            // pointer-index bits; only ACTION_UP is used, to end a long-press preview by selecting
            // prevFrame again.
            listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
			            if (controllerModel.longPressed) {
			                selectFrame(controllerModel.prevFrame);
			                controllerModel.longPressed = false;
			            }
					}
					return false;
				}
            });
            // When the list data changes, bitmaps in views bound for the old data are released.
            listView.setOnDataChangedListener(new HorizontalListView.OnDataChangedListener() {            	
    			@Override
    			public void onChanged() {
    				ImageCacheHelper.releaseBitmapInHashSet(frameAdapter.imageViewSet);
    	            ImageCacheHelper.releaseBitmapInHashSet(frameAdapter.thumbPhotoViewSet);
    			}
            });

            // runBackgroundDownload returns early while the list has no children, so the first
            // preload is delayed to let the list lay out first.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    runBackgroundDownload(true);
                }
            }, INITIAL_PRELOAD_DELAY);
            decoListener.onReadyFrame();
        }
    }

    /**
     * Only children currently on screen are updated; off-screen items get their state when the
     * adapter binds them. With no indicated frame the indicator goes on the "no frame" item.
     */
    private void updateIndicator() {
        int childCount = listView.getChildCount();
        
        for (int i = 0; i < childCount; i++) {
            View view = listView.getChildAt(i);
            FrameAdapter.ViewHolder holder = (FrameAdapter.ViewHolder) view.getTag();
            View indicator = view.findViewById(R.id.indicator);
            
            if (controllerModel.indicatedFrame == null) {
                indicator.setVisibility(holder.frameProperty == null ? View.VISIBLE : View.INVISIBLE);
            } else {
                int visibility = controllerModel.indicatedFrame.equals(holder.frameProperty)
                        ? View.VISIBLE : View.INVISIBLE;
                indicator.setVisibility(visibility);
                indicator.invalidate();
            }
        }
    }

    /**
     * Records the first visible adapter position and the child count. runBackgroundDownload uses
     * them once on the next first-time call.
     */
    private void saveListPosition() {
        if (viewInited) {
            View topChild = listView.getChildAt(0);
            if (topChild == null) { return; }
            FrameAdapter.ViewHolder topChildHolder = (FrameAdapter.ViewHolder) topChild.getTag();
            if (topChildHolder == null) { return; }
            
            controllerModel.savedChildCount = listView.getChildCount();
            controllerModel.savedListPosition = topChildHolder.position;
        }
    }

    /**
     * A first-time call uses the window saved at pause once and then clears it; otherwise the
     * visible window is used. Example: top child at position 5 with 4 children reserves positions
     * 5 up to 9. A negative start is clamped to 0.
     */
    private void runBackgroundDownload(boolean firstTime) {
        View topChild = listView.getChildAt(0);
        if (topChild == null) { return; }
        
        int startPosition;
        int lastPosition;
        FrameAdapter.ViewHolder topChildHolder = (FrameAdapter.ViewHolder) topChild.getTag();
        if (topChildHolder == null) { return; }
        
        if (firstTime && controllerModel.savedListPosition != 0 && controllerModel.savedChildCount != 0) {
            startPosition = controllerModel.savedListPosition;
            lastPosition = startPosition + controllerModel.savedChildCount;
            controllerModel.savedListPosition = controllerModel.savedChildCount = 0;
        } else {
            startPosition = topChildHolder.position;
            lastPosition = startPosition + listView.getChildCount();
        }

        List<FramePropertyModel> frameList = listContainer.getOverallList();
        if (startPosition < 0) {
            startPosition = 0;
        }

        BackgroundScheduler.reserveBackgroundOnUiThread(frameList, startPosition, lastPosition);
    }

    /**
     * Selected and indicated frames always change together here. The fold logic and long-press
     * handling set them separately.
     */
    private void selectFrame(FramePropertyModel frameProperty, boolean fromUser) {
        this.fromUser = fromUser;
        this.controllerModel.selectedFrame = frameProperty;
        this.controllerModel.indicatedFrame = frameProperty;
        downloadFrame(frameProperty);
    }

    private void selectFrame(FramePropertyModel frameProperty) {
        this.selectFrame(frameProperty, false);
    }
    
    /**
     * A null selection clears the overlay, restores the photo background color outside live mode,
     * hides the detail button and notifies listeners immediately. A frame is rendered into
     * dummyFrameView; extraListener then moves the result into frameView when the load completes.
     */
    private void downloadFrame(final FramePropertyModel frameProperty) {
        if (frameProperty == null) {
            frameView.setImageBitmap(null);
            if (isLiveMode() == false) {
                Resources res = photoView.getContext().getResources();
                photoView.setBackgroundColor(res.getColor(R.color.camera_photo_bg_color));
                updateManualBtn(View.GONE);
            }
            decoListener.onFrameChanged(false, false);
            nextBtnChanger.onStateChanged();
        } else {
            BeanContainer container = BeanContainerImpl.instance();
            OnDownloadExceptionListenerImpl listener = container.getBean(OnDownloadExceptionListenerImpl.class);
            listener.enableErrorToast(true);
            
            ImageDownloaderListenerWithFileCache originalDownloadListener
                    = container.getBean("frameOrigImageDownloaderListener", ImageDownloaderListenerWithFileCache.class);
            
            originalDownloadListener.setExtraListener(dummyFrameView, extraListener);
            
            Size size = getEffectiveSize();
            frameMaker.makeOriginal(dummyFrameView, frameProperty, size.width, size.height);
            
            DecoNStatHelper.sendEvent(controllerModel.decoModel, nStatAreaCode, "select", frameProperty.getName());
        }
    }

    /**
     * True only when every frame and sticker URL for the current size is already in the file
     * cache; an empty URL list also gives true. It decides whether a loading spinner is shown.
     */
    private boolean existFrameImagesInFileCacher(FramePropertyModel frame) {
        Size size = getEffectiveSize();
        FrameRenderingType renderingType = frame.getFrameRenderingType();
        List<String> frameUrlList = renderingType.getFrameUrlList(frame, size.width, size.height, false);
        frameUrlList.addAll(renderingType.getStickerUrlList(frame, false));

        BeanContainer container = BeanContainerImpl.instance();
        ImageFileCacherImpl bigImageFileCacher = container.getBean("frameImageFileCacher", ImageFileCacherImpl.class);
        boolean exist = true;
        for (String url : frameUrlList) {
            if (bigImageFileCacher.existsAsFile(url) == false) {
                exist = false;
                break;
            }
        }
        return exist;
    }

    /**
     * Scales the frame bitmap to the rotated preview size on each axis without keeping its aspect.
     * Example: a 1000x1000 bitmap over an 800x600 preview gets scales 0.8 and 0.6.
     */
    private void updateViewMatrix(Size frameBitmapSize) {
        DecoModel model = controllerModel.decoModel;
        Size previewSize = model.getRotatedPreviewSize(model.getRotatedDegrees());
        Matrix matrix = new Matrix();
        float scalex = (float) previewSize.width / (float) frameBitmapSize.width;
        float scaley = (float) previewSize.height / (float) frameBitmapSize.height;
        matrix.postScale(scalex, scaley);
        frameView.setImageMatrix(matrix);
    }
    
    /**
     * Draws the cache at the overlay's margins, so the composite matches where the frame appears
     * on screen. A missing or recycled cache draws nothing.
     */
    private void drawBitmapSafely(Canvas canvas) {
        Bitmap bitmap = frameView.getDrawingCache();
        if (bitmap != null && bitmap.isRecycled() == false) {
            FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) frameView.getLayoutParams();
            canvas.drawBitmap(bitmap, lp.leftMargin, lp.topMargin, null);
        }
    }

    /**
     * Captures exactly what frameView shows, image matrix included. The cache is built and
     * destroyed around every draw.
     */
    public void drawFrameByDrawingCache(Canvas canvas) {
        if (controllerModel.selectedFrame != null) {
            frameView.buildDrawingCache();
            drawBitmapSafely(canvas);
            frameView.destroyDrawingCache();
        }
    }

    /**
     * Stretches the frame bitmap over the whole canvas. When orientation is plus or minus 90 or
     * 270, the target width and height are swapped, so a 1200x1600 canvas at 90 uses a 1600x1200
     * target. A flip mirrors horizontally about the center of that target.
     */
    public void drawFrame(Canvas canvas, int orientation, boolean flip) {
        if (controllerModel.selectedFrame != null) {
            SafeBitmap frameBitmap = getCurrentFrameBitmap();
            if (frameBitmap != null) {
                Bitmap bitmap = frameBitmap.getBitmap();
                if (bitmap != null) {
                    float canvasWidth = canvas.getWidth();
                    float canvasHeight = canvas.getHeight();
                    
                    if (Math.abs(orientation) == 90 || Math.abs(orientation) == 270) {
                        float temp = canvasWidth;
                        canvasWidth = canvasHeight;
                        canvasHeight = temp;
                    }
                    Matrix matrix = new Matrix();
                    float scalex = canvasWidth / bitmap.getWidth();
                    float scaley = canvasHeight / bitmap.getHeight();
                    matrix.postScale(scalex, scaley);
                    if (flip) {
                        matrix.postScale(-1, 1, canvasWidth / 2, canvasHeight / 2);
                    }

                    Paint p = new Paint();
                    p.setAntiAlias(true);
                    p.setFilterBitmap(true);
                    
                    canvas.drawBitmap(bitmap, matrix, p);
                }
            }
        }
    }
    
    /**
     * Listener for full-size loads into dummyFrameView. It shows progress for loads that are not
     * cached and, on completion, moves the bitmap into frameView.
     */
    private class FrameBigImageDownloadListener implements ImageDownloaderSimpleListener.OnLoadCompletedListener {

        @Override
        public void onBeginOfTask() {
            FramePropertyModel frame = controllerModel.selectedFrame;
            if (frame != null) {
                // The spinner is shown only when a download is needed. The view changes are posted
                // to frameView so they run on the UI thread, and the old overlay is dropped except
                // in 1:1, where its shape still fits.
                boolean exist = existFrameImagesInFileCacher(frame);
                if (exist == false) {
                    frameView.post(new Runnable() {
                        @Override
                        public void run() {
                            setBigProgressVisibility(View.VISIBLE);
                            if (getAspectRatio() != AspectRatio.ONE_TO_ONE) {
                                ImageCacheHelper.releaseBitmapInImageView(frameView);
                            }
                        }
                    });
                }
            }
        }

		@Override
		public void onPreReserved(boolean isFileCacheReady) {
		}

        @Override
        public void onLoadCompleted(boolean success, SafeBitmap originalBitmap) {
            // The spinner and the dummy's bitmap are cleared whether or not the load succeeded.
            setBigProgressVisibility(View.GONE);
            ImageCacheHelper.releaseBitmapInImageView(dummyFrameView);
            
            if (success) {
                if (controllerModel.selectedFrame != null) {
                    updateViewMatrix(Size.get(originalBitmap));
                    // When the selected frame needs BHST processing the raw bitmap is not shown
                    // here; setBHSTBitmap accepts the processed one.
                    if (controllerModel.needSelectedFrameApplyBHST() == false) {
                        ImageCacheHelper.setSafeBtimapInImageView(originalBitmap, frameView);
                    }
                }
                
                // button visibility
                View view = viewFindableById.findViewById(R.id.detail_mode_layout_inflated_id);
                // The detail button is shown only while the detail layout is hidden.
                int visible = View.VISIBLE;
                if (view != null) {
                    if (view.getVisibility() == View.VISIBLE) {
                        visible = View.GONE;
                    }
                }
                updateManualBtn(visible);
                // The memory cache is trimmed after the new bitmap has been added to it.
                memoryCacher.removeEldestIfCapacityOver();
                // hideManualLayoutByLongPress is passed once and then cleared, so only the change
                // caused by that long press carries it.
                decoListener.onFrameChanged(controllerModel.hideManualLayoutByLongPress, fromUser);
                
                nextBtnChanger.onStateChanged();
                controllerModel.hideManualLayoutByLongPress = false;
            }
        }
    }

    private final FrameBigImageDownloadListener extraListener = new FrameBigImageDownloadListener();

    /**
     * The progress view is looked up inside dummyFrameView's parent, and nothing happens while the
     * dummy is detached.
     */
    private void setBigProgressVisibility(final int visibility) {
        ViewParent parent = dummyFrameView.getParent();
        if (parent != null && parent instanceof View) {
            View parentView = (View) parent;
            View progress = parentView.findViewById(R.id.big_image_loading_progress);
            progress.setVisibility(visibility);
        }
    }

    /**
     * Records the list scroll position for runRotationIfRotationReserved. A rotation that swaps
     * width and height, such as from 0 to 90 (90 % 180 differs from 0 % 180), releases a
     * non-square overlay, because its shape no longer fits.
     */
    @Override
    public void onTransformStarted(boolean rotate, int rotationDegrees) {
        if (viewInited) {
            controllerModel.lastPosition = listView.getFirstVisibleScrollPosition();
            
            if (rotate && controllerModel.selectedFrame != null) {
                if (getAspectRatio() != AspectRatio.ONE_TO_ONE) {
                    DecoModel model = controllerModel.decoModel;
                    int rotated = model.getRotatedDegrees();
                    if (rotationDegrees % 180 != rotated % 180) {
                        ImageCacheHelper.releaseBitmapInImageView(frameView);
                    }
                }
            }
        }
    }

    /**
     * Skipped entirely in 1:1. It reapplies the overlay margins and re-renders the selected frame
     * only when the rotation swapped axes, for example from 90 to 180. The list refresh is then
     * reserved and runs now only if the frame tab is current; otherwise activateByGNB runs it
     * later.
     */
    @Override
    public void onTransformEnded() {
        if (viewInited && getAspectRatio() != AspectRatio.ONE_TO_ONE) {
            DecoModel model = controllerModel.decoModel;
            if (isLiveMode() == false) {
                android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) frameView.getLayoutParams();
                lp.setMargins(model.getLeftMargin(), model.getTopMargin(), model.getLeftMargin(), model.getTopMargin());
                frameView.setLayoutParams(lp);
            }
            
            int prev = model.getPrevRotatedDegrees();
            int next = model.getRotatedDegrees();

            boolean rotated = false;
            if (prev % 180 != next % 180) {
                rotated = true;
            }
            
            if (controllerModel.selectedFrame != null && rotated) {
                selectFrame(controllerModel.selectedFrame);
            }
            
            validDateController.onRotationEnded();
            LOG.debug("FrameController.onRotationEnded " + controllerModel.getCurrentDecoType());
            controllerModel.rotationReserved = true;
            if (controllerModel.getCurrentDecoType().equals(DecoType.FRAME)) {
                runRotationIfRotationReserved();
            }
        }
    }
    
    /**
     * Runs at most once per reservation. The work is posted to listView, so it runs after the
     * pending layout: it refreshes the thumbnail, redraws items and, for non-square ratios,
     * restores the scroll position saved in onTransformStarted.
     */
    public void runRotationIfRotationReserved() {
        if (controllerModel.rotationReserved) {
            LOG.debug("=== runRotationIfRotationReserved ===");
            controllerModel.rotationReserved = false;
            listView.post(new Runnable() {
                @Override
                public void run() {
                    updateThumbnail(selectedThumbnailAware.getSelectedThumbnail());
                    if (frameAdapter != null) {
                        frameAdapter.notifyDataSetChanged();
                    }
                    
                    AspectRatio ratio = controllerModel.getAspectRatio();
                    if (ratio.equals(AspectRatio.ONE_TO_ONE) == false) {
                        listView.setScrollPosition(controllerModel.lastPosition);
                    }
                }
            });
        }
    }

    /**
     * Crop mode hides the detail button; updateManualBtn also keeps it hidden whenever the model
     * reports crop mode.
     */
    @Override
    public void onEnterDecoCropMode(boolean withAnim) {
        updateManualBtn(android.view.View.GONE);
    }

    @Override
    public void onLeaveDecoCropMode(boolean withAnim) {
        updateManualBtn(android.view.View.VISIBLE);
    }

    /**
     * Ignored before lazyInit because frameView is still null.
     */
    public void setFrameVisibility(int visibility) {
        if (viewInited) {
            this.frameView.setVisibility(visibility);
        }
    }

    /**
     * Needs lazyInit to have run. The scroll position is captured before updateThumbnail redraws
     * the list and is restored only on the frame tab. The zero-length orientation animation reuses
     * the current orientation, so only the scale is reapplied. Its end posts a re-download for the
     * new ratio, and a null selection just clears the overlay.
     */
    public void onAspectRatioChanged() {
        controllerModel.lastPosition = listView.getFirstVisibleScrollPosition();
        updateThumbnail(selectedThumbnailAware.getSelectedThumbnail());
        if (controllerModel.getCurrentDecoType() == DecoType.FRAME) {
            listView.setScrollPosition(controllerModel.lastPosition);
        }
        
        ImageCacheHelper.releaseBitmapInImageView(frameView);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                frameView.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadFrame(getSelectedFrame());
                    }
                });
            }
        };
        
        runOrientationAnim(orientation, listener);
    }

    /**
     * Snapshots the selection name and a copy of its properties, so later edits to the live object
     * do not change the baseline isDecoChanged uses.
     */
    public void saveState() {
        if (controllerModel.selectedFrame != null) {
            controllerModel.prevFrameName = controllerModel.selectedFrame.getName();
            prevDecoProperties = new DecoImageProperties(controllerModel.getSelectedFrameDecoProperties());
        } else {
            controllerModel.prevFrameName = null;
            prevDecoProperties = null;
        }
    }

    /**
     * Example outcomes: no frame now and none saved gives false; no frame now but one saved gives
     * true; a different name gives true; the same name with changed properties, or no property
     * snapshot, gives true.
     */
    public boolean isDecoChanged() {
        boolean isEdited = false;
        if (controllerModel.selectedFrame == null) {
            if (controllerModel.prevFrameName != null) {
                isEdited = true;
            }
        } else {
            if (controllerModel.prevFrameName == null
                    || controllerModel.prevFrameName.equals(controllerModel.selectedFrame.getName()) == false) {
                isEdited = true;
            } else {
                if (prevDecoProperties == null
                        || prevDecoProperties.equals(controllerModel.getSelectedFrameDecoProperties()) == false) {
                    isEdited = true;
                }
            }
        }
        return isEdited;
    }

    /**
     * Each frame's properties are stored under its own name as the key. That Bundle comes back
     * through onRestoreInstanceState and is passed to listContainer.init.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(PARAM_CURRENT_FRAME, controllerModel.selectedFrame);
        outState.putSerializable(PARAM_INDICATED_FRAME, controllerModel.indicatedFrame);
        outState.putString(PARAM_PREV_FRAME_NAME, controllerModel.prevFrameName);
        outState.putSerializable(PARAM_PREV_PROPERTIES, prevDecoProperties);
        outState.putBoolean(PARAM_INITED, viewInited);

        List<FramePropertyModel> framePropertyList = listContainer.getOverallList();
        for (FramePropertyModel frameProperty : framePropertyList) {
            outState.putSerializable(frameProperty.getName(), frameProperty.decoImageProperty);
        }
    }

    /**
     * Restores selection and baseline, and keeps the Bundle for the list build. If views had been
     * initialized, it re-runs lazyInit, then polls every PEEK_INTERVAL until frameView has a
     * non-zero size before downloading the frame. The Runnable reschedules itself through this.
     * Thumbnail polling starts at the same time.
     */
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        controllerModel.selectedFrame = (FramePropertyModel) savedInstanceState.getSerializable(PARAM_CURRENT_FRAME);
        controllerModel.indicatedFrame = (FramePropertyModel) savedInstanceState.getSerializable(PARAM_INDICATED_FRAME);
        controllerModel.prevFrameName = savedInstanceState.getString(PARAM_PREV_FRAME_NAME);
        prevDecoProperties = (DecoImageProperties) savedInstanceState.getSerializable(PARAM_PREV_PROPERTIES);
        this.savedInstanceState = savedInstanceState;
        boolean inited =  savedInstanceState.getBoolean(PARAM_INITED, false);
        if (inited) {
            lazyInit();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (frameView.getWidth() != 0 && frameView.getHeight() != 0) {
                        downloadFrame(controllerModel.selectedFrame);
                    } else {
                        handler.postDelayed(this, PEEK_INTERVAL);
                    }
                }
            }, PEEK_INTERVAL);
            handler.postDelayed(thumbnailUpdater, PEEK_INTERVAL);
        }
    }

    public List<FramePropertyModel> getFramePropertyList() {
        return listContainer.getOverallList();
    }

    /**
     * Checks the memory cache, then the frame file cache, and promotes a file hit into memory. It
     * returns null when nothing is selected, no URL exists for the current ratio, or neither cache
     * has the bitmap.
     */
    public SafeBitmap getCurrentFrameOriginalBitmap() {
        FramePropertyModel selectedFrame = controllerModel.selectedFrame;
        if (selectedFrame == null) {
            return null;
        }
        String url = this.controllerModel.getSelectedFrameImageUrl(getAspectRatio());
        if (url == null) {
            return null;
        }
        SafeBitmap safeBitmap = memoryCacher.getSafeBitmapFromCache(url);
        if (safeBitmap == null || safeBitmap.getBitmap() == null) {
            BeanContainer container = BeanContainerImpl.instance();
            ImageFileCacherImpl bigImageFileCacher = container.getBean("frameImageFileCacher", ImageFileCacherImpl.class);
            safeBitmap = bigImageFileCacher.getSafeBitmapFromCache(url);
            if (safeBitmap == null || safeBitmap.getBitmap() == null) {
                return null;
            } else {
                memoryCacher.addSafeBitmapToCache(url, safeBitmap);
            }
        }
        return safeBitmap;
    }

    /**
     * Without a selection, a new default properties object is returned instead of null.
     */
    public DecoImageProperties getCurrentImageProperties() {
        if (controllerModel.selectedFrame == null) {
            return new DecoImageProperties();
        } else {
            return controllerModel.getSelectedFrameDecoProperties();
        }
    }

    /**
     * Returns the SafeBitmap tagged on frameView, or null when none is set.
     */
    public SafeBitmap getCurrentFrameBitmap() {
        return (SafeBitmap) frameView.getTag(R.id.safe_bitmap_tag);
    }

    /**
     * Takes ownership of the bitmap. It is released when the frame no longer needs BHST or is no
     * longer the selection, which discards results that arrive late. Otherwise it goes into
     * frameView without another reference count, is cached under its uri, and the thumbnail is
     * regenerated to match.
     */
    public void setBHSTBitmap(SafeBitmap bitmap, FramePropertyModel frame) {
        if (frame.decoImageProperty.needToApplyBHST() == false) {
        	bitmap.release();
        } else if (frame.equals(controllerModel.selectedFrame) == false) {
        	bitmap.release();
        } else {
            ImageCacheHelper.setSafeBtimapInImageViewWithoutReferenceCounting(bitmap, frameView);
            memoryCacher.addSafeBitmapToCache(bitmap.uri, bitmap);
            updateBHSTThumbBitmap();
            nextBtnChanger.onStateChanged();
        }
    }

    @Deprecated
    Runnable thumbnailUpdater = new Runnable() {
        @Override
        public void run() {
            LOG.debug("== thumbnailUpdater BEGIN ==");
            if (updateThumbnail(selectedThumbnailAware.getSelectedThumbnail())) {
                LOG.debug("== thumbnailUpdater END Succcessfully ==");
            } else {
                handler.postDelayed(this, PEEK_INTERVAL);
            }
        }
    };
    /**
     * new Handler() binds to the looper of the thread that builds this object; every delayed
     * Runnable here runs there.
     */
    Handler handler = new Handler();

    /**
     * Callback of loadBitmapFromCache; it receives null when neither cache has the bitmap.
     */
    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(SafeBitmap safeBitmap);
    }

    /**
     * Searches only the children now on screen and returns null when the frame's item is scrolled
     * out of view or a child has no holder.
     */
    private FrameAdapter.ViewHolder getThumbFrameHolder(FramePropertyModel frame) {
        FrameAdapter.ViewHolder target = null;
        int count = listView.getChildCount();
        
        for (int i = 0; i < count; i++) {
            View child = listView.getChildAt(i);
            FrameAdapter.ViewHolder holder = (FrameAdapter.ViewHolder) child.getTag();
            
            if (holder == null) {
            	continue;
            }
            
            if (holder.frameProperty != null && holder.frameProperty.equals(frame)) {
                target = holder;
                break;
            }
        }
        return target;
    }

    /**
     * Regenerates the selected frame's thumbnail only when its item is on screen. It renders at
     * the thumbnail size of the current aspect ratio into the dummy view, and the listener writes
     * the result into that item's thumbnail view.
     */
    private void updateBHSTThumbBitmap() {
        FramePropertyModel frame = controllerModel.selectedFrame;
        if (frame != null) {
            FrameAdapter.ViewHolder holder = getThumbFrameHolder(frame);
            if (holder != null) {
                BeanContainer container = BeanContainerImpl.instance();
                ImageDownloaderSimpleListener listener
                    = container.getBean("cameraImageDownloaderListener", ImageDownloaderSimpleListener.class);
                listener.setExtraListener(dummyFrameView, new BhstThumbBitmapUpdateListener(holder.thumbFrame));
                DecoModel decoModel = this.controllerModel.decoModel;
                AspectRatio aspectRatio = decoModel.getAspectRatio();
                ThumbResourceInfo resourceInfo = aspectRatio.getFrameThumbInfo();
                frameMaker.makeThumbnail(dummyFrameView, controllerModel.selectedFrame, resourceInfo.thumbImageWidth, resourceInfo.thumbImageHeight);
            }
        }
    }

    
    /**
     * Receives a thumbnail render and puts it, processed if needed, into one thumbnail view
     * captured at creation.
     */
    private class BhstThumbBitmapUpdateListener implements ImageDownloaderSimpleListener.OnLoadCompletedListener {
        private ImageView thumbFrame;
        
        public BhstThumbBitmapUpdateListener(ImageView thumbFrame) {
            this.thumbFrame = thumbFrame;
        }
        
        @Override
        public void onBeginOfTask() {
        }

		@Override
		public void onPreReserved(boolean isFileCacheReady) {
		}
        
        @Override
        public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
            SafeBitmap thumbOriginalBitmap = safeBitmap;
            
            // If the selection was cleared meanwhile, the bitmap is released unused. Without BHST
            // it is shown as is. Otherwise decoListener produces a processed copy, the original is
            // released, and the copy is wrapped, handed to the view and released by this method.
            if (thumbOriginalBitmap != null && thumbOriginalBitmap.getBitmap() != null) {
                if (controllerModel.selectedFrame == null) {
                	thumbOriginalBitmap.release();
                } else if (controllerModel.needSelectedFrameApplyBHST() == false) {
                    ImageCacheHelper.setSafeBtimapInImageView(thumbOriginalBitmap, thumbFrame);
                } else {
                    Bitmap bhstThumbBitmap = decoListener.onApplyBHST(
                    		thumbOriginalBitmap.getBitmap(), controllerModel.getSelectedFrameDecoProperties());
                    thumbOriginalBitmap.release();
                    SafeBitmap safeBHSTBitmap = new SafeBitmap(bhstThumbBitmap, "frameModel.selectedFrame.decoImageProperty");
                    ImageCacheHelper.setSafeBtimapInImageView(safeBHSTBitmap, thumbFrame);
                    safeBHSTBitmap.release();
                }
            }
        }
    }

    /**
     * Shows the detail button and applies any list refresh that onTransformEnded reserved while
     * another tab was active.
     */
    public void activateByGNB() {
        updateManualBtn(android.view.View.VISIBLE);
        runRotationIfRotationReserved();
    }

    /**
     * Stops folding animations and valid-date display and clears new marks when the frame tab is
     * left.
     */
    public void deactivatedByGNB() {
        updateManualBtn(android.view.View.GONE);
        validDateController.deactivate();
        animationController.stopFoldingAnimation();
        disableNewMark();
    }

    public void onActivateAnimationEnd() {
        validDateController.activate();
    }

    /**
     * Acts only on the frame tab. With no selection, or in crop mode, the button is hidden
     * whatever visibility was asked. Otherwise it is highlighted when the selected frame's
     * properties were edited.
     */
    public void updateManualBtn(int visibility) {
        if (controllerModel.getCurrentDecoType() == DecoType.FRAME) {
        	if (controllerModel.selectedFrame == null || controllerModel.isDecoCropMode()) {
                layoutHolder.setDetailBtnVisibility(android.view.View.GONE);
            } else {
                layoutHolder.setDetailBtnHighlight(controllerModel.isSelectedFramePropertiesChanged());
                layoutHolder.setDetailBtnVisibility(visibility);
            }
        }
    }

    /**
     * Re-renders the unprocessed frame directly into frameView, not the dummy, at the rotated
     * preview size. On completion it refreshes the thumbnail and reports the change with both
     * flags true. Nothing happens without a selection or URL.
     */
    public void resetManualMode() {
        if (controllerModel.selectedFrame != null) {
            String url = controllerModel.getSelectedFrameImageUrl(getAspectRatio());
            if (url != null) {
                BeanContainer container = BeanContainerImpl.instance();
                ImageDownloaderSimpleListener listener = container.getBean("frameOrigImageDownloaderListener", ImageDownloaderSimpleListener.class);
                listener.setExtraListener(frameView, new ImageDownloaderSimpleListener.OnLoadCompletedListener() {
                    @Override
                    public void onBeginOfTask() {
                    }

					@Override
					public void onPreReserved(boolean isFileCacheReady) {
					}
					
                    @Override
                    public void onLoadCompleted(boolean result, final SafeBitmap safeBitmap) {
                        if (safeBitmap != null) {
                            ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, frameView);
                            updateBHSTThumbBitmap();
                            nextBtnChanger.onStateChanged();
                            decoListener.onFrameChanged(true, true);
                        }
                    }
                });
                DecoModel model = controllerModel.decoModel;
                Size size = model.getRotatedPreviewSize(model.getRotatedDegrees());
                frameMaker.makeOriginal(frameView, controllerModel.selectedFrame, size.width, size.height);
            }
        }
    }
    
    /**
     * Starts a FrameBo load with empty callbacks when its list is empty, then wraps whatever list
     * FrameBo holds after that call, one new FramePropertyModel per Frame.
     */
    public static ArrayList<FramePropertyModel> getFrameList() {
    	BeanContainer container = BeanContainerImpl.instance();
    	FrameBo frameBo = container.getBean(FrameBo.class);
        if (frameBo.getList().isEmpty()) {
        	frameBo.load(new OnLoadListener() {
				@Override
				public void onException(Exception e) {
				}
				@Override
				public void onDataLoaded() {
				}
			});
        }
        List<Frame> frameList = frameBo.getList();

        ArrayList<FramePropertyModel> framePropertyList = new ArrayList<FramePropertyModel>();
        for (Frame frame : frameList) {
            FramePropertyModel property = new FramePropertyModel(frame);
            framePropertyList.add(property);
        }
        return framePropertyList;
    }

    /**
     * A memory-cache hit calls the listener on the calling thread. A miss reads the stamp file
     * cache in a background task and delivers the bitmap, or null, in onResult. A file hit is not
     * added to the memory cache here.
     */
    public static void loadBitmapFromCache(final String url, final OnBitmapLoadedListener listener) {
        final BeanContainer container = BeanContainerImpl.instance();
        final ImageMemoryCacherImpl memoryCacher = container.getBean("bigImageMemoryCacher", ImageMemoryCacherImpl.class);
        SafeBitmap safeBitmap = memoryCacher.getSafeBitmapFromCache(url);
        if (safeBitmap != null && safeBitmap.getBitmap() != null) {
            listener.onBitmapLoaded(safeBitmap);
        } else {
            HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            	private SafeBitmap safeBitmap;
            	
				@Override
				public boolean executeExceptionSafely() throws Exception {
	                ImageFileCacherImpl bigImageFileCacher = container.getBean("stampImageFileCacher", ImageFileCacherImpl.class);
	                safeBitmap = bigImageFileCacher.getSafeBitmapFromCache(url);
	                if (safeBitmap == null || safeBitmap.getBitmap() == null) {
	                	return false;
	                } else {
	                	return true;
	                }
				}

				@Override
				public void onResult(boolean success, Exception e) {
					if(!success) {
						listener.onBitmapLoaded(null);
					} else {
						listener.onBitmapLoaded(safeBitmap);
					}
				}
            });
            task.execute();
        }
    }

    /**
     * No-op until an adapter exists.
     */
    private void disableNewMark() {
        if (frameAdapter != null) {
            frameAdapter.disableNewMark(NewMarkType.FRAME);
        }
    }

    /**
     * Requires lazyInit, because it updates the indicator and scrolls listView directly.
     */
    public void reset() {
        selectFrame(null);
        updateIndicator();
        listView.scrollTo(0);
    }

	/**
	 * Acts only in live mode. It turns the sensor orientation into the opposite rotation: 90 gives
	 * 270, 0 gives 360, and -90 gives 360 - (-90 + 360) = 90. The overlay is dropped and, once the
	 * snap animation ends, the selected frame is rendered again at the new size.
	 */
	@Override
	public void onOrientationChanged(final int orientation) {
		if (isLiveMode()) {
            final int fixed;
            if (orientation >= 0) {
                fixed = 360 - orientation % 360;
            } else {
                fixed = 360 - (orientation % 360 + 360);
            }
            
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    frameView.post(new Runnable() {
                        @Override
                        public void run() {
                            final FramePropertyModel framePropertyModel = getSelectedFrame();
                            if(framePropertyModel != null) {
                                downloadFrame(framePropertyModel);
                            }
                    }});
                }
            };
            ImageCacheHelper.releaseBitmapInImageView(frameView);
            runOrientationAnim(fixed, listener);
        }
	}
	
    /**
     * Snaps the overlay from the previous to the new orientation with a zero-length rotate and
     * scale that stays applied after it ends. Example: a 640x480 preview going to 90 degrees
     * scales from 1,1 to 640/480 ≈ 1.33 by 480/640 = 0.75, so the rotated overlay fills the same
     * box. this.orientation is updated before the sizes are computed.
     */
    private void runOrientationAnim(int orientation, final Animation.AnimationListener animListener) {
        float prev = this.orientation;
        this.orientation = orientation;
        Size originalSize = new Size(controllerModel.decoModel.getPreviewSize());
        Size prevSize = new Size(originalSize);
        Size nextSize = new Size(originalSize);

        if (prev == 90 || prev == 270) {
        	int tempWidth = prevSize.width;
            prevSize.width = prevSize.height;
            prevSize.height = tempWidth;
        }
        if (orientation == 90 || orientation == 270) {
        	int tempWidth = nextSize.width;
            nextSize.width = nextSize.height;
            nextSize.height = tempWidth;
        }
        
        float scalePrevX = originalSize.width / (float) prevSize.width;
        float scalePrevY = originalSize.height / (float) prevSize.height;
        float scaleNextX = originalSize.width / (float) nextSize.width;
        float scaleNextY = originalSize.height / (float) nextSize.height;
        
        ScaleAnimation scaleAnim
        	= new ScaleAnimation(scalePrevX, scaleNextX, scalePrevY, scaleNextY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(0);
        
        RotateAnimation rotationAnim
        	= new RotateAnimation(prev, orientation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotationAnim.setFillAfter(true);
        rotationAnim.setFillEnabled(true);
        rotationAnim.setDuration(0);
        
        AnimationSet animSet = new AnimationSet(false);
        animSet.setFillAfter(true);
        animSet.setFillEnabled(true);
        animSet.addAnimation(rotationAnim);
        animSet.addAnimation(scaleAnim);
        animSet.setAnimationListener(animListener);
        frameView.startAnimation(animSet);
    }

    /**
     * Fixed at construction: true exactly when the picture image view was not found.
     */
    public boolean isLiveMode() {
        return photoView == null;
    }
    
    /**
     * Returns the orientation last applied by runOrientationAnim; it starts at 0.
     */
    public float getOrientation() {
        return orientation;
    }
}
