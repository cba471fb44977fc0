/*
 * Holds the base and supplementary matrices of a crop view display, either copied from Matrix
 * objects or built from 9-value arrays.
 */
package jp.quatenex.pick.android.camera.crop.model;

import android.graphics.Matrix;

public class CropDisplayInfo {
	public Matrix baseMatrix;
	public Matrix suppMatrix;
	
	public CropDisplayInfo() {}
	public CropDisplayInfo(Matrix baseMatrix, Matrix viewSuppMatrix) {
		this.baseMatrix = new Matrix(baseMatrix);
		this.suppMatrix = new Matrix(viewSuppMatrix);
	}
	
	public CropDisplayInfo(float[] baseMatrixValues, float[] suppMatrixValues) {
		baseMatrix = new Matrix();
		baseMatrix.setValues(baseMatrixValues);
		suppMatrix = new Matrix();
		suppMatrix.setValues(suppMatrixValues);
	}
	
	/**
	 * Copies values into the existing matrices, so it needs an instance from one of the argument
	 * constructors; after the no-argument constructor both fields are null.
	 */
	public void set(Matrix baseMatrix, Matrix viewSuppMatrix) {
		this.baseMatrix.set(baseMatrix);
		this.suppMatrix.set(viewSuppMatrix);
	}
}
