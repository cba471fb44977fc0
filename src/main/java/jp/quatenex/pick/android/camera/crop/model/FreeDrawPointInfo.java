/*
 * One freehand point with the matrix in effect when it was drawn; every constructor makes a new
 * PointF and a new Matrix.
 */
package jp.quatenex.pick.android.camera.crop.model;

import android.graphics.Matrix;

import jp.quatenex.pick.android.common.graphics.PointF;

public class FreeDrawPointInfo {
	public PointF point;
	public Matrix matrix;
	
	public FreeDrawPointInfo(PointF point, Matrix matrix) {
		this(point.xPos, point.yPos, matrix);
	}
	
	public FreeDrawPointInfo(float xPos, float yPos, Matrix matrix) {
		this.point = new PointF(xPos, yPos);
		// A null matrix becomes the identity.
		this.matrix = matrix == null ? new Matrix() : new Matrix(matrix);
	}
	
	public FreeDrawPointInfo(PointF point, float[] matrixValues) {
		this.point = new PointF(point.xPos, point.yPos);
		this.matrix = new Matrix();
		// Only a non-null array of exactly 9 values is applied; anything else leaves the identity.
		if(matrixValues != null && matrixValues.length == 9) {
			this.matrix.setValues(matrixValues);
		}
	}
}
