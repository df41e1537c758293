package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.data.MaterialLists;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EditorActivityTest {

	@Test
	public void inkPaperAndStrengthRerenderThePhotoAndTheFirstInkResets() throws Exception {
		EditorActivity editor = Editors.open().get();
		View bar = editor.findViewById(R.id.linearLayout_editor_menu);
		View menu = editor.findViewById(R.id.linearLayout_ink_menu);
		View paper = menu.findViewById(R.id.button_ink_menu_paper);
		Editors.tap(bar, "menu_ink");
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertFalse(paper.isEnabled());
		Bitmap photo = Editors.draw(Editors.canvas(editor));

		Editors.tap(menu, MaterialLists.inkThumbNames[1]);
		Bitmap inked = Editors.draw(Editors.canvas(editor));
		assertFalse(inked.sameAs(photo));
		assertTrue(paper.isEnabled());

		paper.performClick();
		Editors.tap(menu, MaterialLists.paperThumbNames[2]);
		Bitmap papered = Editors.draw(Editors.canvas(editor));
		assertFalse(papered.sameAs(inked));

		menu.findViewById(R.id.button_ink_menu_strength).performClick();
		SeekBar edge = menu.findViewById(R.id.seekBar_ink_menu_edge);
		edge.setProgress(200);
		shadowOf(edge).getOnSeekBarChangeListener().onStopTrackingTouch(edge);
		assertFalse(Editors.draw(Editors.canvas(editor)).sameAs(papered));

		// The first ink resets paper and strength: the same ink then renders as it did at first.
		menu.findViewById(R.id.button_ink_menu_ink).performClick();
		Editors.tap(menu, MaterialLists.inkThumbNames[0]);
		assertFalse(paper.isEnabled());
		Editors.tap(menu, MaterialLists.inkThumbNames[1]);
		assertTrue(Editors.draw(Editors.canvas(editor)).sameAs(inked));
	}
}
