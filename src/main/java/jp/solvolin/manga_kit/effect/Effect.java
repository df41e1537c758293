/*
 * Contract for an image effect that renders a bitmap and frees its resources.
 */
package jp.solvolin.manga_kit.effect;

import android.graphics.Bitmap;

public interface Effect {
	Bitmap apply(Bitmap ingredient, int colorValue, int edgeValue);
	void release();
}
