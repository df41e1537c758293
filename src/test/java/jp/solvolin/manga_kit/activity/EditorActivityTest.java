/*
 * Drives EditorActivity through the Editors helpers on a fixed 360 by 640 dp screen with native
 * graphics. It covers ink, paper and strength, screentones, frames and effects, stamps and their
 * handles, pen, tone brush, eraser, text stamps and saving. Each tool is checked by drawing the
 * canvas before and after, then comparing whole bitmaps with sameAs or single pixels against known
 * colours of the photo and bundled assets. Saving is checked through content providers registered
 * under the media authority and the intent to CompleteActivity, including a save that only
 * finishes after the activity is destroyed.
 */
package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.solvolin.android.lib.view.CustomImageButton;
import jp.solvolin.android.lib.view.StampView;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.data.MaterialLists;
import jp.solvolin.manga_kit.text.VerticalTextRenderer;
import jp.solvolin.manga_kit.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EditorActivityTest {

	@Test
	public void inkPaperAndStrengthRerenderThePhotoAndTheFirstInkResets() throws Exception {
		// The paper button starts disabled and stays so until an ink other than the first is
		// chosen.
		EditorActivity editor = Editors.open();
		View menu = Editors.menu(editor, "menu_ink", R.id.linearLayout_ink_menu);
		View paper = menu.findViewById(R.id.button_ink_menu_paper);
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
		// setProgress alone does not call onStopTrackingTouch, so the test calls it directly; that
		// is the point at which the new edge strength is expected to rerender.
		edge.setProgress(200);
		shadowOf(edge).getOnSeekBarChangeListener().onStopTrackingTouch(edge);
		assertFalse(Editors.draw(Editors.canvas(editor)).sameAs(papered));

		// The first ink resets paper and strength: the same ink then renders as it did at first.
		menu.findViewById(R.id.button_ink_menu_ink).performClick();
		// Choosing ink 0 disables paper again; reselecting ink 1 must then give exactly the first
		// inked bitmap, which shows that paper and strength were reset.
		Editors.tap(menu, MaterialLists.inkThumbNames[0]);
		assertFalse(paper.isEnabled());
		Editors.tap(menu, MaterialLists.inkThumbNames[1]);
		assertTrue(Editors.draw(Editors.canvas(editor)).sameAs(inked));
	}

	@Test
	public void textureMenuOverlaysTheChosenScreentone() throws Exception {
		EditorActivity editor = Editors.open();
		View menu = Editors.menu(editor, "menu_texture", R.id.linearLayout_texture_menu);
		// The region checked runs from x 20 to side minus 20 and from y side*6/10 to side minus
		// 20; with side 360 that is x 20 to 340, y 216 to 340.
		int side = Editors.canvas(editor).getWidth();
		Bitmap photo = Editors.draw(Editors.canvas(editor));
		// The flat grey half of the photo is one colour until a tone covers it with its pattern.
		assertEquals(1, Editors.colours(photo, 20, side * 6 / 10, side - 20, side - 20));
		// Tone 4 must add colours to that region, and tone 9 must look different again.
		Editors.tap(menu, MaterialLists.textureThumbNames[4]);
		Bitmap dots = Editors.draw(Editors.canvas(editor));
		assertTrue(Editors.colours(dots, 20, side * 6 / 10, side - 20, side - 20) > 1);
		Editors.tap(menu, MaterialLists.textureThumbNames[9]);
		assertFalse(Editors.draw(Editors.canvas(editor)).sameAs(dots));
		// The first texture is none: the photo as it was.
		Editors.tap(menu, MaterialLists.textureThumbNames[0]);
		assertTrue(Editors.draw(Editors.canvas(editor)).sameAs(photo));
	}

	@Test
	public void frameAndEffectMenusListTheBundledPackagesAndLayTheChosenImageOverTheCanvas() throws Exception {
		EditorActivity editor = Editors.open();
		ViewGroup canvas = Editors.canvas(editor);
		int side = canvas.getWidth();
		// A pixel 5 into a 64-pixel frame lands at side*5/64 once stretched; with side 640 that is
		// 50.
		int rim = side * 5 / 64;
		Bitmap photo = Editors.draw(canvas);

		View frames = Editors.menu(editor, "menu_frame", R.id.linearLayout_frame_menu);
		// Tapping the package already chosen keeps it highlighted.
		Editors.tap(frames, MaterialLists.framePresetNames[0]);
		assertTrue(frames.findViewWithTag(MaterialLists.framePresetNames[0]).isSelected());
		Editors.tap(frames, "border_red.png");
		Bitmap framed = Editors.draw(canvas);
		// The 64-pixel frame is stretched over the whole canvas: its red rim lies along the edges.
		assertEquals(Color.rgb(198, 40, 40), framed.getPixel(rim, side / 2));
		assertEquals(Color.rgb(198, 40, 40), framed.getPixel(side - rim, side / 3));
		// The centre keeps the photo's pixel, so the frame covers only its rim there.
		assertEquals(photo.getPixel(side / 2, side / 2), framed.getPixel(side / 2, side / 2));

		View effects = Editors.menu(editor, "menu_effect", R.id.linearLayout_effect_menu);
		assertNotNull(effects.findViewWithTag(MaterialLists.effectPresetNames[0]));
		Editors.tap(effects, "glow.png");
		Bitmap glowing = Editors.draw(canvas);
		// The glow changes the centre yet leaves the rim pixel as the frame drew it.
		assertNotEquals(photo.getPixel(side / 2, side / 2), glowing.getPixel(side / 2, side / 2));
		assertEquals(framed.getPixel(rim, side / 2), glowing.getPixel(rim, side / 2));

		// The clear item (first in a bundled package) takes the frame away; the effect stays.
		Editors.menu(editor, "menu_frame", R.id.linearLayout_frame_menu);
		Editors.tap(frames, "");
		Bitmap cleared = Editors.draw(canvas);
		assertEquals(photo.getPixel(rim, side / 2), cleared.getPixel(rim, side / 2));
		assertEquals(glowing.getPixel(side / 2, side / 2), cleared.getPixel(side / 2, side / 2));
	}

	@Test
	public void stampIsPlacedMovedScaledRotatedFlippedDeletedAndRemembered() throws Exception {
		EditorActivity editor = Editors.open();
		ViewGroup canvas = Editors.canvas(editor);
		// The layer at child index 2 holds the stamp: tags 0, 1 and 2 are its delete,
		// scale-and-rotate and flip handles, and the stamp itself is tag 3.
		ViewGroup layer = (ViewGroup) canvas.getChildAt(2);
		Bitmap photo = Editors.draw(canvas);
		View menu = Editors.menu(editor, "menu_stamp", R.id.linearLayout_stamp_menu);
		Editors.tap(menu, "pre_s_emotion");
		assertNotNull(menu.findViewWithTag("sweat.png"));
		Editors.tap(menu, "heart.png");

		// Placed at (10, 10) at the canvas's scale (side / 800 of the 128-pixel heart).
		StampView stamp = layer.findViewWithTag(3);
		// With side 360, 128*360/800.0 is 57.6, halved 28.8 and cast to 28, so the heart's centre
		// is checked at (38, 38).
		int half = (int) (128 * canvas.getWidth() / 800.0 / 2);
		assertEquals(Color.rgb(229, 57, 53), Editors.draw(canvas).getPixel(10 + half, 10 + half));

		// A drag by (50, 60) moves the margins from 10 to 60 and 70, one pixel for each pixel of
		// touch.
		Editors.swipe(stamp, 0, 0, 50, 60);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stamp.getLayoutParams();
		assertEquals(60, params.leftMargin);
		assertEquals(70, params.topMargin);
		assertEquals(Color.rgb(229, 57, 53), Editors.draw(canvas).getPixel(60 + half, 70 + half));

		double scale = stamp.getStampScale();
		// Dragging the tag-1 handle 60 pixels right must both enlarge the stamp and turn it by
		// more than 1.0 either way, 1.0 being the delta given to assertNotEquals.
		Editors.swipe(layer.findViewWithTag(1), 0, 0, 60, 0);
		assertTrue(stamp.getStampScale() > scale);
		assertNotEquals(0.0, stamp.getStampRotate(), 1.0);

		// A zero-length swipe acts as a tap on the flip handle; the same on tag 0 deletes the
		// stamp and leaves the canvas exactly the photo.
		Editors.swipe(layer.findViewWithTag(2), 0, 0, 0, 0);
		assertTrue(stamp.getFlipHorizontal());

		Editors.swipe(layer.findViewWithTag(0), 0, 0, 0, 0);
		assertNull(layer.findViewWithTag(3));
		assertTrue(Editors.draw(canvas).sameAs(photo));

		// The history tab lists the heart; choosing it there places it again.
		menu.findViewById(R.id.imageButton_stamp_menu_footer_history).performClick();
		View body = menu.findViewById(R.id.relativeLayout_menu_body);
		// The history body holds no view tagged heart.png, so its entry is found as the first
		// CustomImageButton instead.
		assertNull(body.findViewWithTag("heart.png"));
		firstButton(body).performClick();
		// The stamp placed again gets tag 4 and, after idling, shows at the same spot as the first
		// placement.
		assertNotNull(layer.findViewWithTag(4));
		Editors.idle();
		assertEquals(Color.rgb(229, 57, 53), Editors.draw(canvas).getPixel(10 + half, 10 + half));
	}

	/**
	 * Searches depth-first, children in index order, and returns the first CustomImageButton
	 * found: the view itself if it is one, or null when none is below it.
	 */
	private static View firstButton(View view) {
		if (view instanceof CustomImageButton) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = firstButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void penToneBrushAndEraserDrawWhereTheCanvasIsTouched() throws Exception {
		EditorActivity editor = Editors.open();
		ViewGroup canvas = Editors.canvas(editor);
		Bitmap photo = Editors.draw(canvas);
		View menu = Editors.menu(editor, "menu_pen", R.id.linearLayout_pen_menu);
		menu.findViewById(R.id.imageButton_pen_menu_body_pen_color3).performClick();
		SeekBar width = menu.findViewById(R.id.seekBar_pen_menu_body_pen_stroke);
		// Progress 9 gives a 10-pixel line along y 100: y 103 is inside it and y 108 outside, so
		// the third colour must appear exactly and the photo below the stroke must be untouched.
		width.setProgress(9);
		shadowOf(width).getOnSeekBarChangeListener().onStopTrackingTouch(width);
		Editors.swipe(canvas, 40, 100, 300, 100);
		Bitmap drawn = Editors.draw(canvas);
		// 10 pixels wide in the third colour.
		assertEquals(0xFFCC292F, drawn.getPixel(170, 100));
		assertEquals(0xFFCC292F, drawn.getPixel(170, 103));
		assertEquals(photo.getPixel(170, 108), drawn.getPixel(170, 108));

		// The tone brush shows its 16-pixel dot pattern along the stroke, the photo between dots.
		menu.findViewById(R.id.button_pen_menu_tone).performClick();
		menu.findViewById(R.id.imageButton_pen_menu_body_tone_tone2).performClick();
		Editors.swipe(canvas, 40, 200, 300, 200);
		Bitmap toned = Editors.draw(canvas);
		// x 168 lies on a dot and x 176, half the 16-pixel period further on, shows the photo; y
		// 232 lies outside the stroke.
		assertEquals(Color.rgb(51, 51, 51), toned.getPixel(168, 200));
		assertEquals(photo.getPixel(176, 200), toned.getPixel(176, 200));
		assertEquals(photo.getPixel(168, 232), toned.getPixel(168, 232));

		menu.findViewById(R.id.button_pen_menu_eraser).performClick();
		// The eraser stroke along y 100 restores the photo under the pen line but leaves the tone
		// line along y 200 in place.
		Editors.swipe(canvas, 20, 100, 320, 100);
		Bitmap erased = Editors.draw(canvas);
		assertEquals(photo.getPixel(170, 100), erased.getPixel(170, 100));
		assertEquals(Color.rgb(51, 51, 51), erased.getPixel(168, 200));
	}

	@Test
	public void typedTextBecomesAStampInItsColourBorderFontAndDirection() throws Exception {
		EditorActivity editor = Editors.open();
		View menu = Editors.menu(editor, "menu_text", R.id.linearLayout_text_menu);
		((EditText) menu.findViewById(R.id.editText_text_menu_editor)).setText("MANGA\nKIT");
		// Done switches to the select panel; the keyboard tool and a second done then go round
		// once more before styling.
		menu.findViewById(R.id.button_text_menu_editor_done).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.linearLayout_text_menu_select).getVisibility());
		// The keyboard tool goes back to typing, with the focus in the text box.
		menu.findViewById(R.id.imageButton_text_menu_keyboard).performClick();
		assertTrue(menu.findViewById(R.id.editText_text_menu_editor).isFocused());
		menu.findViewById(R.id.button_text_menu_editor_done).performClick();

		// The panels stacked in the body: fonts, border, colours.
		ViewGroup panels = menu.findViewById(R.id.relativeLayout_menu_body);
		int colour = editor.getResources().getColor(R.color.text_menu_icon_color_10);
		int border = editor.getResources().getColor(R.color.text_menu_icon_color_03);
		// Panel 2 takes colour 10 for the text and panel 1 takes colour 03 for the border. The
		// weight bar is the first child of panel 1's first child, and progress 2 is expected to
		// select BORDER_WEIGHTS[2].
		Editors.tap(panels.getChildAt(2), colour);
		menu.findViewById(R.id.imageButton_text_menu_border).performClick();
		Editors.tap(panels.getChildAt(1), border);
		SeekBar weight = (SeekBar) ((ViewGroup) ((ViewGroup) panels.getChildAt(1)).getChildAt(0)).getChildAt(0);
		weight.setProgress(2);
		shadowOf(weight).getOnSeekBarChangeListener().onStopTrackingTouch(weight);
		menu.findViewById(R.id.imageButton_text_menu_font).performClick();
		Editors.tap(panels.getChildAt(0), "ipam.ttf");
		menu.findViewById(R.id.imageButton_text_menu_vertically).performClick();
		menu.findViewById(R.id.button_text_menu_select_done).performClick();
		// The looper is idled so the text stamp is placed; it takes tag 3, after the three
		// handles, as the picture stamp does.
		Editors.idle();

		StampView stamp = ((ViewGroup) Editors.canvas(editor).getChildAt(2)).findViewWithTag(3);
		Bitmap text = stamp.getStampDrawable().getBitmap();
		// The stamp must equal a direct render with the same text, font, colours, vertical flag
		// and weight; the vertical layout makes it taller than it is wide.
		Bitmap expected = VerticalTextRenderer.render("MANGA\nKIT",
				Typeface.createFromAsset(editor.getAssets(), "fonts/ipam.ttf"), colour, border, true, 0.5f,
				VerticalTextRenderer.BORDER_WEIGHTS[2]);
		assertTrue(text.getHeight() > text.getWidth());
		assertTrue(text.sameAs(expected));
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void saveComposesThePageIntoTheAppFolderAndOpensTheCompleteScreenBackAsksFirst() throws Exception {
		// Background work goes to the given sink: Runnable::run runs each task at once, while the
		// last test collects tasks to run later.
		ActivityController<EditorActivity> controller = Editors.start(Runnable::run);
		// Turned before editing: the new screen opens the same crop.
		controller.recreate();
		EditorActivity editor = controller.get();
		Editors.idle();
		assertFalse(editor.isFinishing());
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// Declining the back prompt leaves the editor open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(editor.isFinishing());

		ViewGroup canvas = Editors.canvas(editor);
		Editors.tap(Editors.menu(editor, "menu_frame", R.id.linearLayout_frame_menu), "border_red.png");
		Editors.menu(editor, "menu_pen", R.id.linearLayout_pen_menu);
		Editors.swipe(canvas, 20, 250, 320, 250);
		View stamps = Editors.menu(editor, "menu_stamp", R.id.linearLayout_stamp_menu);
		Editors.tap(stamps, "pre_s_emotion");
		Editors.tap(stamps, "heart.png");

		// A media store that refuses the entry: the editor says the save failed and stays.
		Robolectric.setupContentProvider(RefusingMediaStore.class, "media");
		editor.findViewById(R.id.imageButton_editor_header_save).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Editors.idle();
		assertEquals(editor.getString(R.string.file_io_error), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertNull(shadowOf(editor).getNextStartedActivity());

		// This provider replaces the refusing one; its rows are read below for the inserted
		// values.
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		editor.findViewById(R.id.imageButton_editor_header_save).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Editors.idle();
		assertTrue(editor.isFinishing());
		Intent complete = shadowOf(editor).getNextStartedActivity();
		assertEquals(CompleteActivity.class.getName(), complete.getComponent().getClassName());
		File saved = new File(complete.getStringExtra("edit_image_path"));
		assertEquals(AppStorage.getAppDirectory(), saved.getParentFile());

		// At the photo's own size: photo, frame rim, pen line (canvas y 250) and the heart.
		Bitmap page = BitmapFactory.decodeFile(saved.getPath());
		// The page keeps the photo's 120-pixel width, so canvas coordinates scale by 120/side:
		// with side 360 the pen line at canvas y 250 lands at 250*120/360, which is 83.
		assertEquals(120, page.getWidth());
		assertEquals(Color.rgb(120, 120, 200), page.getPixel(60, 30));
		assertEquals(Color.rgb(198, 40, 40), page.getPixel(5, 40));
		assertEquals(Color.BLACK, page.getPixel(60, 250 * 120 / canvas.getWidth()));
		assertEquals(Color.rgb(229, 57, 53), page.getPixel(13, 13));

		// The media store row points at the saved file and marks it as PNG.
		ContentValues row = media.rows.get(0);
		assertEquals(saved.getPath(), row.getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));

		// Leaving releases the layers and menus and deletes the crop it was given.
		controller.pause().stop().destroy();
		assertFalse(new File(editor.getIntent().getStringExtra("original_image_path")).exists());
	}

	/**
	 * Returning null from insert is the refusal that the save must report.
	 */
	public static class RefusingMediaStore extends MediaStoreProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
	}

	@Test
	public void aSaveThatEndsAfterTheEditorIsGoneOpensNothing() throws Exception {
		List<Runnable> background = new ArrayList<>();
		ActivityController<EditorActivity> controller = Editors.start(background::add);
		EditorActivity editor = controller.get();
		// Runs the work the start queued, so the editor is ready before the save is confirmed.
		Editors.run(background);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		editor.findViewById(R.id.imageButton_editor_header_save).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Editors.idle();
		// One task is expected in the list at this point; running it only after destroy checks
		// that a save finishing late starts no activity.
		assertEquals(1, background.size());
		controller.pause().stop().destroy();
		Editors.run(background);
		assertNull(shadowOf(editor).getNextStartedActivity());
	}
}
