/*
 * Pairs a freehand path with the matrix in effect when it was drawn and the points it came from.
 * The first constructor copies live objects, and the second rebuilds the Path from a point list
 * and 9 matrix values, the form kept by FreeDrawPathInfoSaveInstance.
 */
package jp.quatenex.pick.android.camera.crop.model;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;

import jp.quatenex.pick.android.common.graphics.PointF;

public class FreeDrawPathInfo {
	public Path path;
	public Matrix matrix;
	public ArrayList<PointF> pathList;
	
	/**
	 * The list is a new ArrayList, but its PointF elements are the caller's own objects.
	 */
	public FreeDrawPathInfo(Path path, Matrix matrix, ArrayList<PointF> pathList) {
		this.path = new Path(path);
		this.pathList = new ArrayList<PointF>(pathList);
		this.matrix = new Matrix(matrix);
	}
	
	public FreeDrawPathInfo(float[] matrixValues, ArrayList<PointF> pathList) {
		this.path = buildPath(pathList);
		this.pathList = new ArrayList<PointF>(pathList);
		this.matrix = new Matrix(matrix);
		// Matrix values are applied only when exactly 9 are given.
		if(matrixValues.length == 9) {
			this.matrix.setValues(matrixValues);
		} 
	}
	
	/**
	 * A null or empty list yields an empty Path. The first point gets a moveTo plus a zero-length
	 * lineTo, so a single-point list still produces a segment and not just a move.
	 */
	public Path buildPath(ArrayList<PointF> pathList) {
		Path path = new Path();
		if(pathList == null || pathList.isEmpty()) {
			return path;
		}
		
		for(PointF point : pathList) {
			if(path.isEmpty()) {
				path.moveTo(point.xPos, point.yPos);
				path.lineTo(point.xPos, point.yPos);
			} else {
				path.lineTo(point.xPos, point.yPos);
			}
		}
		
		return path;
	}
}
