/*
 * An abstract ListView that adds optional pull-to-refresh rows above the content and a "more list"
 * row below it, then decides from scroll and touch events when to call the subclass's
 * showRefreshList or showMoreList. The owner first calls setUseRefreshList or setNonRefreshList,
 * optionally setUseMoreList, and drives the lifecycle through callOnStart, callOnResume,
 * callOnPause and callOnStop. onScroll caches the first-visible, visible and total counts in the
 * checked fields, and most positioning code compares them with addedOverHeaderCount. A load ends
 * when the subclass calls hideInnerProgressState or notifyShowListCompleted, which clear the
 * onGoing flags and the trigger state. The list can also paint a tiled bitmap behind its rows and
 * shift it with finger and fling motion, and it holds a paging cursor in which "0" turns the more
 * list off.
 */
package jp.quatenex.common.android.widget.listview;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.helper.view.ViewTreeObserverHelper;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;

public abstract class CommonListView extends ListView implements AbsListView.OnScrollListener, View.OnTouchListener,
		ExceptionViewHelper.ErrorView {
	
	/**
	 * Sentinel held in the checked fields until the first onScroll; real counts are never
	 * negative, so the first callback never matches it.
	 */
	static private int INVALID_ONSCROLL = -1;
	
	private boolean useRefreshList = false;

	private boolean useMoreList = false;
	private boolean enableMoreList = false;


	/**
	 * Raised only in setUseRefreshList, by one for each row it adds, so it is 2 for refresh lists
	 * and 0 otherwise; adapter position addedOverHeaderCount is the first row below these rows.
	 */
	private int addedOverHeaderCount = 0;	// OverScroll穴埋め用の0viewも含むoverHeader viewの数
	/**
	 * Extra height that adjustFooterLayout subtracts from the space given to the footer layout,
	 * but only when the subtraction leaves a positive remainder.
	 */
	private int addedViewHeight = 0;
	private ViewGroup topEdge = null;
	private ViewGroup header = null;
	private ViewGroup footer = null;

	private ViewGroup footerRegion = null;	
	private ViewGroup footerNotification = null;
	private ViewGroup footerGap = null;
	private ViewGroup footerPadding = null;
	private ViewGroup headerRegion = null;
	private ViewGroup headerDivider = null;
	private ViewGroup footerLayout = null;

	private View headerProgressView;
	private View refreshDownView;
	private View refreshUpView;
	private TextView headerDownLastUpdate;
	private TextView headerUpLastUpdate;
	private View footerProgressLayout;
	
	private boolean showHeaderDividerLine = true;
	
	/**
	 * Set when the gesture trigger fires a refresh; cleared only by resetTriggerState. While this
	 * flag or onGoingMoreList is true, onTouch stops relaying touches to gestureTrigger.
	 */
	private boolean onGoingRefreshList = false;
	private boolean onGoingMoreList = false;

	private final LowItemStateChecker lowItemStateChecker = new LowItemStateChecker(this);
	private final GestureTrigger gestureTrigger = new GestureTrigger(this);

	private OverHeadScroller overHeadScroller = null;

	/**
	 * A null value reads as "0" through getCursor, which stores that replacement.
	 */
	private String cursor = null;
	private boolean hasMoreList;

	
	public CommonListView(Context context) {
		super(context);
		initialize();
	}

	public CommonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public CommonListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	
	
	
	/**
	 * Notified at the start of onScroll and onScrollStateChanged, in the order added, before this
	 * view's own handling; the same listener added twice is called twice.
	 */
	private ArrayList<OnScrollListenerEx> onScrollListenerExList = new ArrayList<OnScrollListenerEx>();
	public void addOnScrollListenerEx(OnScrollListenerEx onScrollListenerEx){
		onScrollListenerExList.add(onScrollListenerEx);
	}
	public void removeOnScrollListenerEx(OnScrollListenerEx onScrollListenerEx){
		onScrollListenerExList.remove(onScrollListenerEx);
	}
	public static interface OnScrollListenerEx{
		public void onScrollStateChanged(AbsListView view, int scrollState);
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}
	
	/**
	 * The list registers itself as its own scroll and touch listener; a later setOnScrollListener
	 * or setOnTouchListener call from outside would replace it and stop the refresh logic, which
	 * is why extra scroll listeners go through addOnScrollListenerEx. The layout observer is
	 * created here but only starts watching in callOnStart.
	 */
	private void initialize() {
		setOnScrollListener(this);
		setOnTouchListener(this);
		gestureTrigger.setTriggerListener(new GestureTrigger.TriggerListener() {
			@Override
			public void triggerShowRefreshList() {
				callShowRefreshList();
			}

			@Override
			public void triggerShowMoreList() {
				callShowMoreList();
			}
		});
		
		viewTreeObserverHelper = new ViewTreeObserverHelper(this, 1, onObserverListener);
	}
	
	public ViewGroup getTopEdge() {
		return topEdge;
	}
	
	public ViewGroup getHeader(){
		return header;
	}

	public ViewGroup getFooter() {
		return footer;
	}

	public ViewGroup getFooterRegion() {
		return footerRegion;
	}

	public ViewGroup getFooterNotification() {
		return footerNotification;
	}

	public ViewGroup getFooterGap() {
		return footerGap;
	}

	public ViewGroup getFooterPadding() {
		return footerPadding;
	}

	public ViewGroup getFooterLayout() {
		return footerLayout;
	}
	
	@Override
	public ViewGroup getErrorViewGroup(){
		return footerLayout;
	}

	public GestureTrigger getGestureTrigger() {
		return gestureTrigger;
	}
	
	public int getOverscrollHeaderCount(){
		return addedOverHeaderCount;
	}

	public boolean isUseRefreshList(){
		return useRefreshList;
	}

	public int getFooterGapDefaultHeight(){
		return getContext().getResources().getDimensionPixelSize(R.dimen.common_listview_footer_gap_height);
	}
	
	/**
	 * Has no effect until inflateFooter has run. The cast requires the gap view's parent to be a
	 * LinearLayout.
	 */
	public void setFooterGapHeight(int height){
		if( footerGap != null ){
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)footerGap.getLayoutParams();
			llp.height = height;
			footerGap.setLayoutParams(llp);
		}
	}
	/**
	 * Does nothing while the inner progress is showing. TOP_EDGE shows the up arrow and HEADER or
	 * NONE the down arrow. It needs setUseRefreshList to have run, because the header child views
	 * are only looked up there.
	 */
	public void setHeaderTitle(final ListViewConstant.POSITION position){
		if( showInnerProgress == false ){
			switch(position){
			case TOP_EDGE:
				headerProgressView.setVisibility(View.GONE);
				refreshDownView.setVisibility(View.GONE);
				refreshUpView.setVisibility(View.VISIBLE);
				break;
			case HEADER:
			case NONE:
				headerProgressView.setVisibility(View.GONE);
				refreshDownView.setVisibility(View.VISIBLE);
				refreshUpView.setVisibility(View.GONE);
				break;
			case FOOTER:
				// invalid
				break;
			}
		}
	}

	/**
	 * The stored flag is also read by headerRegionDivider, so a hidden divider stays hidden when
	 * the header region is later shown again.
	 */
	public void showHeaderDividerLine(boolean show){
		showHeaderDividerLine = show;
		if( headerDivider != null ){
			headerDivider.setVisibility( (showHeaderDividerLine == true) ? View.VISIBLE : View.GONE );
		}
	}



	
	/**
	 * Runs its body only once, because footer stays non-null after that. The divider is hidden
	 * when the list has no divider height or drawable; setUseRefreshList and setNonRefreshList set
	 * the height to 0 first, so on those paths it is always hidden.
	 */
	private void inflateFooter(){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		if( footer == null ){
			footer = (ViewGroup)inflater.inflate(R.layout.common_list_footer, null);
			if(getDividerHeight() <= 0 || getDivider() == null){
				footer.findViewById(R.id.footer_divider).setVisibility(View.GONE);
			}
			footerPadding = (ViewGroup)footer.findViewById(R.id.footer_padding);			
			footerNotification = (ViewGroup)footer.findViewById(R.id.footer_notification);
			footerRegion = (ViewGroup)footer.findViewById(R.id.footer_region);
			footerProgressLayout = footer.findViewById(R.id.footer_loading_layout);
			footerGap = (ViewGroup)footer.findViewById(R.id.footer_gap);
			footerLayout = (ViewGroup)footer.findViewById(R.id.footer_layout);
			
			this.addFooterView(footer);
		}
	}
	
	// ユーザーからaddHeaderViewでaddされた高さを管理する
	private Set<View> userAddHeaderView = new HashSet<View>();
	/**
	 * setUseRefreshList adds topEdge and header through super, so they skip this override; the
	 * check still keeps them out of the user set. A view added before layout has height 0, and its
	 * height counts once the next layout change runs adjustFooterLayout again.
	 */
	@Override
	public void addHeaderView(View v) {
		super.addHeaderView(v);
		if( !v.equals(topEdge) && !v.equals(header) ){
			userAddHeaderView.add(v);
			
			adjustFooterLayout();
		}
	}
	/**
	 * Same bookkeeping as the single-argument form, so user headers are counted whichever overload
	 * is used.
	 */
	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		super.addHeaderView(v, data, isSelectable);
		if( !v.equals(topEdge) && !v.equals(header) ) {
			userAddHeaderView.add(v);
			adjustFooterLayout();
		}
	}

	/**
	 * Resizes the footer layout at once with the new value.
	 */
	public void setAddedViewHeight(int addedViewHeight){
		this.addedViewHeight = addedViewHeight;
		adjustFooterLayout();
	}

	/**
	 * Starts the layout observer; pair it with callOnStop, which ends it.
	 */
	public void callOnStart(){
		viewTreeObserverHelper.begin();
	}
	/**
	 * Hides the header region and resizes the footer, because the list height may have changed
	 * while paused.
	 */
	public void callOnResume(){
		showHeaderRegion(false);
		adjustFooterLayout();
	}
	public void callOnPause(){
		showHeaderRegion(false);
	}
	public void callOnStop(){
		viewTreeObserverHelper.end();
	}

	private ViewTreeObserverHelper viewTreeObserverHelper = null;
	/**
	 * Reacts only when the list height changes; oldHeight starts at 0, so the first layout with a
	 * non-zero height always triggers it.
	 */
	private ViewTreeObserverHelper.Listener onObserverListener = new ViewTreeObserverHelper.Listener() {
		private int oldHeight = 0;
		@Override
		public void onGlobalLayout(){
			int newHeight = getHeight();
			
			if( oldHeight != newHeight ){
				oldHeight = newHeight;
				
				showHeaderRegion(false);	// ListViewのfooterを表示するとonScrollが発生し、これがスクロールに発展するので、明示的にheaderを隠す。
				adjustFooterLayout();
				updateLayout();
			}
		}
	};
	
	/**
	 * Sizes the footer layout, which is also the error view container, to fill the list height
	 * left after user headers and the gap. Example: height 1000, user headers 200, gap 20,
	 * addedViewHeight 300 gives 780, then 480 because 780 - 300 > 0; with a minimum of 500 the
	 * result is 500. With addedViewHeight 900 the subtraction is skipped and 780 stays.
	 */
	private void adjustFooterLayout() {
		if( footerLayout == null ) {
			return;
		}
			
		int height = getHeight();

		int userAddHeaderViewHeight = 0;
		for(View v: userAddHeaderView) {
			userAddHeaderViewHeight += v.getHeight();
		}
		
		// header/footerは除く
		height -= userAddHeaderViewHeight;
		
		if( footerGap != null ) {		
			height -= footerGap.getHeight();
		}

		if(height - addedViewHeight > 0) {
			height -= addedViewHeight;
		}
		
		// error view height
		int minErrorHeight = getResources().getDimensionPixelSize(R.dimen.exception_min_height);
		// Copies the current params into new LinearLayout params, so the footer layout's parent
		// must be a LinearLayout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(footerLayout.getLayoutParams());
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = (height <= minErrorHeight ? minErrorHeight : height);

		
		footerLayout.setLayoutParams(lp);
	}
	
	
	
	/**
	 * Leaves addedOverHeaderCount at 0 and overHeadScroller null, so the refresh paths that check
	 * them do nothing.
	 */
	public void setNonRefreshList(){
		setHeaderDividersEnabled(false);
		setDividerHeight(0);
		useRefreshList = false;
		inflateFooter();
	}
	
	/**
	 * Each call adds a fresh topEdge and header pair and raises addedOverHeaderCount by two.
	 */
	public void setUseRefreshList(){
		setHeaderDividersEnabled(false);
		setDividerHeight(0);
		useRefreshList = true;
	
		LayoutInflater inflater = LayoutInflater.from(getContext());

		topEdge = (ViewGroup)inflater.inflate(R.layout.common_list_edge, null);
		// topEdge goes in before header, so adapter position 0 is the edge row and position 1 the
		// header row.
		super.addHeaderView(topEdge);
		addedOverHeaderCount++;
		
		header = (ViewGroup)inflater.inflate(R.layout.common_list_header, null);
		super.addHeaderView(header);
		addedOverHeaderCount++;

		headerRegion = (ViewGroup)header.findViewById(R.id.header_region);
		headerDivider = (ViewGroup)header.findViewById(R.id.header_divider);
		headerProgressView = header.findViewById(R.id.refresh_loading_layout);
		refreshDownView = header.findViewById(R.id.refresh_down_arrow_layout);
		refreshUpView = header.findViewById(R.id.refresh_up_arrow_layout);
		headerDownLastUpdate = (TextView)header.findViewById(R.id.refresh_down_update_time);
		headerUpLastUpdate = (TextView)header.findViewById(R.id.refresh_up_update_time);
	
		inflateFooter();
		
		
		// Created only here, so non-refresh lists keep a null scroller, and callers check for
		// that.
		overHeadScroller = new OverHeadScroller(getContext(), this);
	}

	/**
	 * checkHasMoreList shows or hides the footer region at once from the current cursor.
	 */
	public void setUseMoreList(){
		setFooterDividersEnabled(false);
		useMoreList = true;
		
		inflateFooter();
		checkHasMoreList();
	}
	/**
	 * Changes only visibility; isEnableMoreList also requires useMoreList.
	 */
	public void enableMoreList(boolean enable){
		
		enableMoreList = enable;
		if ( true == enableMoreList ){
			if (footerRegion != null) {
				footerRegion.setVisibility(View.VISIBLE);
			}
		}
		else{
			if (footerRegion != null) {
				footerRegion.setVisibility(View.GONE);
			}
		}
	}
	public boolean isEnableMoreList(){
		return ( useMoreList == true ) && ( enableMoreList == true );
	}
	
	
	
	/**
	 * The next onScroll is then processed even if its counts match the cached ones.
	 */
	public void prepareUpdateLayout(){
		invalidateOnScroll();
		lowItemStateChecker.invalidatePadding();
	}
	public void updateLayout(){
		prepareUpdateLayout();
		requestLayout();
	}
	
	
	
	/**
	 * Starts true, so the first showHeaderRegion(false) always takes effect.
	 */
	private boolean showHeaderRegion = true;
	public boolean isShowHeaderRegion(){
		return showHeaderRegion;
	}
	
	/**
	 * Acts only when the state changes. It keeps the visible content in place: if the first
	 * visible row is one of the over-header rows, it jumps to the first content row; otherwise it
	 * restores the same row and pixel offset. For example, first visible 5 with its top at -30
	 * gives setSelectionFromTop(5, -30). improvePixel is 0, so it adds nothing.
	 */
	public void showHeaderRegion(boolean show) {
		int improvePixel = 0;
		if (showHeaderRegion != show) {
			showHeaderRegion = show;
			
			int curPosition = this.getFirstVisiblePosition();
			lowItemStateChecker.invalidatePadding();
			View firstView = this.getChildAt(0);
			int yPosition = (firstView == null) ? 0 : firstView.getTop();
			
			if( curPosition < addedOverHeaderCount ){
				// 一番上の検査
				this.setSelection(addedOverHeaderCount);
			} else {
				// xxxSelectionを使わないとリバンドが発生するから
				this.setSelectionFromTop(curPosition + improvePixel, yPosition + improvePixel);
			}
			

			headerRegionDivider( (show == false) ? View.GONE : View.VISIBLE );
		}
	}
	
	/**
	 * Applies the visibility now and once more from a runnable posted to the UI queue; the posted
	 * run reads showHeaderDividerLine as it stands then, not as it was when posted.
	 */
	private void headerRegionDivider(final int visibility){
		if( headerRegion != null ){
			headerRegion.setVisibility(visibility);
		}
		if( true == showHeaderDividerLine && headerDivider != null  ) {
			headerDivider.setVisibility(visibility);
		}
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if( headerRegion != null ){
					headerRegion.setVisibility(visibility);
				}
				if( true == showHeaderDividerLine && headerDivider != null  ) {
					headerDivider.setVisibility(visibility);
				}
			}
		}, 0);
	}


	
	
	@Override
	public void setAdapter(ListAdapter adapter){
		showHeaderRegion(false);	// アダプターを変更すると入れ替わった時に
									// onScrollが発生しそれがトリガーになってしまうため、先に隠しておく。
		super.setAdapter(adapter);
	}
	
	
	


	public abstract void showRefreshList();
	public abstract void showMoreList();



	/**
	 * The onGoing flag is set before the subclass call, so touch relaying stops at once. A refresh
	 * also rechecks the cursor for the more list. Without refresh support the call completes at
	 * once, which resets the trigger.
	 */
	private void callShowRefreshList(){
		onGoingRefreshList = true;
		
		if ( true == useMoreList ){
			checkHasMoreList();
		}
		
		if ( true == useRefreshList ){
			showRefreshList();
		}
		else{
			notifyShowListCompleted();
		}
	}
	/**
	 * When the more list is off or the checker reports few items, the subclass is not called and
	 * resetTriggerState clears the flag just set.
	 */
	private void callShowMoreList(){
		onGoingMoreList = true;
		if ((true == this.isEnableMoreList()) && false == lowItemStateChecker.isLowItemState() ){
			showMoreList();
		}
		else{
			// どの条件にも満たないときはresetしておく
			resetTriggerState();
		}
	}
	
	
	/**
	 * Subtracts every header view, including topEdge, header and user headers. Example: a refresh
	 * list with one user header maps position 3 to 0.
	 */
	public int getItemPosition(int position){
		return position - getHeaderViewsCount();
	}
	





	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	public int getScrollState(){
		return scrollState;
	}
	
	/**
	 * Idle may bounce the over-header rows out of view; a touch scroll shows the header region; a
	 * fling hides it only once the first visible position is past 1, which is past both
	 * over-header rows.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int a_scrollState) {
		for( OnScrollListenerEx onScrollListenerEx: onScrollListenerExList ){
			onScrollListenerEx.onScrollStateChanged(view, a_scrollState);
		}
		scrollState = a_scrollState;
		switch( a_scrollState ){
		case OnScrollListener.SCROLL_STATE_IDLE:
			tryHideOverHeaderWithBounce();
			break;

		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			showHeaderRegion(true);
				
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			if( 1 < getFirstVisiblePosition() ){
				showHeaderRegion(false);

			}
			break;
		}
	}
	
	
	
	private void invalidateOnScroll(){
		validCheckState = false;
	}
	private int checkedFirstVisibleItem = INVALID_ONSCROLL;
	private int checkedVisibleItemCount = INVALID_ONSCROLL;
	private int checkedTotalItemCount = INVALID_ONSCROLL;
	private boolean validCheckState = true;
	/**
	 * Footer views counted in the total are excluded. Example: total 23 with one footer, first 15
	 * and visible 8 gives 22 <= 23, so true.
	 */
	public boolean isLastItemShowed(){
		return checkedTotalItemCount - getFooterViewsCount() <= checkedFirstVisibleItem + checkedVisibleItemCount;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		for( OnScrollListenerEx onScrollListenerEx: onScrollListenerExList ){
			onScrollListenerEx.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		if( true == validCheckState ){
			if( checkedFirstVisibleItem == firstVisibleItem &&  checkedVisibleItemCount == visibleItemCount && checkedTotalItemCount == totalItemCount ){
				return;
			}
		} else {
			validCheckState = true;
		}
		
		if( addedOverHeaderCount <= checkedFirstVisibleItem && addedOverHeaderCount-1 >=firstVisibleItem ){
			// overheaderを越えて頭が見え隠れしたとき
			oBeginPullDown();
		}
		
		checkedFirstVisibleItem = firstVisibleItem;
		checkedVisibleItemCount = visibleItemCount;
		checkedTotalItemCount = totalItemCount;
		
		if( true == useRefreshList && gestureTrigger.isTriggering() == false ){
			lowItemStateChecker.relayOnScroll(firstVisibleItem, visibleItemCount, totalItemCount);
		}
		gestureTrigger.relayOnScroll(firstVisibleItem, visibleItemCount, totalItemCount, lowItemStateChecker.isLowItemState());
	}




	
	
	/**
	 * Set by onInterceptTouchEvent on ACTION_DOWN so that onTouch accepts only a down event that
	 * came through the intercept path, and records the pull start there.
	 */
	private boolean fromSniffingTouchEvent = false;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		int action = ev.getAction();
		
		boolean result = super.onInterceptTouchEvent(ev);
		
		switch(action){
		case MotionEvent.ACTION_DOWN:
			if( showHeaderRegion == false ){
				gestureTrigger.resetGesture();
			} 
			
			fromSniffingTouchEvent = true;
			onTouch(CommonListView.this, ev);
			
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return result;
	}

	
	private ScrollMotionEventListener scrollMotionEventListener;
	private float pullFromY = 0;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;

		int action = event.getAction();
		if( isDrawPatternBackground ){
		
			scrollMotionEventListener.addMovement(event, false);
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				scrollMotionEventListener.onDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				scrollMotionEventListener.onMove(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				scrollMotionEventListener.onUpOrCancel(event);
				break;
			}
		}
		if( true == useRefreshList ) {
		
			switch( action ){
			case MotionEvent.ACTION_DOWN:
				if( true == fromSniffingTouchEvent ){
					fromSniffingTouchEvent = false;
					pullFromY = event.getY();
				}
				else{
					return result;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
	
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			}
			
			if( true == pullToRefreshEffect(event) ){
				result = true;
			} else if( onGoingRefreshList == true || onGoingMoreList == true ){
					//何もしない
			} else if( true == filterInvalidAction(action) ){
				result = true;
			} else {
				gestureTrigger.relayOnTouch(event);
			}
		} 
		return result;

	}


	/**
	 * Consumes move and up events while gestureTrigger.isCheckScroll() is false, so they do not
	 * reach the list.
	 */
	private boolean filterInvalidAction(int action){
		// スクロールバーに反応し, GestureTriggerがcheckScroll()==trueのとき 
		// 操作が入ってこない、その為、trueに戻すまでそのイベントをキャンセルする
		boolean consume = false;
		if( gestureTrigger.isCheckScroll() == false ){
			if( action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP){
				consume = true;
			}
		}
		return consume;
	}
	
	/**
	 * Three cases reach the scroller: the normal case when it exists and no trigger is active, a
	 * down event while triggering, and, during a refresh, a drag below the down point while the
	 * top edge row is first.
	 */
	private boolean pullToRefreshEffect(MotionEvent event){
		boolean consumed = false;
		float curY = event.getY();
		if( overHeadScroller != null && gestureTrigger.isTriggering() == false ){
			// エフェクトでスクロールさせる
			if( true == overHeadScroller.relayOnTouch(event) ){
				consumed = true;
			}
		} else if( event.getAction() == MotionEvent.ACTION_DOWN ){
			// MotionEvent.ACTION_DOWNが一番最初にここへ来ることあるので例外処理
			overHeadScroller.relayOnTouch(event);
			consumed = true;
		}else if( onGoingRefreshList == true && pullFromY < curY && checkedFirstVisibleItem == 0 ){
			// リロウド中に上マスを引っ張っているときのエフェクトでスクロールさせる
			if( true == overHeadScroller.relayOnTouch(event) ){
				consumed = true;
			}
		}
		return consumed;
	}
	
	
	private boolean isDrawPatternBackground = false;
	/**
	 * bitmapSize is passed to ImageUtils together with the shader, and its second element is later
	 * used as the tile height. A null shader falls back to no pattern.
	 */
	public void setPatternBackground(boolean isDraw, int drawableResId){
		if( isDraw ){
			int[] bitmapSize = new int[2];
			BitmapShader bitmapShader = ImageUtils.getRepeatedBitmapShader(getContext(), drawableResId, bitmapSize);
			if( bitmapShader == null ) {
				setPatternBackground(false, null, null);
			} else {
				setPatternBackground(true, bitmapShader, bitmapSize);
			}
		}
		else{
			setPatternBackground(false, null, null);
		}
	}

	private Paint paint;
	/**
	 * Clears the background drawable so only the painted tiles show. Each call builds a new motion
	 * listener, which drops any tracked offset.
	 */
	protected void setPatternBackground(boolean isDraw, BitmapShader bitmapShader,  int[] bitmapSize){
		
		isDrawPatternBackground = isDraw;
		if( isDraw == true ){
			setBackgroundDrawable(null);
			paint = new Paint();
			paint.setShader(bitmapShader);
			
			scrollMotionEventListener = new ScrollMotionEventListener(bitmapSize[1]);
		}
		else{
			scrollMotionEventListener = null;
			paint = null;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if( isDrawPatternBackground == true ){
			int canvasScrollY = scrollMotionEventListener.computeScrollY(false);
			int restoreCount = canvas.save();
			canvas.translate(0, canvasScrollY);
			canvas.drawPaint(paint);
			canvas.restoreToCount(restoreCount);
		}
		super.dispatchDraw(canvas);
	}

	
	@Override
	public void setSelection(int position) {
		if( position < getHeaderViewsCount() && isDrawPatternBackground == true){
			scrollMotionEventListener.clear();
		}
		super.setSelection(position);
	}

	@Override
	public void setSelectionFromTop(int position, int y) {
		if( position < getHeaderViewsCount() && isDrawPatternBackground == true){
			scrollMotionEventListener.clear();
		}
		super.setSelectionFromTop(position, y);
	}


	public boolean isShowInnerProgress(){
		return	showInnerProgress;
	}
	private boolean showInnerProgress = false;
	/**
	 * Acts only on the change into the progress state. Which progress view shows depends on where
	 * gestureTrigger says the list call came from. enableList may disable the list while it loads.
	 */
	public void showInnerProgressState(boolean enableList){
		if( showInnerProgress != true ){
			showInnerProgress = true;
			switch( gestureTrigger.getCallShowListAt() ){
			case TOP_EDGE:
				if( true == useRefreshList ){
					headerProgressView.setVisibility(View.VISIBLE);
					refreshDownView.setVisibility(View.GONE);
					refreshUpView.setVisibility(View.GONE);
				}
				break;
			case FOOTER:
				if( true == isEnableMoreList() ){
					footerProgressLayout.setVisibility(View.VISIBLE);
				}
				break;
			}
			setEnabled(enableList);		
		}
	}
	/**
	 * Clears the flag first, so the notifyShowListCompleted calls below take the branch that hides
	 * the header and resets the trigger. In the bounce case, enabling and notifying are delayed by
	 * 300 ms and the early return keeps them from running twice.
	 */
	public void hideInnerProgressState(){
		if( showInnerProgress == true ){
			showInnerProgress = false;
	
			switch( gestureTrigger.getCallShowListAt() ){
			case TOP_EDGE:
				if( true == useRefreshList ){
					showHeaderRegion(false);
					if( true == DeviceUtils.isGingerbreadMR1() && true == DeviceUtils.isLGE() ){
						showTopRow();
					} else {
						if( checkedFirstVisibleItem < addedOverHeaderCount && overHeadScroller!= null ){
							overHeadScroller.startBounce(-headerProgressView.getHeight());
							
							postDelayed(new Runnable() {
								@Override
								public void run() {
									setEnabled(true);
									notifyShowListCompleted();
								}
							}, 300);
							return;
						}
					}
				}
				break;
			case FOOTER:
				if( true == isEnableMoreList() ){
					hideFooterProgressState();
				}
				break;
			case NONE:
				// 無視
				break;
			}

			setEnabled(true);
			notifyShowListCompleted();
		}
	}
	
	
	/**
	 * After 500 ms, and only when the last visible row reaches the adapter's last position, it
	 * hides the progress row. On the next queue pass it shifts the first row down by the gap
	 * height plus 1 and shows the progress row again. Example: first child top -40 and gap 20 give
	 * y -19.
	 */
	private void hideFooterProgressState(){
		postDelayed(new Runnable() {
			@Override
			public void run() {
				int lastPosition = getLastVisiblePosition();	// モアリスト表示時のポジション
				int dataCount = getAdapter().getCount();

				if( lastPosition >= dataCount - 1 ) {
					
					footerProgressLayout.setVisibility(View.GONE);
					// xxxSelectionを使わないとリバンドが発生するから
					post(new Runnable(){
						@Override
						public void run() {
							int position = getFirstVisiblePosition();	// モアリストをロードした後の1番上のポジション
							View firstView = getChildAt(0);
							int yPosition = (firstView == null) ? 0 : firstView.getTop() + footerGap.getHeight() + 1;
							setSelectionFromTop(position, yPosition);
							
							footerProgressLayout.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}, 500);

	}
	
	
	
	/**
	 * If a refresh was running, it bounces and jumps to the first content row so the over-header
	 * rows leave the screen. After that both onGoing flags are cleared and the trigger is reset.
	 */
	private void resetTriggerState(){
		
		if( onGoingRefreshList == true ){
			if( overHeadScroller != null ){	
				overHeadScroller.showBounce();
			}
			setSelection(addedOverHeaderCount);
		}
		
		onGoingRefreshList = false;
		onGoingMoreList = false;
		
		gestureTrigger.resetTrigger();
		
	}


	/**
	 * updateLayout runs on every call, even while the inner progress blocks the reset.
	 */
	public void notifyShowListCompleted(){
		if( true != showInnerProgress ){	//インナー生成ヘッダー消去時にnotifyShowListCompleted() をcallするとガクつくので回避。
			if( true == useRefreshList ) {
				showHeaderRegion(false);
				setLastUpdateTime(System.currentTimeMillis());
			}
			resetTriggerState();
		}
		updateLayout();
	}
	
	/**
	 * The US locale keeps the AM/PM marker and the digits the same on every device. The pattern
	 * gives a two-digit year, month and day without padding, and a 12-hour time.
	 */
	public void setLastUpdateTime(long millis) {
		if( true == useRefreshList ) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yy.M.d aaa hh:mm", Locale.US);
			String update = String.format(Locale.US, "%s %s",
					getResources().getString(R.string.update), dateFormat.format(new Date(millis)));
			headerDownLastUpdate.setText(update);
			headerUpLastUpdate.setText(update);
		}
	}
	
	
	
	
	
	
	
	/**
	 * Jumps when over-header rows are visible, or when the first content row already sits at top
	 * 0; otherwise the smooth scroll is posted to the UI queue.
	 */
	public void setSmoothSelectionTop(){

		
		if( checkedFirstVisibleItem < addedOverHeaderCount ){
			setSelection(addedOverHeaderCount);
		}
		else{
			
			if( checkedFirstVisibleItem == addedOverHeaderCount ){
				View view = getChildAt(0);
				if( view != null && view.getTop() == 0 ) {
					setSelection(addedOverHeaderCount);
					return;
				}
			}
			
			post(new Runnable(){
				@Override
				public void run() {

					smoothScrollTop();
				}
			});
		}
	}
	
	/**
	 * When far down, it jumps to half a screen of rows from the top before scrolling smoothly.
	 * Example: addedOverHeaderCount 2 and 10 visible rows give a start of 7; at first row 30 it
	 * jumps to 7, then scrolls smoothly to 2.
	 */
	private void smoothScrollTop(){
		
		if( true == DeviceUtils.isFroyoOrHigher() ){

			// リストの開始位置が画面範囲の1/2以上ならsetSelectionをしてから、プラットフォームの
			// スムーズスクロールを実行する。
			
			// OverHeaderを加算してるので注意
			int smoothScrollStartPosition = addedOverHeaderCount + checkedVisibleItemCount / 2;
			if( checkedFirstVisibleItem > smoothScrollStartPosition ){

				setSelection(smoothScrollStartPosition);
				post(new Runnable(){

					@Override
					public void run() {
						smoothScrollToPosition(addedOverHeaderCount);
						workaroundSmoothScrol();
					}
				});
			}
			else{
				smoothScrollToPosition(addedOverHeaderCount);
				workaroundSmoothScrol();
			}
		}
		else{
			setSelection(addedOverHeaderCount);
		}
	}
	/**
	 * Only below Honeycomb: 300 ms later it starts a bounce to 0, except on LG Gingerbread MR1
	 * devices or when there is no scroller.
	 */
	private void workaroundSmoothScrol(){
		if( !DeviceUtils.isHoneycombOrHigher() ){
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if ((true != DeviceUtils.isGingerbreadMR1() || true != DeviceUtils.isLGE())
							&& overHeadScroller != null) {
						overHeadScroller.startBounce(0);
					}
				}
			}, 300);
		}
	}
	
	
	
	
	
	
	/*
	 * 設定
	 */
	public void setSmoothSelectionEx(int itemPosition){
		// itemPosition counts from the row after the over-header rows. Froyo and later scroll
		// smoothly; older versions jump with a zero offset.
		if( true == DeviceUtils.isFroyoOrHigher() ){
			smoothScrollToPosition(addedOverHeaderCount + itemPosition);
		}
		else{
			setSelectionEx(itemPosition, 0);
		}
	}
	public void setSelectionTop(){
		setSelection(addedOverHeaderCount);
	}
	public void setSelectionEx(int itemPosition, int yPosition){
		
		setSelectionFromTop(addedOverHeaderCount + itemPosition, yPosition);
	}

	/**
	 * Runs from the UI queue; the arguments are captured as finals.
	 */
	public void postSetSelectionEx(final int itemPosition, final int yPosition){
		postDelayed(new Runnable(){

			@Override
			public void run() {
				setSelectionEx(itemPosition, yPosition);
				
			}
		}, 0);
	}
	
	
	/**
	 * Clamps to the first content row. Example: first visible 1 with addedOverHeaderCount 2
	 * returns 2.
	 */
	public int getFirstVisiblePositionWithoutOverHeader(){
		int firstVisiblePositionl = getFirstVisiblePosition();
		if( firstVisiblePositionl < addedOverHeaderCount ){
			firstVisiblePositionl = addedOverHeaderCount;
		}
		return firstVisiblePositionl;
	}	
	
	

	/**
	 * Selects the first content row now and again from the UI queue; showRow does nothing when the
	 * adapter holds only header rows.
	 */
	public void showTopRow(){
		showRow(addedOverHeaderCount, false);

		post(new Runnable() {
			@Override
			public void run() {
				showRow(addedOverHeaderCount, false);
			}
		});
	} 
	
	
	
	
	
	/**
	 * Called from onScroll when the first visible row moves back into the over-header rows; a
	 * subclass override receives that crossing.
	 */
	public void oBeginPullDown(){
		//この関数は実装されていない。
	}

	/**
	 * On idle, for a refresh list with no load running and over-header rows still visible, it
	 * forces the first content row into place, hides the header region and bounces by the
	 * down-arrow view's top offset.
	 */
	private void tryHideOverHeaderWithBounce(){
		
		if( true == useRefreshList && onGoingRefreshList == false ){	// アクティビティ間の移動のとき、スクロールしてしまうことを防ぐ。
			if( checkedFirstVisibleItem < addedOverHeaderCount ){
				showRow(addedOverHeaderCount, true);
				showHeaderRegion(false);
				if( (true != DeviceUtils.isGingerbreadMR1() || true != DeviceUtils.isLGE()) && overHeadScroller != null ){	// LGE
					overHeadScroller.startBounce(-refreshDownView.getTop());
				}
			}
		}
	}
	
	/**
	 * The selection changes only when forced or when scrolling is idle, but the gesture reset, and
	 * the over-scroll reset for refresh lists, run whenever real rows exist.
	 */
	private void showRow(int position, boolean enforceSelection) {
		if( getAdapter() != null && getHeaderViewsCount() < getAdapter().getCount() ){	// ヘッダー移動時にBaseAdapterでclearList()したとき
																						// ListViewのアダプターがHeaderViewsだけの場合があるので防ぐ。

			if( true == enforceSelection || scrollState == SCROLL_STATE_IDLE  ){
				setSelection(position);
			}
			gestureTrigger.resetGesture();
			if( true == useRefreshList && overHeadScroller != null ){
				overHeadScroller.resetOverScrolled();
			}
			
		}
	}
	
	
	
	
	
	final int SMOOTH_SCROLL_REGION_DIVIDER = 2;
	
	
	
	/**
	 * Keeps a separate scroll offset for the painted pattern, built from finger deltas and a
	 * Scroller fling, and clamps it when the list cannot move.
	 */
	private final class ScrollMotionEventListener {
		
		final int bitmapHeight;
		
		final int minimumVelocity;
		final int maximumVelocity;
		final int touchSlop;
		final Scroller scroller;
		VelocityTracker velocityTracker;
		
		/**
		 * Pixels accumulated from drags and flings; computeScrollY reduces it modulo the tile
		 * height.
		 */
		int viewScrollY;
		int lastMotionY;
		
		boolean beginScrollAction;
		boolean flingAction;
		boolean endOfFlingAction;
		boolean downScroll;
		
		public ScrollMotionEventListener(int bitmapHeight) {
			this.bitmapHeight = bitmapHeight;
			
			final ViewConfiguration configuration = ViewConfiguration.get(getContext());
			minimumVelocity = configuration.getScaledMinimumFlingVelocity();
			maximumVelocity = configuration.getScaledMaximumFlingVelocity();
			touchSlop = configuration.getScaledTouchSlop();
			scroller = new Scroller(getContext(), new LinearInterpolator());
		}
		
		/**
		 * Obtains the tracker lazily; onUpOrCancel recycles it, so each gesture starts with a new
		 * one.
		 */
		public void addMovement(MotionEvent event, boolean clear) {
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			} else if (clear) {
				velocityTracker.clear();
			}
			velocityTracker.addMovement(event);
		}
		
		public void releaseMovement() {
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
		}
		
		/**
		 * A running fling is stopped with computeScrollY(true), which first adds its latest
		 * position to the offset.
		 */
		public void onDown(MotionEvent event) {
			if (flingAction) {
				computeScrollY(true);
			}
			
			final int y = (int) event.getY();
			lastMotionY = y;
			beginScrollAction = false;
			endOfFlingAction = false;
		}
		
		/**
		 * Movement is ignored until it exceeds touchSlop; the first accepted delta is then pushed
		 * a further touchSlop. Example: slop 8 and a move of -12 gives -20. A negative delta marks
		 * downScroll. The offset grows only while canScroll allows it.
		 */
		public void onMove(MotionEvent event) {
			final int y = (int) event.getY();
			int deltaY = y - lastMotionY;
			if (!beginScrollAction) {
				if (Math.abs(deltaY) <= touchSlop) {
					return;
				}
				
				beginScrollAction = true;
				if (deltaY < 0) {
					deltaY -= touchSlop;
				} else {
					deltaY += touchSlop;
				}
			}
			
			lastMotionY = y;
			
			if (deltaY < 0) {
				downScroll = true;
			} else {
				downScroll = false;
			}
			
			if (canScroll()) {
				viewScrollY += deltaY;
			}
		}
		
		/**
		 * Velocity is in pixels per second, capped at the maximum. A fling starts only above the
		 * minimum velocity, from lastMotionY with every bound at 0.
		 */
		public void onUpOrCancel(MotionEvent event) {
			velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
			final int yVelocity = (int)velocityTracker.getYVelocity();            
			if( (Math.abs(yVelocity) > minimumVelocity) ){
				flingAction = true;
				final int maxY = 0;
				scroller.fling(0, lastMotionY, 0, yVelocity, 0, 0, 0, maxY);
			}
			releaseMovement();
		}
		
		/**
		 *@param ifFlingFroceStop -> fling action is force stop
		 */
		public int computeScrollY(boolean ifFlingFroceStop){
			int canvasScrollY;
			
			if (flingAction) {
				if (canScroll() && !ifFlingFroceStop) {
					flingAction = scroller.computeScrollOffset();
					endOfFlingAction = !flingAction;
				} else {
					scroller.abortAnimation();
					flingAction = false;
					endOfFlingAction = false;
				}
				final int currentY = scroller.getCurrY();            
				final int deltaY = currentY - lastMotionY;
				viewScrollY += deltaY;
			} else if (!flingAction && endOfFlingAction) {
				View baseView;
				if (CommonListView.this.getChildCount() > 0) {
					if (downScroll) {
						baseView = CommonListView.this.getChildAt(0);
					} else {
						baseView = CommonListView.this.getChildAt(CommonListView.this.getChildCount() - 1);
					}
				} else {
					baseView = null;
				}
				viewScrollY = (baseView != null) ? baseView.getTop() : 0;
			}
			
			canvasScrollY = viewScrollY;
			if (canvasScrollY != 0 && bitmapHeight != 0) {
				canvasScrollY %= bitmapHeight;
			}
			return canvasScrollY;
		}
		
		/**
		 * Resets the offset and fling flags but keeps downScroll and the tracker.
		 */
		public void clear(){
			viewScrollY = 0;
			lastMotionY = 0;
			beginScrollAction = false;
			flingAction = false;
			endOfFlingAction = false;
		}
		
		/**
		 * False when the last adapter row is shown with its bottom flush to the list's bottom, or,
		 * if not, when row 0 is shown with its top at 0. Example: first row 0 at top 0 and rows
		 * still below gives false.
		 */
		private boolean canScroll(){
			final int firstViewPosition = getFirstVisiblePosition();
			final int lastViewPosition = getLastVisiblePosition();
			if ((lastViewPosition + 1) == getCount()) {
				final int bottomIndex = (lastViewPosition - firstViewPosition);
				final int bottom = getChildAt(bottomIndex).getBottom(); 
				if (bottom == getHeight()) {
					return false;
				}
			} else if (firstViewPosition == 0) {
				final int top = getChildAt(0).getTop();
				if (top == 0) {
					return false;
				}
			}
			return true;
		}

	}

	
	
	
	
	/**
	 * Only the cursor "0", which includes a null cursor read through getCursor, means there is no
	 * more list; any other string, even an empty one, enables it.
	 */
	public boolean checkHasMoreList() {
		// cursorが0で帰ってきたときは、hasMoreListは無い最後のページ
		if( "0".equals(getCursor())){
			hasMoreList = false;
		}
		else {
			hasMoreList = true;
		}
		enableMoreList(hasMoreList);
		return hasMoreList;
	}

	/**
	 * Setting the cursor updates the footer region's visibility at once.
	 */
	public void setCursor(String cursor){
		
		this.cursor = cursor;

		checkHasMoreList();
	}
	public String getCursor(){
		if(cursor == null){
			cursor = "0";
		}
		return cursor;
	}
	
	



}
