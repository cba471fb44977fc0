/*
 * Pages through ImagePostSlideInfo items in a ViewPager, one inflated page with a zoomable
 * TouchImageView per slide. instantiateItem builds a ViewHolder and tags it, together with the
 * position, on the page layout. updateView then uses the slide status to either load the image or
 * show a deleted or blinded message. All loads share one listener, which fits a loaded image to
 * the device screen through TouchImageView scaling, or swaps in a retry panel on failure.
 * Successful loads are reported to an optional OnAdapterListener. releaseBitmap and restoreBitmap
 * walk the pages currently in the container to free and reload their large bitmaps, and
 * getPositionViewHolder finds a page by its position tag.
 */
package jp.quatenex.pick.android.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.common.android.widget.imageview.touch.TouchImageView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PostEndImageActivity;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.domain.post.ImagePostSlideInfo;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;

public class PostEndImageViewPagerAdapter extends PagerAdapter {
    /**
     * The page's views plus the slide it shows. It is stored as the page layout's plain tag, where
     * showRetry, destroyItem, restoreBitmap, releaseBitmap and getPositionViewHolder read it back.
     */
    public static class ViewHolder {
        public TouchImageView endImage;
        public View exceptionLayout;
        public TextView exceptionText;
        public ImageView exceptionImage;
        public View exceptionButton;

        public ImagePostSlideInfo info = null;
    }

    /**
     * onInstantiateItem runs after the page is added to the container. onImageLoaded runs only on
     * a successful load whose image view carries a slide-info tag.
     */
    public interface OnAdapterListener {
        public void onInstantiateItem(int position, ViewHolder holder);
        public void onImageLoaded(ImagePostSlideInfo info);
    }

    private int groupId;
    private List<ImagePostSlideInfo> items;
    private LayoutInflater inflater;
    private OnFactoryListener.SimpleOnImageLoadListener imageDownloadListener;
    private OnAdapterListener onAdapterListener = null;

    public PostEndImageViewPagerAdapter(PostEndImageActivity owner, int groupId, List<ImagePostSlideInfo> items) {
        this.groupId = groupId;
        this.items = items;
        this.inflater = (LayoutInflater)owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageDownloadListener = new OnFactoryListener.SimpleOnImageLoadListener(0, 0) {

            @Override
            public void onMemoryLoaded(String gcimageStorageUrl, ImageView iv,
                    String quality) {
                super.onMemoryLoaded(gcimageStorageUrl, iv, quality);
                // Images served from the memory cache need the same fitting as network loads.
                updateScale(iv);
            }

            @Override
            public void onLoaded(boolean success, String gcimageStorageUrl,
                    ImageView iv, String quality) {
                super.onLoaded(success, gcimageStorageUrl, iv, quality);
                
                if(true == success) {
                    updateScale(iv);
                }
                else {
                    showRetry(iv);
                }

                if(true == success && PostEndImageViewPagerAdapter.this.onAdapterListener != null) {
                    // Set by loadImage before the load starts, so it names the slide this image
                    // view was loading.
                    Object TSO = iv.getTag(R.id.tag_image_slide_info);
                    if(TSO instanceof ImagePostSlideInfo) {
                        PostEndImageViewPagerAdapter.this.onAdapterListener.onImageLoaded((ImagePostSlideInfo)TSO);
                    }
                }
            }

            private void showRetry(ImageView iv) {
                // Acts only when the image's direct parent is a FrameLayout tagged with a
                // ViewHolder, i.e. the page root tagged in instantiateItem; otherwise the failure
                // shows nothing.
                ViewParent vp = iv.getParent();
                if( vp instanceof FrameLayout ) {
                    final FrameLayout parent = (FrameLayout)vp;

                    Object object = parent.getTag();
                    if(object instanceof PostEndImageViewPagerAdapter.ViewHolder) {
                        final ViewHolder viewHolder = (ViewHolder)object;

                        viewHolder.endImage.setVisibility(View.GONE);
                        viewHolder.exceptionLayout.setVisibility(View.VISIBLE);
                        viewHolder.exceptionButton.setVisibility(View.VISIBLE);
                        viewHolder.exceptionImage.setImageResource(R.drawable.blind_icon_04);
                        viewHolder.exceptionText.setText(R.string.exception_temporal);
                        // A new listener replaces the old one on each failure. The retry shows the
                        // image view again, hides the panel and reloads the same slide through
                        // loadImage.
                        viewHolder.exceptionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewHolder.endImage.setVisibility(View.VISIBLE);
                                viewHolder.exceptionLayout.setVisibility(View.GONE);
                                loadImage(viewHolder);
                            }
                        });
                    }
                }
            }

            private void updateScale(ImageView iv) {
                Drawable drawable = iv.getDrawable();
                // Without a drawable there is no intrinsic size to fit.
                if(drawable == null) {
                    return;
                }
                
                int deviceWidth = DeviceUtils.getWidth(false);
                int deviceHeight = DeviceUtils.getHeight(false);
                
                int drawableWidth = drawable.getIntrinsicWidth();
                int drawableHeight = drawable.getIntrinsicHeight();
                
                // An image at least as large as the screen in both dimensions is shown at scale 1,
                // with minimum scale 1. The focus point is the centre of the fitted rectangle,
                // whose offsets are rounded halves of the leftover space: for a 1080-wide screen
                // and a fitted width of 1000, x = 40 * 0.5 + 0.5 = 40.5, truncated to 40.
                if(drawableWidth >= deviceWidth && drawableHeight >= deviceHeight) {
                    int[] size = ImageUtils.getCenterInsideSize(drawableWidth, drawableHeight, deviceWidth, deviceHeight);
                    int x = (int)((deviceWidth-size[0])*0.5f+0.5f);
                    int y = (int)((deviceHeight-size[1])*0.5f+0.5f);
                    
                    Rect endRect = new Rect(x, y, x+size[0], y+size[1]);
                    
                    if(iv instanceof TouchImageView) {
                        ((TouchImageView)iv).setMinScale(1f);
                        ((TouchImageView)iv).setScale(1f, new PointF(endRect.centerX(), endRect.exactCenterY()));
                    }
                }
                else {
                    // A smaller image is first scaled by ImageUtils.getScaleRatio, then fitted to
                    // the screen. scaleRatio is the fitted width over the intrinsic width, clamped
                    // to at least 1. For example, 400 px intrinsic and 800 px fitted gives 2,
                    // while 300 px fitted gives 0.75, clamped to 1. The same value becomes both
                    // the current and the minimum zoom.
                    float deviceScaleRatio = ImageUtils.getScaleRatio();
                    int scaledWidth = (int) (((float)drawableWidth) * deviceScaleRatio);
                    int scaledHeight = (int) (((float)drawableHeight) * deviceScaleRatio);
                    
                    int[] size = ImageUtils.getCenterInsideSize(scaledWidth, scaledHeight, deviceWidth, deviceHeight);
                    int x = (int)((deviceWidth-size[0])*0.5f+0.5f);
                    int y = (int)((deviceHeight-size[1])*0.5f+0.5f);
                    
                    Rect endRect = new Rect(x, y, x+size[0], y+size[1]);
                    
                    float scaleRatio = ((float)(size[0]))/((float)drawableWidth);
                    float zoomScaleRatio = Math.max(scaleRatio, 1f);
                    
                    if(iv instanceof TouchImageView) {
                        ((TouchImageView)iv).setMinScale(zoomScaleRatio);
                        ((TouchImageView)iv).setScale(zoomScaleRatio, new PointF(endRect.centerX(), endRect.exactCenterY()));
                    }
                }
                
            }
        };
        
        this.imageDownloadListener.setManagedAdapterView(false);
    }

    public void setOnAdapterListener(OnAdapterListener listener) {
        this.onAdapterListener = listener;
    }

    /**
     * POSITION_NONE from getItemPosition makes notifyDataSetChanged rebuild every page against the
     * new list.
     */
    public void setItems(List<ImagePostSlideInfo> newItems, ViewGroup container) {
        items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the layout views returned by instantiateItem, so identity comparison is
        // enough.
        return view == object;
    }
    
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, then added to the container explicitly below.
        View itemLayout = inflater.inflate(R.layout.post_end_image_item, container, false);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.info = items.get(position);
        viewHolder.endImage = (TouchImageView)itemLayout.findViewById(R.id.post_end_image_view);
        viewHolder.exceptionLayout = itemLayout.findViewById(R.id.post_end_exception_layout);
        viewHolder.exceptionText = (TextView)itemLayout.findViewById(R.id.post_end_exception_text);
        viewHolder.exceptionImage = (ImageView)itemLayout.findViewById(R.id.post_end_exception_image);
        viewHolder.exceptionButton = itemLayout.findViewById(R.id.post_end_exception_button);

        // Self gesture detection is off here, and the fade-in effect is enabled, for each page's
        // image.
        viewHolder.endImage.setEnableSelfGestureDetect(false);
        viewHolder.endImage.setFadeIn(true);

        viewHolder.endImage.setTag(R.id.tag_position, Integer.valueOf(position));

        this.updateView(viewHolder);

        itemLayout.setTag(viewHolder);
        // This position tag is what getPositionViewHolder matches against.
        itemLayout.setTag(R.id.tag_position, Integer.valueOf(position));
        container.addView(itemLayout);

        if(this.onAdapterListener != null){
            this.onAdapterListener.onInstantiateItem(position, viewHolder);
        }

        return itemLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page's large bitmap is released through ImageFactory before the page is detached
        // from the container.
        if( object instanceof FrameLayout ) {
            FrameLayout itemLayout = (FrameLayout)object;

            Object tagObject = itemLayout.getTag();
            if(tagObject instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder)tagObject;

                ImageFactory.releaseBig(holder.endImage);

                container.removeView(itemLayout);
            }
        }
    }

    private void updateView(ViewHolder viewHolder) {
        // A missing slide or status leaves the page as inflated.
        if(viewHolder.info == null || viewHolder.info.status == null) {
            return;
        }

        switch(viewHolder.info.status) {
            // RELEASE and BLIND_TOP both load the image. DELETE and BLIND show the exception panel
            // with a fixed icon and text and no retry button. Any other status hides both the
            // image and the panel.
            case RELEASE:
            case BLIND_TOP:
                viewHolder.endImage.setVisibility(View.VISIBLE);
                viewHolder.exceptionLayout.setVisibility(View.GONE);
                loadImage(viewHolder);
                break;
            case DELETE:
                viewHolder.endImage.setVisibility(View.GONE);
                viewHolder.exceptionLayout.setVisibility(View.VISIBLE);
                viewHolder.exceptionButton.setVisibility(View.GONE);
                viewHolder.exceptionImage.setImageResource(R.drawable.blind_icon_05);
                viewHolder.exceptionText.setText(R.string.post_end_deleted_post);
                break;
            case BLIND:
                viewHolder.endImage.setVisibility(View.GONE);
                viewHolder.exceptionLayout.setVisibility(View.VISIBLE);
                viewHolder.exceptionButton.setVisibility(View.GONE);
                viewHolder.exceptionImage.setImageResource(R.drawable.blind_icon_03);
                viewHolder.exceptionText.setText(R.string.image_end_image_blinded);
                break;
            default:
                viewHolder.endImage.setVisibility(View.GONE);
                viewHolder.exceptionLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void loadImage(ViewHolder viewHolder) {
        if(viewHolder != null && viewHolder.info != null) {
            ImagePostSlideInfo info = viewHolder.info;

            // The media URL is requested fitted within 1280 by 1280 pixels.
            String url = info.getInitMediaUrlFitMig(1280, 1280, false);
            // Tagged before the load so onLoaded can report which slide finished.
            viewHolder.endImage.setTag(R.id.tag_image_slide_info, info);

            ImageFactory.loadImageBig(groupId, url, viewHolder.endImage, imageDownloadListener);
        }
    }

    /**
     * Reruns updateView on every page currently in the container, which reloads images for
     * loadable statuses, e.g. after releaseBitmap.
     */
    public void restoreBitmap(ViewGroup container){
        if(null != container){
            int count = container.getChildCount();
            for(int i = 0; i < count; i++){
                View itemLayout = container.getChildAt(i);
                Object object = itemLayout.getTag();
                if(object instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) object;
                    updateView(holder);
                }
            }
        }
    }

    /**
     * Frees the large bitmap of every page in the container while leaving the pages attached.
     */
    public void releaseBitmap(ViewGroup container){
        if(null != container){
            int count = container.getChildCount();
            for(int i = 0; i < count; i++){
                View itemLayout = container.getChildAt(i);
                Object object = itemLayout.getTag();
                if(object instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) object;

                    ImageFactory.releaseBig(holder.endImage);
                }
            }
        }
    }

    /**
     * Returns the holder of the first page whose position tag equals position, or null when the
     * container is null or no page matches.
     */
    public PostEndImageViewPagerAdapter.ViewHolder getPositionViewHolder(ViewGroup container, int position){
        if(null != container){
            for(int i = 0, count = container.getChildCount(); i < count; i++){
                View itemLayout = container.getChildAt(i);

                Object positionObject = itemLayout.getTag(R.id.tag_position);

                if(positionObject instanceof Integer){
                    if(true == ((Integer)positionObject).equals(Integer.valueOf(position))){
                        Object object = itemLayout.getTag();

                        if(object instanceof PostEndImageViewPagerAdapter.ViewHolder) {
                            return (PostEndImageViewPagerAdapter.ViewHolder) object;
                        }
                    }
                }
            }
        }

        return null;
    }
}
