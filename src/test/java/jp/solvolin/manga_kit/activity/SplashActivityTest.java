/*
 * Drives the splash screen through its start paths. A first start hands off to the pre-install
 * screen and waits for its result, and a later start waits one second before opening TopActivity.
 * Shared images, notification taps and launch tracking are each routed or recorded on the way.
 * laterStart marks the install as done and returns the intent the splash starts, which the tests
 * then feed into TopActivity to see where it forwards.
 */
package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.solvolin.manga_kit.MangakitApplication;
import jp.solvolin.manga_kit.NotificationService;
import jp.solvolin.manga_kit.util.AppPreferences;
import jp.solvolin.manga_kit.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	@BeforeClass
	public static void servers() throws Exception {
		standin.StandInServer.start();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), SplashActivity.class);
	}

	/** Runs the main looper until the activity finishes (AsyncTasks work on their own threads). */
	private static void idleUntilFinished(Activity activity) throws InterruptedException {
		// Polls up to 200 times with a 50 ms sleep each, about ten seconds in all, and idles the
		// main looper each time so that posted results run. On timeout it returns quietly and
		// leaves the caller's next assertion to fail.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A start after the first-run install: the splash's second passes, returns its next intent. */
	private static Intent laterStart(Intent intent) {
		// Setting the pre-install version to 1 marks the install as done, as a successful install
		// does. Idling one second of main-looper time then lets the splash's wait pass.
		AppPreferences.setPreinstallVersion(app(), 1);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Whenever the splash starts something, it must also be finishing. A null intent is
		// returned as is, for callers that expect nothing to start.
		if (next != null) {
			assertTrue(splash.isFinishing());
		}
		return next;
	}

	/**
	 * Fails unless the next started intent targets the expected class; if no intent was started,
	 * reading its component throws.
	 */
	private static Intent startedBy(Activity activity, Class<?> expected) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void firstStartInstallsThenGoesHomeAndLaterStartsWaitOneSecond() throws Exception {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
		Intent install = startedBy(controller.get(), PreInstallInitializeActivity.class);
		// Turned while the setup screen is on top: the new splash waits for that screen's result.
		controller.recreate();
		SplashActivity splash = controller.get();
		// The recreated splash starts no second installer.
		assertNull(shadowOf(splash).getNextStartedActivity());

		Activity installer = Robolectric.buildActivity(PreInstallInitializeActivity.class, install).setup().get();
		// The installer's result is awaited by polling. On success it reports RESULT_OK and stores
		// version 1.
		idleUntilFinished(installer);
		assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
		assertEquals(1, AppPreferences.getPreinstallVersion(app()));

		// The installer's result is delivered by hand to the recreated splash, which then opens
		// TopActivity and finishes.
		shadowOf(splash).receiveResult(install, Activity.RESULT_OK, null);
		Intent top = startedBy(splash, TopActivity.class);
		assertTrue(splash.isFinishing());
		Robolectric.buildActivity(TopActivity.class, top).setup();

		// A later start: the splash stays for its second, then home.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
		// Two half-second idles show that nothing starts before the full second has passed and
		// that TopActivity starts once it has.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(again).getNextStartedActivity());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		startedBy(again, TopActivity.class);
	}

	@Test
	public void failedInstallEndsTheApp() throws Exception {
		// The items folder can't be made (a file is in its place), so copying the bundled packages fails.
		File items = new File(app().getApplicationInfo().dataDir, "files/items");
		// The parent folder is made first so that createNewFile can put a plain file where the
		// items folder would go.
		items.getParentFile().mkdirs();
		assertTrue(items.createNewFile());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
		Intent install = startedBy(splash, PreInstallInitializeActivity.class);
		Activity installer = Robolectric.buildActivity(PreInstallInitializeActivity.class, install).setup().get();
		idleUntilFinished(installer);
		// The failed copy reports RESULT_CANCELED, and a splash that receives it finishes without
		// starting anything.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());

		shadowOf(splash).receiveResult(install, Activity.RESULT_CANCELED, null);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void sharedImageIsCroppedAndOpensTheEditor() throws Exception {
		// The provider is registered under the media authority to answer the shared URI. A file
		// path under the public DCIM folder is added, and its URI is returned.
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Uri shared = media.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "photo.jpg").getPath());
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared)
				.setClass(app(), SplashActivity.class);

		AppPreferences.setPreinstallVersion(app(), 1);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, send).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After the second has passed, the splash asks for the storage permission. Granting it and
		// calling the result callback by hand lets the splash hand off to TopActivity.
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		shadowOf(app()).grantPermissions(STORAGE);
		splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent home = startedBy(splash, TopActivity.class);

		TopActivity top = Robolectric.buildActivity(TopActivity.class, home).setup().get();
		// TopActivity forwards the image to the crop action with the shared URI as its data and an
		// output file inside the app directory.
		Intent crop = shadowOf(top).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(shared, crop.getData());
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(AppStorage.getAppDirectory().getPath(), new File(output.getPath()).getParent());

		// The crop app writes its PNG and answers OK.
		assertTrue(new File(output.getPath()).createNewFile());
		// With the output file present and an OK result, TopActivity opens the editor with the
		// output path as the original image path.
		shadowOf(top).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(output.getPath(), startedBy(top, EditorActivity.class).getStringExtra("original_image_path"));
	}

	@Test
	public void unresolvableShareShowsTheDialogThatClosesHome() {
		// The provider is registered but holds no entries, so the shared URI matches nothing.
		// TopActivity then starts no screen and shows a dialog whose positive button finishes it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		shadowOf(app()).grantPermissions(STORAGE);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/41"))
				.setClass(app(), SplashActivity.class);
		TopActivity top = Robolectric.buildActivity(TopActivity.class, laterStart(send)).setup().get();

		assertNull(shadowOf(top).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(top.isFinishing());
	}

	@Test
	public void notificationTapOpensTheShopOrTheNewsThroughHome() {
		// Each case holds the tapped scheme, the class name of the expected screen, an extra key
		// and that key's expected value. The second case expects the key to be absent, which reads
		// back as null.
		String[][] cases = {
				{"mangakit://shop/detail/frog0001", ShopListActivity.class.getName(), "identifier", "frog0001"},
				{"mangakit://information/index", InformationListActivity.class.getName(), "article_id", null}};
		for (String[] c : cases) {
			Intent tap = new Intent(app(), SplashActivity.class).setAction(NotificationService.ACTION_LAUNCH).putExtra("scheme", c[0]);
			TopActivity top = Robolectric.buildActivity(TopActivity.class, laterStart(tap)).setup().get();
			Intent next = shadowOf(top).getNextStartedActivity();
			assertEquals(c[1], next.getComponent().getClassName());
			// Screens opened from a tap carry option 1.
			assertEquals(1, next.getIntExtra("option", 0));
			assertEquals(c[3], next.getStringExtra(c[2]));
		}
	}

	@Test
	public void launchIsTrackedAndScreensReportStartAndStop() {
		Intent home = laterStart(launcher());
		MangakitApplication application = (MangakitApplication) app();
		assertEquals("UA-00000000-0", application.getTracker().getTrackingId());
		// The launch is the first hit recorded by the application's tracker, with category
		// "launch" and action "normal".
		Map<String, String> hit = application.getTracker().getHits().get(0);
		assertEquals("launch", hit.get("category"));
		assertEquals("normal", hit.get("action"));

		ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class, home).setup();
		// The GoogleAnalytics class used here keeps static lists of started and stopped screen
		// names. TopActivity must be listed as started after setup, and as stopped only after
		// pause and stop.
		assertTrue(GoogleAnalytics.startedActivities.contains("TopActivity"));
		assertFalse(GoogleAnalytics.stoppedActivities.contains("TopActivity"));
		top.pause().stop();
		assertTrue(GoogleAnalytics.stoppedActivities.contains("TopActivity"));
	}
}
