/*
 * Loads drawable resources into ImageViews. Below API level 11 it decodes each one itself and
 * tracks the view and bitmap so clear can detach and recycle them. From API level 11 on, load just
 * calls setImageResource, the lists are never created, and clear does nothing.
 */
package jp.quatenex.pick.android.common.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.MemoryProfileHelper;

public class LargeBitmapHolder
{
	private ArrayList<ImageView> imageViewList;
	private ArrayList<Bitmap> bitmapList;
	private Resources res;

	public LargeBitmapHolder(Resources res)
	{
		this.res = res;
		if (needToRecycle()) {
			imageViewList = new ArrayList<ImageView>();
			bitmapList = new ArrayList<Bitmap>();
		}
	}

	// bitmaps are tracked and recycled by hand only below API level 11
	private boolean needToRecycle()
	{
		return Build.VERSION.SDK_INT < 11;
	}

	public void load(ImageView iv, int resourceId)
	{
		if (!needToRecycle()) {
			iv.setImageResource(resourceId);
		} else {
			// Views and bitmaps are added in pairs, one of each per load.
			imageViewList.add(iv);
			Bitmap bitmap = BitmapFactory.decodeResource(res, resourceId);
			iv.setImageBitmap(bitmap);
			bitmapList.add(bitmap);
		}
	}

	public void clear()
	{
		if (needToRecycle()) {
			for (ImageView iv : imageViewList) {
				// Views are detached first so none still draws a bitmap after it is recycled.
				iv.setImageBitmap(null);
			}
			for (Bitmap bitmap : bitmapList) {
				if (ImageLogger.canInfo()) {
					//@formatter:off
					ImageLogger.info(String.format(
							"LargeBitmapHolder.clear recycle bitmap %s",
							ImageUtils.getBitmapToString((bitmap))));
					//@formatter:on
				}
				bitmap.recycle();
			}
			// Logs heap state once every tracked bitmap is recycled.
			MemoryProfileHelper.infoHeapMemoryInfo("LargeBitmapHolder.clear");
		}
	}
}
