/*
 * Contract for filters that draw onto a supplied canvas and bitmap and report whether they
 * decorate.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public interface CombinableFilterController {

	public void applyFilter(Canvas canvas, Bitmap bitmap, int orientation);
	
	public boolean isDecorated();
}
