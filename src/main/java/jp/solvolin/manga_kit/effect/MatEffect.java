/*
 * Adapts Bitmap effects to OpenCV: apply converts the input to a Mat, lets the subclass transform
 * it, converts the result back, and frees both native Mats.
 */
package jp.solvolin.manga_kit.effect;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

import jp.solvolin.manga_kit.imaging.util.MatUtils;

public abstract class MatEffect implements Effect {

	@Override
	public final Bitmap apply(Bitmap ingredient, int colorValue, int edgeValue) {
		Mat ingredientMat = MatUtils.toMat(ingredient);
		Mat result = applyMat(ingredientMat, colorValue, edgeValue);
		ingredientMat.release();
		
		Bitmap resultBitmap = MatUtils.toBitmap(result);
		result.release();
		
		return resultBitmap;
	}

	protected abstract Mat applyMat(Mat ingredient, int colorValue, int edgeValue);
	
	/**
	 * This does nothing by default. Subclasses that hold native resources override it.
	 */
	@Override
	public void release() {
	}
}
