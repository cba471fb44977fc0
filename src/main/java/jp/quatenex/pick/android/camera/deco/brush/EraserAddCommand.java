/*
 * Replays a finished eraser stroke onto a canvas as round dots joined by straight segments, using
 * its own copies of the paint and points so the brush can reuse and clear its originals.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import jp.quatenex.pick.android.common.graphics.PointF;

public class EraserAddCommand implements BrushCommand {

	public ArrayList<PointF> path = new ArrayList<PointF>();
	public final Paint paint;
	
	public EraserAddCommand(Paint paint, ArrayList<PointF> path) {
		this.path.addAll(path);
		this.paint = new Paint(paint);
	}
	
	@Override
	public void doCommand(Context context, Canvas canvas) {
		if (canvas != null && !path.isEmpty()) {
			// Starting from the first point makes the first pass draw only a dot; each later point
			// adds a dot and a segment from its predecessor.
			PointF oldPointF = new PointF(path.get(0).xPos, path.get(0).yPos);
			// Dot radius is half the width in integer division, e.g. width 15 gives 7.
			int drawThickness = (int) paint.getStrokeWidth();
			for (PointF pointF : path) {
				if (pointF.xPos == oldPointF.xPos && pointF.yPos == oldPointF.yPos) {
					canvas.drawCircle(pointF.xPos, pointF.yPos, drawThickness/2, paint);
				} else {
					canvas.drawCircle(pointF.xPos, pointF.yPos, drawThickness/2, paint);
					canvas.drawLine(oldPointF.xPos, oldPointF.yPos, pointF.xPos, pointF.yPos, paint);
				}
				oldPointF.xPos = pointF.xPos;
				oldPointF.yPos = pointF.yPos;
			}
		}
	}
	
}
