/*
 * Exercises the library's views, bitmap loading and feed parsing under Robolectric with native
 * graphics, so drawing gives real pixels that can be read back. Each test builds its own objects
 * from the application context. draw renders a laid-out view into a bitmap of its current size so
 * that pixels can be checked.
 */
package jp.solvolin.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.solvolin.android.lib.rss.RssParser;
import jp.solvolin.android.lib.util.BitmapUtils;
import jp.solvolin.android.lib.view.ButtonGridView;
import jp.solvolin.android.lib.view.DragListener;
import jp.solvolin.android.lib.view.DragTouchListener;
import jp.solvolin.android.lib.view.ImageCircleView;
import jp.solvolin.android.lib.view.PaintView;

/** The library's views, bitmap loading and feed parsing on the inputs that went wrong. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Bitmap draw(View view) {
		// The view must be laid out first, because a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void circleViewShowsItsImageInsideTheCircleAndSurvivesARescaleAfterRecycling() {
		ImageCircleView view = new ImageCircleView(context);
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		view.setImageBitmap(red);
		view.layout(0, 0, 40, 40);
		Bitmap shown = draw(view);
		// The centre (20,20) of the 40x40 view must show the image's red, while the corner (0,0)
		// falls outside the circle and must stay transparent.
		assertEquals(Color.RED, shown.getPixel(20, 20));
		assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));

		// After the bitmaps are recycled, a rescale and a new layout must still draw without
		// failing, with a transparent centre in the 30x30 view.
		view.recycleBitmaps();
		view.setCircleScale(0.5f);
		view.layout(0, 0, 30, 30);
		assertEquals(Color.TRANSPARENT, draw(view).getPixel(15, 15));
	}

	@Test
	public void paintViewCollapsedToNoSizeKeepsWorking() {
		PaintView view = new PaintView(context, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		view.layout(0, 0, 50, 50);
		// Shrinks the view to 0x0 and grows it back; a later draw at 50x50 must still succeed and
		// keep that width.
		view.layout(0, 0, 0, 0);
		view.layout(0, 0, 50, 50);
		assertEquals(50, draw(view).getWidth());
	}

	@Test
	public void emptyGridBuildsNoColumn() {
		ButtonGridView grid = new ButtonGridView(context);
		// With an empty list, the grid's first child is expected to be a container whose own first
		// child holds no views at all.
		grid.setupContentsAndView(new ArrayList<>());
		ViewGroup scroll = (ViewGroup) grid.getChildAt(0);
		assertEquals(0, ((ViewGroup) scroll.getChildAt(0)).getChildCount());
	}

	@Test
	public void cancelledDragEndsTheDrag() {
		List<String> heard = new ArrayList<>();
		DragTouchListener touch = new DragTouchListener();
		touch.setDragListener(new DragListener() {
			public void onDragStart(View v) {
				heard.add("start");
			}

			public void onDragMove(View v, int oldLeftMargin, int oldTopMargin, int newLeftMargin, int newTopMargin) {
				heard.add("move");
			}

			public void onDragEnd(View v) {
				heard.add("end");
			}
		});
		View stamp = new View(context);
		stamp.setLayoutParams(new FrameLayout.LayoutParams(20, 20));
		long t = SystemClock.uptimeMillis();
		// The gesture is a down at (5,5), a move to (9,9), then CANCEL instead of UP, all with the
		// same timestamp; the listener must hear start, move and end in that order.
		touch.onTouch(stamp, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		touch.onTouch(stamp, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 9, 9, 0));
		touch.onTouch(stamp, MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 9, 9, 0));
		assertEquals(List.of("start", "move", "end"), heard);
	}

	@Test
	public void unreadableImageAndBrokenFeedGiveNull() throws Exception {
		File notAnImage = File.createTempFile("photo", ".png");
		// Text bytes are written under a .png name, and the loader must return null instead of
		// throwing.
		Files.write(notAnImage.toPath(), "not a picture".getBytes("UTF-8"));
		assertNull(BitmapUtils.loadScaledBitmap(context, notAnImage.getPath(), 20, 20));

		// The feed is cut off inside a closing tag; parseItems must return null rather than the
		// items read before the break.
		assertNull(RssParser.parseItems("<RDF><item><title>one</title></item><item><title>two</ti"));
	}
}
