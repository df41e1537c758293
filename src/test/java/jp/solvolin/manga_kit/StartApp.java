/*
 * Launches the app as the launcher would and follows it step by step. It builds SplashActivity and
 * follows the intent it starts into PreInstallInitializeActivity. It waits for that activity to
 * finish and hands its result back to the splash. It then opens the TopActivity the splash starts
 * next and waits until shop items and feed items have loaded. After each stage the decor view is
 * drawn into a bitmap and saved as a PNG.
 */
package jp.solvolin.manga_kit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.solvolin.manga_kit.activity.PreInstallInitializeActivity;
import jp.solvolin.manga_kit.activity.SplashActivity;
import jp.solvolin.manga_kit.activity.TopActivity;

/**
 * Starts the app as the launcher does, with the stand-in servers running: the splash, the first-run
 * install and the home screen, each written as a PNG under target/screens/.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		standin.StandInServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		// setup runs create, start and resume, so the splash has already started its next activity
		// by the time it is read below.
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		screen(splash, "1-splash");

		Intent install = shadowOf(splash).getNextStartedActivity();
		Activity installer = Robolectric.buildActivity(PreInstallInitializeActivity.class, install).setup().get();
		screen(installer, "2-install");
		idleUntil(installer::isFinishing);
		// Hands the installer's result code back to the splash, keyed by the same intent; that is
		// what makes the splash move on to the home screen.
		shadowOf(splash).receiveResult(install, shadowOf(installer).getResultCode(), null);

		Intent home = shadowOf(splash).getNextStartedActivity();
		assertEquals(TopActivity.class.getName(), home.getComponent().getClassName());
		Activity top = Robolectric.buildActivity(TopActivity.class, home).setup().get();
		// The shop list and the news feed come from the stand-in servers.
		idleUntil(() -> ShopDataManager.getInstance(top).getShopItems() != null
				&& FeedManager.getInstance(top).getItems() != null);
		screen(top, "3-home");
	}

	/**
	 * Sleeps so that other threads can progress, then idles so that what they posted runs. After
	 * 100 rounds, about five seconds of sleeping, it returns without failing.
	 */
	private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void screen(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		// The bitmap is sized from the decor view as laid out under the w360dp-h640dp qualifiers;
		// native graphics mode lets draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which under Maven is the module root, so
		// the screens land in its target folder.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
