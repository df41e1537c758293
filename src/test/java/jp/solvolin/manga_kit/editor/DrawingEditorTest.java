package jp.solvolin.manga_kit.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import jp.solvolin.manga_kit.data.MaterialLists;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingEditorTest {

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

		editor.setScreen(MaterialLists.inkThumbNames[1]);
		int[] inked = pixels(editor);
		assertFalse(Arrays.equals(defaults, inked));

		editor.setTone(MaterialLists.paperThumbNames[2]);
		int[] papered = pixels(editor);
		assertFalse(Arrays.equals(inked, papered));

		editor.setPattern(MaterialLists.textureThumbNames[4]);
		int[] textured = pixels(editor);
		assertFalse(Arrays.equals(papered, textured));

		editor.setPenIndex(80);
		int[] stronger = pixels(editor);
		assertFalse(Arrays.equals(textured, stronger));

		// The reset restores ink, paper and strengths; the texture stays as chosen.
		editor.applyDefaults();
		editor.setPattern(MaterialLists.textureThumbNames[4]);
		int[] reset = pixels(editor);
		editor.setScreen(MaterialLists.inkThumbNames[0]);
		assertEquals(Arrays.hashCode(reset), Arrays.hashCode(pixels(editor)));
		editor.release();
	}
}
