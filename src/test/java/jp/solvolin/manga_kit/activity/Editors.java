package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import jp.solvolin.manga_kit.R;

/** Opens the editor as the app does: bundled packages installed first, then a square crop. */
final class Editors {

	/** Runs the main looper until the condition holds (AsyncTasks work on real threads). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The first start: PreInstallInitializeActivity copies the bundled packages. */
	static void installBundledPackages() throws InterruptedException {
		PreInstallInitializeActivity preinstall =
				Robolectric.buildActivity(PreInstallInitializeActivity.class).setup().get();
		waitFor(preinstall::isFinishing);
	}

	/** TopActivity's hand-over: the crop output's path as original_image_path. The top half of
	 * the 120x120 photo is a gradient, the bottom half flat grey. */
	static ActivityController<EditorActivity> open() throws Exception {
		installBundledPackages();
		Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(120, 120, 120));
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
		ActivityController<EditorActivity> controller =
				Robolectric.buildActivity(EditorActivity.class, intent).setup();
		View waiting = controller.get().findViewById(R.id.relativeLayout_editor_waiting);
		// The first shop check runs in the background; the cover blocks input until it ends.
		waitFor(() -> waiting.getVisibility() == View.GONE);
		return controller;
	}

	/** The square canvas: photo, drawing layer and stamp layer. */
	static ViewGroup canvas(EditorActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.relativeLayout_main)).getChildAt(0);
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Taps a menu tab of the editor's menu bar, or any tagged view inside a container. */
	static void tap(View container, Object tag) {
		container.findViewWithTag(tag).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Editors() {
	}
}
