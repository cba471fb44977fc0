/*
 * Builds the cells of a horizontal frame picker. Position 0 is a "no frame" cell, and each later
 * position shows the visible frame at index position - 1 from the list container. Each cell layers
 * the controller model's shared photo thumbnail under a frame thumbnail made by the frame maker.
 * When the frame's properties call for BHST, the frame bitmap first goes through the deco
 * listener. Indicator, set badges and new marks are driven by the controller model's indicated
 * frame and the property flags. The animation controller hides indicators during an unfold and
 * slides cells in during a fold. It also snapshots this adapter's two image-view sets, so it can
 * later release bitmaps of views the adapter no longer holds.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashSet;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.adapter.NewMarkAdapter;
import jp.quatenex.pick.android.camera.common.helper.HorizontalListViewHelper;
import jp.quatenex.pick.android.camera.deco.listener.DecoListener;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.ThumbResourceInfo;
import jp.quatenex.pick.android.camera.deco.util.SafeBitmapChecker;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderSimpleListener;
import jp.quatenex.pick.camera.R;

public class FrameAdapter extends NewMarkAdapter<FramePropertyModel> {
    
    public static final float FRAME_THUMB_IMG_SHORTSIDE = 98;
    public static final float FRAME_THUMB_IMG_LONGSIDE = 130;
    private FrameMaker frameMaker;
    private FrameControllerModel controllerModel;
    private FrameListContainer listContainer;
    private DecoListener decoListener;
    private FrameAnimationController animationController;
    /**
     * Collects the frame-thumbnail ImageViews bound for frame positions. The animation controller
     * copies this set when a fold or unfold starts, then checks membership afterwards to decide
     * which old views' bitmaps to release.
     */
    public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();
    /**
     * Collects the photo-thumbnail ImageViews, including the one in cell 0. It plays the same role
     * as imageViewSet in the animation controller's release check.
     */
    public HashSet<ImageView> thumbPhotoViewSet = new HashSet<ImageView>();
    
    public FrameAdapter(FrameMaker frameMaker, FrameControllerModel controllerModel, FrameListContainer listContainer, 
            FrameAnimationController animationController, DecoListener decoListener) {
        super();
        this.frameMaker = frameMaker;
        this.controllerModel = controllerModel;
        this.listContainer = listContainer;
        this.animationController = animationController;
        this.decoListener = decoListener;
    }

    /**
     * Adds one slot for the no-frame cell, so 5 visible frames give a count of 6. While the model
     * is paused, the list reports no items at all.
     */
    public int getCount() {
        return controllerModel.paused ? 0 : listContainer.getVisibleLength() + 1;
    }

    /**
     * Items are not exposed through the adapter; getView reads frames straight from the list
     * container by position - 1.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        
        // A view without a tag cannot be reused as a holder, so a fresh layout is inflated and its
        // child lookups are cached in a ViewHolder stored as the tag.
        if (convertView == null || convertView.getTag() == null) {            
            convertView = LayoutInflater.from(parent.getContext())                   
                            .inflate(R.layout.camera_frame_item_layout, null);
            holder = new ViewHolder();
            holder.itemLayout = convertView.findViewById(R.id.frame_item_layout);
            holder.thumbFrame = (ImageView)convertView.findViewById(R.id.frame_item_image);
            holder.thumbImage = (ImageView)convertView.findViewById(R.id.thumb_image);
            holder.thumbBg = (ImageView)convertView.findViewById(R.id.thumb_bg);
            holder.indicatorView = convertView.findViewById(R.id.indicator);
            convertView.setTag(holder);    
        }
        else {
            holder = (ViewHolder)convertView.getTag();
            // On reuse, the bitmap left in the frame view by its previous binding is released
            // through the cache helper before the cell is rebound.
            ImageCacheHelper.releaseBitmapInImageView(holder.thumbFrame);
        }
        
        // This is the same view as holder.thumbImage. Every cell, including cell 0, shows the one
        // shared controller thumbnail.
        ImageView thumbPhoto = (ImageView)convertView.findViewById(R.id.thumb_image);
        ImageCacheHelper.setSafeBtimapInImageView(controllerModel.thumbnail, thumbPhoto);
        thumbPhotoViewSet.add(thumbPhoto);

        int indicatorVisibility;
        // Clearing frameProperty matters for a cell reused as the no-frame cell: a late BHST
        // download callback checks it for null and then drops its result. The indicator shows here
        // only when no frame is indicated.
        if (position == 0) {
            holder.thumbFrame.setImageBitmap(null);
            convertView.findViewById(R.id.image_loading_progress).setVisibility(View.GONE);
            holder.frameProperty = null;
            indicatorVisibility = (controllerModel.indicatedFrame == null) ? View.VISIBLE : View.INVISIBLE; 
        }
        else {
            // Offset by one for the no-frame cell, so position 3 shows visible frame 2.
            FramePropertyModel property = listContainer.getVisible(position - 1);
            String thumbPNGUrl = property.getThumbImageUrl(controllerModel.getAspectRatio());
            holder.frameProperty = property;
            this.imageViewSet.add(holder.thumbFrame);
            downloadThumbBitmap(thumbPNGUrl, holder);   
            indicatorVisibility = getIndicatorVisibility(property, position);
        }
        
        setFoldedImage(convertView, position);
        setNewMark(convertView, position);
        holder.indicatorView.setVisibility(indicatorVisibility);

        // Sizes are reapplied on every bind, so cells pick up a changed aspect ratio.
        updateLayout(holder, convertView);
        
        HorizontalListViewHelper.adjustPaddingBetweenItems(this, position, convertView, controllerModel.itemGap);
        // Stores the frame index, which is -1 for the no-frame cell. The animation controller
        // compares this value with its fold and unfold positions when it walks the list's
        // children.
        holder.position = position - 1;

        // Has an effect only while a fold is running, and only for cells past the folded set. In
        // every other case the cell is returned without animation.
        animationController.runFoldAnimation(convertView, position);
        
        return convertView;
    }
    
    /**
     * During an unfold, cells past the set being unfolded that are not its sub frames are hidden
     * first. The set is looked up with the same -1 offset as adapter positions. Otherwise, a frame
     * set that contains the indicated frame shows the indicator only while folded. Any other frame
     * shows it only when it equals the indicated frame. A null indicated frame therefore leaves
     * every frame cell's indicator hidden.
     */
    private int getIndicatorVisibility(FramePropertyModel frameProperty, int position) {
        if (animationController.getAnimationType() == FrameAnimationController.FoldingAnimationType.UNFOLD) {
            int frameSetPosition = animationController.getFoldingFrameSetPosition();
            FramePropertyModel frameSet = listContainer.getVisible(frameSetPosition - 1);
            if (!frameSet.hasSubFrame(frameProperty) && position > animationController.getFoldingFrameSetPosition()) {
                return View.INVISIBLE;
            }
        }
        
        int visibility = View.VISIBLE;
        if (frameProperty.isFrameSet() && frameProperty.hasSubFrame(controllerModel.indicatedFrame)) {
            // a folded frame set shows the indicator for its selected sub frame
            visibility = (frameProperty.isUnfoldedFrameSet()) ? View.INVISIBLE : View.VISIBLE;
        }
        else {
            if (controllerModel.indicatedFrame != null && controllerModel.indicatedFrame.equals(frameProperty)) {
                visibility = View.VISIBLE;
            }
            else {
                visibility = View.INVISIBLE;
            }
        }   
        
        return visibility;
    }
    
    /**
     * Picks the badge for the cell. Folded sets get the folded badge and unfolded sets the
     * unfolded one. Plain frames and the no-frame cell get neither.
     */
    private void setFoldedImage(View convertView, int position) {
        ImageView foldedImageView = (ImageView)convertView.findViewById(R.id.frameset_folded_image);
        ImageView unfoldedImageView = (ImageView)convertView.findViewById(R.id.frameset_unfolded_image);
        if (position == 0) {
            foldedImageView.setVisibility(View.INVISIBLE);
            unfoldedImageView.setVisibility(View.INVISIBLE);
        }
        else {
            FramePropertyModel property = listContainer.getVisible(position - 1);
            if (property.isFrameSet()) {
                if (property.isUnfoldedFrameSet()) {
                    foldedImageView.setVisibility(View.INVISIBLE);
                    unfoldedImageView.setVisibility(View.VISIBLE);
                }
                else {
                    foldedImageView.setVisibility(View.VISIBLE);
                    unfoldedImageView.setVisibility(View.INVISIBLE);                    
                }                
            }
            else {
                foldedImageView.setVisibility(View.INVISIBLE);
                unfoldedImageView.setVisibility(View.INVISIBLE);
            }
        }        
    }
    
    /**
     * Each time the mark is shown, the property is also handed to the inherited addDisableNewMark.
     */
    private void setNewMark(View convertView, int position) {
        ImageView newMarkImageView = (ImageView)convertView.findViewById(R.id.newmark_image);
        if (position == 0) {
            newMarkImageView.setVisibility(View.INVISIBLE);
        }
        else {
            FramePropertyModel property = listContainer.getVisible(position - 1);
            if (property.isNewMarkVisible()) {
                newMarkImageView.setVisibility(View.VISIBLE);
                addDisableNewMark(property);
            }
            else {
                newMarkImageView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * All sizes come from the aspect ratio's frame thumb info. The cell and the background take
     * thumbBgWidth, while the frame view and the photo view share the thumb image size, so the
     * frame sits exactly over the photo.
     */
    private void updateLayout(ViewHolder holder, View convertView) {
        AspectRatio aspectRatio = controllerModel.getAspectRatio();

        ImageView thumbImage = holder.thumbImage;
        ThumbResourceInfo info = aspectRatio.getFrameThumbInfo();
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(info.thumbBgWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        // Replaces the cell's layout params outright, fixing its width to the background width and
        // filling the parent's height.
        convertView.setLayoutParams(lp);
        holder.itemLayout.getLayoutParams().width = info.thumbBgWidth;
        
        ViewGroup.LayoutParams params = thumbImage.getLayoutParams();
        params.width = info.thumbImageWidth;
        params.height = info.thumbImageHeight;
        
        params = holder.thumbBg.getLayoutParams();
        params.width = info.thumbBgWidth;
        params.height = info.thumbBgHeight;

        params = holder.thumbFrame.getLayoutParams();
        params.width = info.thumbImageWidth;
        params.height = info.thumbImageHeight;
    }

    /**
     * When no BHST is needed, the frame maker fills the frame view directly. Otherwise an extra
     * completion listener, keyed on the frame view, is attached to the shared
     * "cameraImageDownloaderListener" bean before makeThumbnail runs. That listener passes the
     * loaded bitmap through the deco listener's BHST step and shows the adjusted result.
     */
    private void downloadThumbBitmap(String thumbUrl, final ViewHolder holder) {
        DecoModel decoModel = controllerModel.decoModel;
        AspectRatio aspectRatio = decoModel.getAspectRatio();
        ThumbResourceInfo info = aspectRatio.getFrameThumbInfo();

        // Reads holder.frameProperty, so this must only be called after the holder has been bound
        // to a frame, as getView does.
        if (!holder.frameProperty.decoImageProperty.needToApplyBHST()) {
            frameMaker.makeThumbnail(holder.thumbFrame, holder.frameProperty, info.thumbImageWidth, info.thumbImageHeight);
        }
        else {
            BeanContainer container = BeanContainerImpl.instance();
            ImageDownloaderSimpleListener downloaderListener = container.getBean("cameraImageDownloaderListener", ImageDownloaderSimpleListener.class);
            downloaderListener.setExtraListener(holder.thumbFrame, new ImageDownloaderSimpleListener.OnLoadCompletedListener() {
                @Override
                public void onPreReserved(boolean isFileCacheReady) {
                }
    
                @Override
                public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
                    Bitmap bitmap = SafeBitmapChecker.getBitmapSafely(safeBitmap);
                    // holder.frameProperty is read when the load completes, not when it starts. A
                    // cell rebound to position 0 in the meantime drops the result. A cell rebound
                    // to another frame gets that frame's BHST settings applied.
                    if (bitmap != null && holder.frameProperty != null) {
                        Bitmap bhstBitmap = decoListener.onApplyBHST(bitmap, holder.frameProperty.decoImageProperty);                        
                        SafeBitmap safeBHSTBitmap = new SafeBitmap(bhstBitmap, "FrameController.downloadThumbBitmap");
                        ImageCacheHelper.setSafeBtimapInImageView(safeBHSTBitmap, holder.thumbFrame);
                        // Both the downloaded wrapper and the adjusted wrapper are released once
                        // the adjusted one has been handed to the frame view.
                        safeBitmap.release();
                        safeBHSTBitmap.release();
                        holder.thumbFrame.setVisibility(View.VISIBLE);
                    }
                }
                
                @Override
                public void onBeginOfTask() {
                }
            });
    
            frameMaker.makeThumbnail(holder.thumbFrame, holder.frameProperty, info.thumbImageWidth, info.thumbImageHeight);
        }
        
    }
    
    /**
     * Stored as each cell's tag. The animation controller casts list children's tags to this type,
     * so frameProperty is null and position is -1 for the no-frame cell.
     */
    public class ViewHolder {
        public View itemLayout;
        public ImageView thumbFrame;
        public ImageView thumbImage;
        public ImageView thumbBg;
        public View indicatorView;
        public FramePropertyModel frameProperty;
        public int position;
    }
}
