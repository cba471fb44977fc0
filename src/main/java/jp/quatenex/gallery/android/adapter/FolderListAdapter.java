/*
 * Feeds folder rows to a list view: each row shows a folder's name, its item count, how many of
 * its items are selected, and a thumbnail loaded through a shared image downloader from the bean
 * container. getView reuses tagged rows and clears their old bitmap first. It then binds either
 * from the per-folder cache map alone, when setIsCacheLoading switched that on, or from the live
 * SimpleMediaSet, whose loading phase picks the count and thumbnail source. The cache map must be
 * set with setMediaSetItemCountCache before any cached data can show, and releaseBitmap and
 * restoreBitmap detach and reattach the downloader listener's context.
 */
package jp.quatenex.gallery.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.enums.MediaType;
import jp.quatenex.gallery.android.fragment.LineGalleryFragment;
import jp.quatenex.gallery.android.helper.ImageCacheHelper;
import jp.quatenex.gallery.android.helper.ImageDownloaderListenerImpl;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.media.MediaSet;
import jp.quatenex.gallery.android.media.MediaSetCacheModel;
import jp.quatenex.gallery.android.media.SimpleMediaSet;
import jp.quatenex.gallery.android.view.FolderViewWrapper;

/**
 * showing Folders on LineGalleryFragment.
 * 
 */
public class FolderListAdapter extends BaseAdapter {
	private BeanContainer container = BeanContainerImpl.instance();
	private LayoutInflater inflater;
	private ImageDownloader imageDownloader;
	private ImageDownloaderListenerImpl imagePhotoDownloaderListenerImpl;
	private ArrayList<SimpleMediaSet> mediaSetList;
	private Context context;
	/**
	 * Holds the thumbnail view of each row inflated since the last releaseBitmap, so their bitmaps
	 * can be freed together; reused rows are not added again.
	 */
	private HashSet<ImageView> imageViewSet = new HashSet<ImageView>();
	/**
	 * Maps a folder id to its cached item count and thumbnail URL; it stays null until
	 * setMediaSetItemCountCache, so every bind checks for null first.
	 */
	private Map<Long, MediaSetCacheModel> mediaSetInfoMap = null;
	private GalleryType type;
	/**
	 * Read by getView to choose bindViewForCache over bindView.
	 */
	private boolean isCacheLoading = false;

	public FolderListAdapter(Context context,
			ArrayList<SimpleMediaSet> mediaSetList, GalleryType type) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageDownloader = container.getBean("galleryImageDownloader",
				ImageDownloader.class);
		this.imagePhotoDownloaderListenerImpl = new ImageDownloaderListenerImpl(0, context);
		this.context = context;
		this.mediaSetList = mediaSetList;
		this.type = type;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		FolderViewWrapper wrapper = null;

		// A view with no tag was not built here, so it is inflated fresh rather than cast to
		// FolderViewWrapper; LINECAMERA galleries get their own layout.
		if (view == null || view.getTag() == null) {
			if(type == GalleryType.LINECAMERA){
				view = inflater.inflate(R.layout.gallery_list_item_folder_of_camera, null);
			}else{
				view = inflater.inflate(R.layout.gallery_list_item_folder, null);
			} 
			wrapper = new FolderViewWrapper(view);
			imageViewSet.add(wrapper.getFolderImage());
			view.setTag(wrapper);
		} else {
			wrapper = (FolderViewWrapper) view.getTag();
			// A reused row still holds the previous folder's bitmap and may show its failure
			// layout; both are cleared before the new position is bound.
			releaseView(wrapper);
		}

		if (isCacheLoading == true) {
			bindViewForCache(position, wrapper);

		} else {
			bindView(position, wrapper);
		}
		return view;
	}

	/**
	 * (1) cach 안잡힌 겨웅
	 * 
	 * @param position
	 * @param holder
	 */
	public void bindView(int position, FolderViewWrapper holder) {
		
		SimpleMediaSet mediaSet = mediaSetList.get(position);
		
		holder.base.setVisibility(View.VISIBLE);
		// Counts the selection on every bind: three selected items from this folder show "3", and
		// zero hides the badge with INVISIBLE, which keeps its space.
		int selectedItemCountForFolder = getSelectedItemCountForFolder(mediaSet.mId);
		if (selectedItemCountForFolder > 0) {
			holder.getSelectImageCount().setVisibility(View.VISIBLE);
			holder.getSelectImageCount().setText(Integer.toString(selectedItemCountForFolder));
		} else {
			holder.getSelectImageCount().setVisibility(View.INVISIBLE);
		}
		holder.getFolderName().setText(mediaSet.mName);
		// In phase THIRD the set's own count is shown; earlier phases fall back to the cached
		// count, which is blank when the folder is not cached or the count is 0.
		if(mediaSet.mLoadingPhase == LineGalleryFragment.LoadingPhase.THIRD){
			holder.getFolderImageCount().setText(Integer.toString(mediaSet.getNumItems()));
		}else{
			String strItemCnt = "";
			if(mediaSetInfoMap != null && !mediaSetInfoMap.isEmpty() && mediaSetInfoMap.containsKey(mediaSet.mId)){
				MediaSetCacheModel msCache = mediaSetInfoMap.get(mediaSet.mId);
				if(msCache != null){
					int iCnt = msCache.getItemCount();
					strItemCnt = (iCnt > 0 ? String.valueOf(iCnt) : "");
				}
			}
			holder.getFolderImageCount().setText(strItemCnt);
		}
		holder.getFolderImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Empty folders start no download. In phase FIRST the thumbnail URL comes from the cache;
		// later phases download the set's mItem and show the video mark for any non-image item.
		if ( mediaSet.getNumItems() != 0 ) {
			if(mediaSet.mLoadingPhase == LineGalleryFragment.LoadingPhase.FIRST){
				if(mediaSetInfoMap != null ){
					MediaSetCacheModel msCache = mediaSetInfoMap.get(mediaSet.mId);
					if(msCache != null){
						imageDownloader.download(msCache.getThumnailUrl(), holder.getFolderImage(), imagePhotoDownloaderListenerImpl);
					}
				}
			}else{
				MediaItem item = mediaSet.mItem;
				if(item != null){
					imageDownloader.download(item.getDownloadUrl(), holder.getFolderImage(), imagePhotoDownloaderListenerImpl);
					if(item.getMediaType() == MediaType.IMAGE) {
						holder.getVideoMarkImage().setVisibility(View.GONE);
					} else {
						holder.getVideoMarkImage().setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * (2) cach가 잡힌 경우!! 
	 * @param position
	 * @param wrapper
	 */
	public void bindViewForCache(int position, FolderViewWrapper wrapper) {
		// The cached bind never reads the selection, so the badge is always hidden and the video
		// mark is always gone.
		SimpleMediaSet mediaSet = this.mediaSetList.get(position);
		
		wrapper.base.setVisibility(View.VISIBLE);
		wrapper.getSelectImageCount().setVisibility(View.INVISIBLE);
		wrapper.getFolderName().setText(mediaSet.mName);
		
		String strItemCnt = "";
		// A folder missing from the cache shows no count and no video mark, and starts no download.
		if(mediaSetInfoMap != null && !mediaSetInfoMap.isEmpty() && mediaSetInfoMap.containsKey(mediaSet.mId)){
			MediaSetCacheModel msCache = mediaSetInfoMap.get(mediaSet.mId);
			if(msCache != null){
				int iCnt = msCache.getItemCount();
				strItemCnt = (iCnt > 0 ? String.valueOf(iCnt) : "");
			}
			wrapper.getFolderImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A cached count of 0 leaves the thumbnail empty.
			if(msCache != null && msCache.getItemCount() > 0){
				imageDownloader.download(msCache.getThumnailUrl(), wrapper.getFolderImage(), imagePhotoDownloaderListenerImpl);
			}
		}
		wrapper.getFolderImageCount().setText(strItemCnt);
		wrapper.getVideoMarkImage().setVisibility(View.GONE);
	}

	private void releaseView(FolderViewWrapper holder) {
		ImageCacheHelper.releaseBitmapInImageView(holder.getFolderImage());
		holder.getFailLayout().setVisibility(View.GONE);
	}

	/**
	 * Walks every item in the shared "selectedItems" bean and counts those whose bucket id equals
	 * the folder id; an empty selection gives 0.
	 */
	private int getSelectedItemCountForFolder(long folderId) {
		MediaSet selectedItems = container.getBean("selectedItems", MediaSet.class);
		int count = 0;
		for (MediaItem item : selectedItems.getItems()) {
			if (item.mBucketId == folderId) {
				count ++;
			}
		}
		return count;
	}

	@Override
	public final int getCount() {
		return mediaSetList.size();
	}

	@Override
	public final Object getItem(int position) {
		return mediaSetList.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position is used as the id, so ids change when setItems reorders the list.
		return position;
	}

	/**
	 * Keeps the caller's list itself and rebinds all visible rows.
	 */
	public void setItems(ArrayList<SimpleMediaSet> mediaSetList) {
		this.mediaSetList = mediaSetList;
		this.notifyDataSetChanged();
	}

	/**
	 * Reattaches the context and redraws every row, so thumbnails freed by releaseBitmap are
	 * downloaded again.
	 */
	public void restoreBitmap() {
		this.imagePhotoDownloaderListenerImpl.setCurrentContext(context);
		this.notifyDataSetChanged();
	}

	/**
	 * Detaches the listener's context, then frees the collected bitmaps and empties the set; rows
	 * inflated later are collected again.
	 */
	public void releaseBitmap() {
		this.imagePhotoDownloaderListenerImpl.setCurrentContext(null);

		ImageCacheHelper.releaseBitmapInHashSet(imageViewSet);
		imageViewSet.clear();
	}

	public void setMediaSetItemCountCache(Map<Long, MediaSetCacheModel> clMediaSetItemCountCache) {
		this.mediaSetInfoMap = clMediaSetItemCountCache;
	}

	/**
	 * True as soon as any map, even an empty one, has been set.
	 */
	public boolean checkMediaSetCacheSetting() {
		if (this.mediaSetInfoMap == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only affects later getView calls; it does not refresh the rows already on screen.
	 */
	public void setIsCacheLoading(boolean isLoading) {
		this.isCacheLoading = isLoading;
	}

}
