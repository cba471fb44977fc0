/*
 * Supplies ViewPager pages that each show one image from a list of image entries, loading the
 * entry's thumbUrl into a zoomable view through a shared downloader. Pages created by
 * instantiateItem are tracked in a position-keyed map until destroyItem releases their bitmap and
 * drops them. As a result, onScrollStateIdle and getZoomedImageRect act only on pages that are
 * currently alive.
 */
package jp.quatenex.pick.android.camera.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.SampleImageActivity;
import jp.quatenex.pick.android.camera.common.widget.TouchImageViewEx;
import jp.quatenex.pick.android.camera.deco.util.DecoImageDownloader;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;

public class SampleImageViewPagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private ArrayList<SampleImageActivity.ImageInfo> imageInfos;
    /**
     * Maps page position to its inflated layout, holding only pages between instantiateItem and
     * destroyItem.
     */
    private HashMap<Integer, View> views = new HashMap<Integer, View>();
    private ImageDownloader imageDownloader;
    private Context context;
    View.OnClickListener onImageClickListener;

    public SampleImageViewPagerAdapter(Activity context, ViewPager viewPager, ArrayList<SampleImageActivity.ImageInfo> imageInfos, View.OnClickListener onImageClickListener) {
        inflater = context.getLayoutInflater();
        imageDownloader = DecoImageDownloader.getDownloader("noResourceBigImageDownloader");
        this.context = context;
        this.imageInfos = imageInfos;
        this.onImageClickListener = onImageClickListener;
    }

    @Override
    public int getCount() {
        return imageInfos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own root view, so identity comparison is enough.
        return view == (View) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View pageLayout = inflater.inflate(R.layout.camera_sample_image_page_item, container, false);
        TouchImageViewEx imageView = (TouchImageViewEx) pageLayout.findViewById(R.id.image);
        imageView.setOnClickListener(onImageClickListener);
        // After the superclass handling runs, the bitmap is placed into the view only if the load
        // succeeded.
        imageDownloader.download(imageInfos.get(position).thumbUrl, imageView, new ImageDownloaderListenerImpl(0, context){
            @Override
            public void onLoadCompleted(ImageView imageView, boolean isSuccess, SafeBitmap safeBitmap) {
                super.onLoadCompleted(imageView, isSuccess, safeBitmap);
                if (isSuccess) {
                    ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, imageView);
                }
            }
        });
        container.addView(pageLayout, 0);
        // keep the page so its zoom state can be reset or queried later
        views.put(position, pageLayout);
        return pageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View pageLayout = (View) object;
        TouchImageViewEx imageView = (TouchImageViewEx) pageLayout.findViewById(R.id.image);
        // The bitmap is released before the layout is detached, so a destroyed page does not keep
        // holding its image.
        ImageCacheHelper.releaseBitmapInImageView(imageView);
        // This keeps the map in step with live pages; a later instantiateItem for the same
        // position would overwrite the entry anyway.
        views.remove(position);
        ((ViewPager) container).removeView(pageLayout);
    }

    public void onScrollStateIdle() {
        // Every tracked page is reset, including off-screen neighbours the pager still keeps, so
        // paging back to one shows it unzoomed.
        for (Integer i : views.keySet()) {
            TouchImageViewEx imageView = (TouchImageViewEx) views.get(i).findViewById(R.id.image);
            imageView.resetZoom();
        }
    }

    public RectF getZoomedImageRect(int section) {
        // A position with no live page, such as one already destroyed, yields an empty RectF with
        // all four edges at zero instead of failing on a null lookup.
        if (!views.containsKey(section)) {
            return new RectF();
        }
        TouchImageViewEx imageView = (TouchImageViewEx) views.get(section).findViewById(R.id.image);
        return imageView.getZoomedRect();
    }
}
