/*
 * Lets the user reorder the sections in a list by dragging rows, then writes the new order through
 * the resource type's SectionMetaDao. A caller starts a concrete subclass with
 * startActivityForResult and a serializable list container. onCreate builds a
 * ShopSectionOrderAdapter from that list, or from the list saved in onSaveInstanceState, and
 * attaches SectionOrderController to handle drags. The list from the intent stays as the baseline:
 * isDataChanged compares the adapter's current order with it by section id. That result enables
 * the done button and decides whether back asks for confirmation. Done saves the indexes in a
 * progress task and finishes with RESULT_OK.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.attribute.ResourceTypeAware;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.deco.adapter.ShopSectionOrderAdapter;
import jp.quatenex.pick.android.camera.deco.widget.DragSortController;
import jp.quatenex.pick.android.camera.deco.widget.DragSortListView;
import jp.quatenex.pick.android.camera.resource.dao.SectionMetaDao;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.SimpleListContainer;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;

/**
 * 장식 sticker or frame 섹션 분류 편집 activity.
 */
public abstract class AbstractShopSectionOrderActivity extends CameraBaseFragmentActivity implements ResourceTypeAware {

	/**
	 * Intent extra key for the incoming list container; onCreate reads it back with
	 * getSerializableExtra, so the container travels as a Serializable extra.
	 */
	static final String PARAM_LIST_CONTAINER = "listContainer"; 
	/**
	 * Bundle key for the reordered list. It is kept apart from the intent extra so that the
	 * original order is still available for comparison after recreation.
	 */
	private static final String PARAM_SAVED_LIST_CONTAINER = "savedListContainer"; 

	private final BeanContainer container = BeanContainerImpl.instance();
	
	private ImageDownloader imageDownloader;
	private Button doneBtn;

	private SectionOrderController sectionController;
	private DragSortListView listView;

	private ShopSectionOrderAdapter adapter;
	/**
	 * Original order as received from the intent. Restored state never replaces it, so it always
	 * serves as the baseline for isDataChanged.
	 */
	SimpleListContainer<? extends AbstractSectionSummary> listContainer;
	
	public static void startActivityForResult(
			Activity activity, 
			int requestCode,
			SimpleListContainer<? extends AbstractSectionSummary> listContainer,
			Class<? extends AbstractShopSectionOrderActivity> clazz) {
		
        Intent intent = new Intent(activity, clazz);
        intent.putExtra(PARAM_LIST_CONTAINER, listContainer);
        activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.camera_section_order_layout);
		
		TextView tv = (TextView) findViewById(R.id.deco_title_text);
		tv.setText(getResourceType().string.editTitile);
		
		imageDownloader = getResourceType().getThumbImageDownloader(ResourceType.LocationType.REMOTE, true);
		
		doneBtn = (Button) findViewById(R.id.done_btn);

		listView = (DragSortListView) findViewById(R.id.section_order_list);
		listView.setSelector(R.drawable.camera_empty_selector);
		
        // Read from the intent even on recreation, because isDataChanged needs the original order,
        // not the restored one.
        listContainer = (SimpleListContainer<? extends AbstractSectionSummary>) 
        					getIntent().getSerializableExtra(PARAM_LIST_CONTAINER);

		// On recreation the adapter is built from the saved list, and the done button is
		// re-evaluated at once so its enabled state matches the restored order.
		if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_SAVED_LIST_CONTAINER)) {
            List<? extends AbstractSectionSummary> restored = 
            		(List<? extends AbstractSectionSummary>) savedInstanceState.getSerializable(PARAM_SAVED_LIST_CONTAINER);
        	adapter = new ShopSectionOrderAdapter(this, imageDownloader, 
        			restored, 
        			getResourceType().string);
        	
        	// doneBtn, listContainer and adapter must all be assigned above, because isDataChanged
        	// and setDoneBtnEnabled dereference all three.
        	setDoneBtnEnabled();
        } else {
        	adapter = new ShopSectionOrderAdapter(this, imageDownloader, 
        		listContainer.getList(),
        		getResourceType().string);
        }
		
		// One controller acts as both float-view manager and touch listener, so it decides where a
		// drag may start and how the floating row moves.
		sectionController = new SectionOrderController(listView, adapter);
		listView.setFloatViewManager(sectionController);
		listView.setOnTouchListener(sectionController);
		listView.setAdapter(adapter);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// The activity is the helper's current context only while resumed; onPause sets it back to
		// null.
		CameraImageDownloaderHelper.setCurrentContext(this);
		
		CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CameraImageDownloaderHelper.setCurrentContext(null);
	}
	
	 private void setDoneBtnEnabled() {
		doneBtn.setEnabled(isDataChanged());
	 }
	 
	 
	 /**
	  * Compares section ids position by position. Lists of different sizes count as changed.
	  * Example: original ids [3,5,7] and current [3,7,5] differ at index 1 (5 vs 7), so the result
	  * is true; [3,5,7] against itself returns false.
	  */
	 private boolean isDataChanged() {
		List<? extends AbstractSectionSummary> originList = listContainer.getList();
		List<? extends AbstractSectionSummary> list = adapter.getItemList();
		
		int originSize = originList.size();
		int size = list.size();
		if (originSize == size) {
			for (int i = 0; i < size; ++i) {
				AbstractSectionSummary originSection = originList.get(i);
				AbstractSectionSummary section = list.get(i);
				if (originSection.getSectionMeta().getSectionId() != section.getSectionMeta().getSectionId()) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
    
	public void onClickDoneBtn(View v) {
		
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
			
			@Override
			public void onResult(boolean success, Exception e) {
				// Runs after the background step whatever its outcome, returning RESULT_OK to the
				// caller and closing the screen.
				setResult(RESULT_OK);
				finish();
			}
			
			@Override
			public boolean executeExceptionSafely() throws Exception {
		        BeanContainer container = BeanContainerImpl.instance();
		        DBContainer dbContainer = container.getBean(DBContainer.class);

				List<? extends AbstractSectionSummary> summaryList = adapter.getItemList();
				// Null summaries are skipped, so metaList can be shorter than the adapter's list;
				// its order is the adapter order that updateSectionIndex stores.
				List<SectionMeta> metaList = new ArrayList<SectionMeta>();
				for (AbstractSectionSummary section : summaryList) {
					if (section != null) {
						metaList.add(section.getSectionMeta());
					}
				}
				
				SectionMetaDao dao = getResourceType().getSectionMetaDao(dbContainer);
				dao.updateSectionIndex(metaList);
				return true;
			}
		});
		
		task.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false suppresses the options menu on this screen.
		return false;
	}
	@Override
	public void onBackPressed() {
		// An unchanged order leaves at once; a reordered list first asks for confirmation so edits
		// are not dropped silently.
		if (isDataChanged()) {
			showCancelDialog();
		} else {
			super.onBackPressed();
		}
	}
	
	private void showCancelDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// Only the positive button finishes. setResult is not called on this path, so the
				// caller receives Android's default RESULT_CANCELED.
				if (id == DialogInterface.BUTTON_POSITIVE) {
					finish();
				}
			}
		};
		
		CustomAlertDialog.show(this, getResourceType().string.editCancel, 
				R.string.alert_cancel_message_positive, R.string.no, listener, null);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	// The adapter's list is copied into an ArrayList so the Bundle holds a Serializable List;
    	// onCreate restores the adapter from it.
    	outState.putSerializable(PARAM_SAVED_LIST_CONTAINER, new ArrayList<AbstractSectionSummary>(adapter.getItemList()));
	}
	
	/**
	 * Drags start from the view with id section_order_drag_icon, and removal is disabled. It
	 * records which row is being dragged and clamps the floating row so it cannot cross the
	 * adapter's info row.
	 */
	private class SectionOrderController extends DragSortController {
	    
		private DragSortListView listView;
		private ShopSectionOrderAdapter adapter;
		
		private int position;
		private int infoPosition;
		/**
		 * -1 means not measured yet. It is captured on the first onDragFloatView and kept for the
		 * controller's lifetime, so later drags reuse that first height.
		 */
		private int origHeight = -1;
		
		public SectionOrderController(DragSortListView listView, ShopSectionOrderAdapter adapter) {
			super(listView, R.id.section_order_drag_icon, 0, 0);
			setRemoveEnabled(false);
			
			this.listView = listView;
			this.adapter = adapter;
			// Read once at construction; the clamping in onDragFloatView assumes the info row does
			// not move afterwards.
			this.infoPosition = adapter.getInfoPosition();
		}

		@Override
		public int startDragPosition(MotionEvent ev) {
		    int res = super.dragHandleHitPosition(ev);
		    int width = listView.getWidth();
		    // Only touches in the left third can start a drag. Example: width 900 gives a cutoff
		    // of 300, so x=299 keeps the hit position and x=300 returns -1.
		    if ((int) ev.getX() >= (width / 3)) {
		        res = -1;
		    }
		    return res;			
		}
		
		@Override
		public View onCreateFloatView(int position) {
			// Remembered so onDragFloatView knows which side of the info row the dragged row came
			// from.
			this.position = position;
			return adapter.getView(position, null, listView);
		}
		
		@Override
		public void onDestroyFloatView(View floatView) {
			// Called when a drag ends, so the done button reflects the new order.
			setDoneBtnEnabled();
		}
		
		@Override
	    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
			int first = listView.getFirstVisiblePosition();
			int lvDivHeight = listView.getDividerHeight();
			
			if (origHeight == -1) {
				origHeight = floatView.getHeight();
			}
			
			// getChildAt takes an index among visible children, hence the subtraction of first. It
			// yields null when the info row is scrolled out of view, and then no clamping happens.
			View info = listView.getChildAt(infoPosition - first);
			
			// Dragging right of the centre enlarges the float view. Example: width 1000 and touch
			// x 800 give (800-500)/(1000/5) = 1.5, so the height becomes 1.5×origHeight. Math.max
			// keeps it from ever shrinking below origHeight.
			if (touchPoint.x > listView.getWidth() / 2) {
			    float scale = (touchPoint.x - (listView.getWidth() / 2));
			    scale /= (float) (listView.getWidth() / 5);
			    ViewGroup.LayoutParams lp = floatView.getLayoutParams();
			    lp.height = Math.max(origHeight, (int) (origHeight * scale));
			    floatView.setLayoutParams(lp);
			}
			
	        if (info != null) {
	            // A row from below the info row cannot rise above the info row's bottom plus the
	            // divider. A row from above cannot sink below its top minus the divider and the
	            // float height. Each row therefore stays on its own side.
	            if (position > infoPosition) {
		            int limit = info.getBottom() + lvDivHeight;

	                if (floatPoint.y < limit) {
	                    floatPoint.y = limit;
	                }
	            } else {
		            int limit = info.getTop() - lvDivHeight - floatView.getHeight();

	                if (floatPoint.y > limit) {
	                    floatPoint.y = limit;
	                }
	            }
	        }
		}
	}
	
	public abstract void updateImageView(View base, ImageView resultImage, AbstractSectionSummary section);
}
