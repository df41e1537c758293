package jp.solvolin.manga_kit.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import jp.solvolin.manga_kit.R;

/** Opens the editor as the app does: bundled packages installed first, then a square crop. */
final class Editors {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the queued background work, then its results on the main thread. */
	static void run(List<Runnable> background) {
		// Takes items in queue order; work added while the loop runs is taken too, but work queued
		// only by results delivered at idle stays in the list.
		while (!background.isEmpty()) {
			background.remove(0).run();
		}
		idle();
	}

	/** TopActivity's hand-over: the crop output's path as original_image_path. The top half of
	 * the 120x120 photo is a gradient, the bottom half flat grey. The editor's AsyncTasks (shop
	 * and news checks) run on the given executor. */
	static ActivityController<EditorActivity> start(Executor background) throws Exception {
		// The bundled-package copy runs inline so it has finished before the editor opens; only
		// the editor's own tasks then go to the caller's executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The first start: PreInstallInitializeActivity copies the bundled packages.
		Robolectric.buildActivity(PreInstallInitializeActivity.class).setup();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(120, 120, 120));
		// Channel values stay within 0..255: at x = 119, red is 238; at y = 59, green is 236.
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 120; x++) {
				photo.setPixel(x, y, Color.rgb(x * 2, y * 4, 200));
			}
		}
		File file = File.createTempFile("crop", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
				.putExtra("original_image_path", file.getPath());
		return Robolectric.buildActivity(EditorActivity.class, intent).setup();
	}

	static EditorActivity open() throws Exception {
		// Runs background work inline, then idles to deliver its results on the main thread.
		EditorActivity editor = start(Runnable::run).get();
		idle();
		return editor;
	}

	/** The square canvas: photo, drawing layer and stamp layer. */
	static ViewGroup canvas(EditorActivity editor) {
		// Relies on the canvas being the first child of relativeLayout_main.
		return (ViewGroup) ((ViewGroup) editor.findViewById(R.id.relativeLayout_main)).getChildAt(0);
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Opens a menu by its tab in the menu bar. */
	static View menu(EditorActivity editor, String tab, int menuId) {
		tap(editor.findViewById(R.id.linearLayout_editor_menu), tab);
		return editor.findViewById(menuId);
	}

	/** Taps the view with this tag inside the container. */
	static void tap(View container, Object tag) {
		container.findViewWithTag(tag).performClick();
		idle();
	}

	/** A touch from (x0, y0) to (x1, y1) in steps of at most 20 pixels. */
	static void swipe(View view, int x0, int y0, int x1, int y1) {
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// For example, from (0, 0) to (100, 30) gives 100 / 20 = 5 moves of 20 pixels; any move
		// shorter than 40 pixels takes a single step. The last move always lands exactly on (x1,
		// y1).
		int steps = Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 20);
		for (int i = 1; i <= steps; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	/** Number of distinct colours in a rectangle. */
	static int colours(Bitmap bitmap, int left, int top, int right, int bottom) {
		Set<Integer> seen = new HashSet<>();
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				seen.add(bitmap.getPixel(x, y));
			}
		}
		return seen.size();
	}

	private Editors() {
	}
}
