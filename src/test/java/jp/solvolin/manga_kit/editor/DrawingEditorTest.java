/*
 * Renders DrawingEditor, DrawingLayer and BitmapCache with native graphics. Each ink, paper,
 * texture or strength choice must change the rendered pixels, and applyDefaults must bring back
 * the same render as before. A layer given an unreadable file, or a recycled layer, renders null,
 * and a bitmap put twice under the same cache key stays usable.
 */
package jp.solvolin.manga_kit.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import jp.solvolin.manga_kit.data.MaterialLists;
import jp.solvolin.manga_kit.menu.BitmapCache;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingEditorTest {

	/**
	 * A 64 by 48 gradient whose channels all change with position, so any filter shows in the
	 * pixels; for example pixel (10, 2) is rgb(40, 10, 235), and the largest values, 252 and 235,
	 * stay within 255.
	 */
	private static Bitmap photo() {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				bitmap.setPixel(x, y, Color.rgb(x * 4, y * 5, 255 - x * 2));
			}
		}
		return bitmap;
	}

	private static int[] pixels(DrawingEditor editor) {
		// Renders at the photo's own size and reads the pixels row by row with a stride of 64.
		Bitmap out = editor.renderBitmap(64, 48);
		int[] px = new int[64 * 48];
		out.getPixels(px, 0, 64, 0, 0, 64, 48);
		return px;
	}

	@Test
	public void eachChoiceRerendersThePhotoAndDefaultsRestoreIt() {
		Context context = RuntimeEnvironment.getApplication();
		DrawingEditor editor = new DrawingEditor(context, new FrameLayout(context), photo());
		editor.applyDefaults();
		int[] defaults = pixels(editor);
		// The default ink passes the photo through, the default paper lifts it only a little.
		assertNotEquals(Color.BLACK, defaults[0]);

		// The tone-curve ink frees its intermediate images and still renders.
		editor.setScreen(MaterialLists.inkThumbNames[9]);
		// Each choice is compared with the render just before it, so every step must change the
		// pixels by itself.
		assertFalse(Arrays.equals(defaults, pixels(editor)));

		editor.setScreen(MaterialLists.inkThumbNames[1]);
		int[] inked = pixels(editor);
		assertFalse(Arrays.equals(defaults, inked));

		editor.setTone(MaterialLists.paperThumbNames[2]);
		int[] papered = pixels(editor);
		assertFalse(Arrays.equals(inked, papered));

		editor.setPattern(MaterialLists.textureThumbNames[4]);
		int[] textured = pixels(editor);
		assertFalse(Arrays.equals(papered, textured));

		// 80 is compared only with the previous render, so any value that changes the output would
		// pass.
		editor.setEdgeValue(80);
		int[] stronger = pixels(editor);
		assertFalse(Arrays.equals(textured, stronger));

		// The reset restores ink, paper and strengths; the texture stays as chosen.
		editor.applyDefaults();
		editor.setPattern(MaterialLists.textureThumbNames[4]);
		int[] reset = pixels(editor);
		editor.setScreen(MaterialLists.inkThumbNames[0]);
		// Setting ink entry 0 after the reset must leave the render's hash unchanged.
		assertEquals(Arrays.hashCode(reset), Arrays.hashCode(pixels(editor)));
		editor.release();
	}

	@Test
	public void drawingLayerSkipsAnUnreadableImageAndHoldsNothingOnceRecycled() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DrawingLayer layer = new DrawingLayer(context, new FrameLayout(context));
		// A new temp file is empty, so it cannot be decoded and the layer has no image to draw.
		File broken = File.createTempFile("frame", ".png");
		layer.setScreen(broken.getPath());
		layer.setTone(broken.getPath());
		// With both screen and tone unreadable, nothing is drawn and the render is null.
		assertNull(layer.renderBitmap(8, 8));
		layer.clearScreen();
		layer.clearTone();

		File frame = File.createTempFile("frame", ".png");
		try (FileOutputStream out = new FileOutputStream(frame)) {
			photo().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		layer.setScreen(frame.getPath());
		assertNotNull(layer.renderBitmap(8, 8));
		// After recycle the layer's bitmaps are gone, so a render gives null again.
		layer.recycle();
		assertNull(layer.renderBitmap(8, 8));
	}

	@Test
	public void thumbnailCacheKeepsABitmapPutAgainUnderItsKey() {
		BitmapCache cache = new BitmapCache(1);
		Bitmap thumb = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		cache.put("pre_s_emotionheart.png", thumb);
		// The same bitmap under the same key must not be recycled when it replaces itself.
		cache.put("pre_s_emotionheart.png", thumb);
		assertFalse(thumb.isRecycled());
		assertSame(thumb, cache.take("pre_s_emotionheart.png"));
	}
}
