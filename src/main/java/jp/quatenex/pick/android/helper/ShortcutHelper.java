/*
 * Builds a home-screen shortcut that reopens the main activity for one user and broadcasts it to
 * the launcher. The icon is a frame drawn over a face image, each scaled to fit its own box and
 * centred on a transparent canvas. resizeBitmapKeepingAspectRatio does the scaling and returns its
 * input unchanged when no scaling is needed. addShortcut compares identities against that input to
 * decide which bitmaps it owns and recycles them in its finally block.
 */
package jp.quatenex.pick.android.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.util.Locale;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;

public class ShortcutHelper {
	
	private static final String TAG = "ShortcutHelper";

	public static void addShortcut(Context context, String userHash, String userNick, int bitmapWidthPix, int bitmapHeightPix,
			int frameResId, int frameWidthPix, int frameHeightPix,
			Bitmap faceBmp, int faceWidthPix, int faceHeightPix) {
		// These are declared outside the try so the finally block can recycle them on both success
		// and failure.
		Bitmap bmpShortcutBase = null;
		Bitmap bmpResizedFrame = null;
		Bitmap bmpResizedFace = null;
		// Set only when resizing produced a new face bitmap; the caller's faceBmp is never
		// recycled here.
		boolean isBitmapCreateFace = false;
		try {
			// CLEAR_TOP with SINGLE_TOP lets an existing main activity receive the extras instead
			// of a new instance being stacked on it.
			Intent shortcutIntent = new Intent(context, MainFrameFragmentActivity.class);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			shortcutIntent.putExtra("startMyFromMain", true);
			shortcutIntent.putExtra("userhash", userHash);
			shortcutIntent.putExtra("usernick", userNick);
			
			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, userNick);
			
			Bitmap bmpFrame = BitmapFactory.decodeResource(context.getResources(), frameResId);
			// The decoded original is recycled only when resizing returned a different object; if
			// it came back unchanged it is the same bitmap recycled in finally.
			bmpResizedFrame = ShortcutHelper.resizeBitmapKeepingAspectRatio(bmpFrame, frameWidthPix, frameHeightPix);
			if(bmpResizedFrame != bmpFrame){
				ShortcutHelper.recycleBitmapsIfNeeded(bmpFrame);
			}
			
			bmpResizedFace = ShortcutHelper.resizeBitmapKeepingAspectRatio(faceBmp, faceWidthPix, faceHeightPix);
			if(bmpResizedFace != faceBmp){
				isBitmapCreateFace = true;
			}
			
			
			bmpShortcutBase = Bitmap.createBitmap(bitmapWidthPix, bitmapHeightPix, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bmpShortcutBase);
			// Centering example: a 96-pixel-wide canvas and an 80-pixel face give x = 8. The face
			// is drawn first so the frame covers its edges.
			int x = (bitmapWidthPix - bmpResizedFace.getWidth()) / 2;
			int y = (bitmapHeightPix - bmpResizedFace.getHeight()) / 2;
			canvas.drawBitmap(bmpResizedFace, x, y, null);
			
			x = (bitmapWidthPix - bmpResizedFrame.getWidth()) / 2;
			y = (bitmapHeightPix - bmpResizedFrame.getHeight()) / 2;
			canvas.drawBitmap(bmpResizedFrame, x, y, null);
			
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmpShortcutBase);
			// Asks the launcher to allow another shortcut with the same name instead of skipping
			// it.
			addIntent.putExtra("duplicate", true);
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			if(context != null){
				context.sendBroadcast(addIntent);
				
				ToastUx.show(String.format(Locale.US, context.getString(R.string.alert_shortcut_created_format), userNick));
			}
		}
		catch(Exception e){
			// Any failure, such as a missing resource or an out-of-memory during scaling, is only
			// logged; no toast is shown.
			Log.w(TAG, "ShortcutHelper.addShortcut exception:"+e.getMessage());
		}
		finally {
			if(bmpShortcutBase != null){
				bmpShortcutBase.recycle();
			}
			
			if(bmpResizedFrame != null){
				bmpResizedFrame.recycle();
			}
			
			if(bmpResizedFace != null && true == isBitmapCreateFace){
				bmpResizedFace.recycle();
			}
		}
	}

	/**
	 * Fits the bitmap inside maxWidth by maxHeight without changing its aspect ratio. It first
	 * tries filling the width, and falls back to the height when that overflows. Example: 200x400
	 * into 100x100 gives rate 0.5 and height 200, which exceeds 100, so the scale becomes 100/400
	 * = 0.25 and the result is 50x100.
	 */
	public static Bitmap resizeBitmapKeepingAspectRatio(Bitmap bm, int maxWidth, int maxHeight) throws OutOfMemoryError {
		int cw = bm.getWidth();
		int ch = bm.getHeight();

		double baserate = 1.0;
		double rate = maxWidth / (cw * 1.0);
		int resizeHeight = (int) (ch * rate);
        if (resizeHeight > maxHeight) {
        	baserate = maxHeight / (ch * 1.0);
        }
        else {
        	baserate = rate;
        }

        int resizeWidth = (int) (cw * baserate);
        resizeHeight = (int) (ch * baserate);
        
        // Returns the same instance when either side would truncate to 0 or the size is unchanged;
        // callers rely on this identity to know whether they own a new bitmap.
        if (resizeWidth > 0 && resizeHeight > 0 && (cw != resizeWidth || ch != resizeHeight)) {
        	bm = Bitmap.createScaledBitmap(bm, resizeWidth, resizeHeight, true);
        }

		return bm;
	}
	
	/**
	 * Skips null entries and bitmaps already recycled, so repeated calls are harmless.
	 */
	private static void recycleBitmapsIfNeeded(Bitmap...bitmaps) {
		if(bitmaps == null) {
			return;
		}
		
		for(Bitmap b : bitmaps) {
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
	}
}
