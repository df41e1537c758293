/*
 * Drives TopActivity under Robolectric through its home-screen flows: a camera capture and an
 * album pick both end in a crop request and then EditorActivity, a denied permission or a blocked
 * app folder shows a toast and turns the buttons back on, a start option opens its screen once,
 * and the shop and news "new" icons follow what the local servers serve. The class setup writes
 * one shop list and one news feed into a temp directory and starts StandInServer on it through the
 * "standin.root" system property, so every test here shares that data. The helpers check the next
 * started activity's target and run the crop-and-edit step that both image paths end with.
 */
package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import jp.solvolin.manga_kit.FeedManager;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.util.AppPreferences;
import jp.solvolin.manga_kit.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {
	/**
	 * Both the camera and the album button ask for this permission; each test grants or denies it
	 * through the shadow application.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/** The stand-in servers serve this class's own shop list and news feed: one new item each. */
	@BeforeClass
	public static void servers() throws Exception {
		// A fresh temp directory on each run keeps files from earlier runs out; the files below
		// sit in one folder per host name.
		File root = Files.createTempDirectory("standin").toFile();
		// A single free shop entry whose visibility window takes in the present; it is what makes
		// the shop icon show as new in the tests below.
		write(new File(root, "contents.shop-host.example/shop_newest.json"), "{\"results\":[{\"identifier\":\"frog0001\","
				+ "\"author\":\"a\",\"title\":\"t\",\"detail\":\"d\",\"visible_from_date\":\"2024-01-01T00:00:00\","
				+ "\"visible_to_date\":\"2099-12-31T23:59:59\",\"purchase\":{\"required\":false,\"price\":0},"
				+ "\"package\":{\"check_sum\":\"0\",\"usable_to_date\":\"2099-12-31T23:59:59\"},"
				+ "\"resource\":{\"frames\":[],\"effects\":[],\"stamps\":[\"s01.png\"]}}]}");
		// A single RSS 1.0 item whose dc:date uses the "+0900" offset form, which
		// newsDatedInAnotherFormatCountsAsNew rewrites to "+09:00".
		write(new File(root, "info.example/index.rdf"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item><title>t</title><link>http://info.example/1.html</link>"
				+ "<description>d</description><dc:date>2026-12-01T21:00:00+0900</dc:date></item></rdf:RDF>");
		// Set before start(); newsDatedInAnotherFormatCountsAsNew also reads it back to find the
		// feed file.
		System.setProperty("standin.root", root.getPath());
		standin.StandInServer.start();
	}

	private static void write(File file, String text) throws Exception {
		// Creates the per-host folder; the result is ignored because mkdirs also returns false
		// when the folder already exists.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Takes the next entry from the shadow's queue of started activities, so each call uses up one
	 * entry; if nothing was started, next is null and the class-name check throws a
	 * NullPointerException.
	 */
	private static Intent startedBy(Activity activity, Class<?> expected) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private static TopActivity home() {
		// The explicit intent carries no extras, so no start option fires; setup() runs create,
		// start and resume.
		return Robolectric.buildActivity(TopActivity.class, new Intent(RuntimeEnvironment.getApplication(), TopActivity.class)).setup().get();
	}

	/** The crop app writes its PNG where it was told and answers OK; the editor opens with that file. */
	private static void cropAndEdit(TopActivity top, Intent crop) throws Exception {
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop output must be a file directly inside the app directory, not in a subfolder.
		assertEquals(AppStorage.getAppDirectory().getPath(), new File(output.getPath()).getParent());
		// Creating the empty file plays the crop app's write, so the path exists when the result
		// arrives.
		new File(output.getPath()).createNewFile();
		// The result intent is empty, so the activity can only rely on the output path it chose
		// itself.
		shadowOf(top).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(output.getPath(), startedBy(top, EditorActivity.class).getStringExtra("original_image_path"));
		// Once the editor has been started, the camera button is enabled again.
		assertTrue(top.findViewById(R.id.camera_btn).isEnabled());
	}

	@Test
	public void cameraPhotoIsRecordedCroppedAndEdited() throws Exception {
		// Registers MediaStoreProvider under the "media" authority, so the activity's MediaStore
		// inserts and queries in this test reach its rows list.
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		TopActivity top = home();
		top.findViewById(R.id.camera_btn).performClick();
		// While the camera request is pending, the album button is off too, so a second flow
		// cannot start.
		assertFalse(top.findViewById(R.id.album_btn).isEnabled());
		ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// The grant is made first and then reported, in the same order the system uses; on a grant
		// the activity goes on to the capture intent.
		top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

		Intent capture = shadowOf(top).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The platform hands the camera the media store's entry for the app's file:// output.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The first row is the insert made for the capture output; its DATA column holds the file
		// path the camera must write to.
		File photo = new File(media.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
		assertEquals(AppStorage.getAppDirectory(), photo.getParentFile());
		// Id 1, because that insert is the first row in the provider.
		assertEquals(Uri.parse("content://media/external/images/media/1"), output);
		// The camera writes its photo into that entry's file and answers OK.
		Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
		// The camera's result data is null, so the activity must fall back on the file it asked
		// for.
		shadowOf(top).receiveResult(capture, Activity.RESULT_OK, null);

		// The photo is recorded in the media store under its name, and that entry is cropped.
		Intent crop = shadowOf(top).getNextStartedActivity();
		// The newest row is the entry recorded after the capture; with n rows its id is n, which
		// is why the crop URI ends in media.rows.size().
		ContentValues recorded = media.rows.get(media.rows.size() - 1);
		assertEquals(photo.getPath(), recorded.getAsString(MediaStore.Images.Media.DATA));
		assertEquals(photo.getName(), recorded.getAsString(MediaStore.Images.Media.TITLE));
		assertEquals(Uri.parse("content://media/external/images/media/" + media.rows.size()), crop.getData());
		cropAndEdit(top, crop);
	}

	@Test
	public void deniedPermissionOrNoAppFolderShowsItsMessageAndTurnsTheButtonsBackOnForGood() throws Exception {
		// Built without an intent, so no start option applies.
		ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
		TopActivity top = controller.get();
		// With the rationale flag on, a denial takes the path that explains the refusal instead of
		// a silent return.
		shadowOf(top.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		top.findViewById(R.id.camera_btn).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
		top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

		// The denial shows its own message; afterwards the buttons must not stay off.
		assertEquals(top.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
		assertTrue(top.findViewById(R.id.camera_btn).isEnabled());
		assertTrue(top.findViewById(R.id.album_btn).isEnabled());
		// Back from the news, the buttons are on as well.
		top.findViewById(R.id.info_btn).performClick();
		startedBy(top, InformationListActivity.class);
		// pause().resume() runs onResume again, which must not turn the buttons off.
		controller.pause().resume();
		assertTrue(top.findViewById(R.id.camera_btn).isEnabled());

		// A file stands where the app folder goes: the camera cannot be given an output.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MangaKit");
		// Creates Pictures so that only the "MangaKit" entry is missing, which is then made as a
		// plain file.
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		// Granted this time, so the click gets past the permission step to creating the output
		// file.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		top.findViewById(R.id.camera_btn).performClick();
		assertEquals(top.getString(R.string.file_io_error), ShadowToast.getTextOfLatestToast());
		// Takes every remaining started intent; none of them may be a capture request.
		for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; ) {
			assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.getAction());
		}
		controller.pause().resume();
		assertTrue(top.findViewById(R.id.camera_btn).isEnabled());
	}

	@Test
	public void aStartOptionOpensItsScreenOnceThoughTheHomeScreenIsRecreated() {
		// Builds a start intent carrying the shop option and the identifier "frog0001".
		Intent start = TopActivity.createIntent(RuntimeEnvironment.getApplication(), SplashActivity.START_OPTION_SHOP, null, "frog0001", null);
		ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class, start).setup();
		assertEquals("frog0001", startedBy(controller.get(), ShopListActivity.class).getStringExtra("identifier"));
		// recreate() builds a new instance from the saved state; that instance must not open the
		// shop a second time.
		controller.recreate();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void albumPickIsCroppedAndEdited() throws Exception {
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// add records a row for a DCIM path and returns its content URI, which the gallery result
		// then hands back.
		Uri picked = media.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "cat.png").getPath());
		// Granted before the click, so the album button goes straight to the picker.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		TopActivity top = home();
		top.findViewById(R.id.album_btn).performClick();

		Intent pick = shadowOf(top).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The gallery answers with the picked image.
		shadowOf(top).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(top).getNextStartedActivity();
		// The picked URI goes to the crop unchanged; no copy is made first.
		assertEquals(picked, crop.getData());
		cropAndEdit(top, crop);
		// An entry gone from the media store reads as no path.
		assertEquals("", top.getRealPathFromUri(Uri.parse("content://media/external/images/media/99")));
	}

	/** Lets the shop and news fetches finish until both icons have this visibility. */
	private static void await(int visibility, View shopNew, View infoNew) throws InterruptedException {
		// At most 200 rounds of a 50 ms sleep followed by idling the main looper, about 10 s, and
		// the loop stops early once both icons match.
		for (int i = 0; i < 200 && (shopNew.getVisibility() != visibility || infoNew.getVisibility() != visibility); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The asserts come after the loop, so a timeout fails showing the visibility that was
		// actually reached.
		assertEquals(visibility, shopNew.getVisibility());
		assertEquals(visibility, infoNew.getVisibility());
	}

	@Test
	public void newsDatedInAnotherFormatCountsAsNew() throws Exception {
		File feed = new File(System.getProperty("standin.root"), "info.example/index.rdf");
		// The original bytes are kept so the finally block can put the feed back for the other
		// tests, which share the class-wide server.
		byte[] kept = Files.readAllBytes(feed.toPath());
		// Only the offset form changes, for example "+0900" becomes "+09:00"; everything else in
		// the feed stays the same.
		write(feed, new String(kept, "UTF-8").replace("+0900", "+09:00"));
		try {
			TopActivity top = home();
			// The news icon turning visible shows that the date in the new form was still read as
			// new.
			await(View.VISIBLE, top.findViewById(R.id.shop_new_icon), top.findViewById(R.id.info_new_icon));
		} finally {
			Files.write(feed.toPath(), kept);
		}
	}

	@Test
	public void newIconsHideWhenTheFetchAfterTheIntervalFindsNothingNew() throws Exception {
		ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
		TopActivity top = controller.get();
		View shopNew = top.findViewById(R.id.shop_new_icon);
		View infoNew = top.findViewById(R.id.info_new_icon);
		await(View.VISIBLE, shopNew, infoNew);

		// Both lists were looked at and the 5-minute interval has passed: the next resume fetches again.
		AppPreferences.setShopLastCheckTime(top, System.currentTimeMillis());
		AppPreferences.setInformationLastCheckTime(top, System.currentTimeMillis());
		// Setting the shop item update time and FeedManager's lastUpdated to 0 through
		// ReflectionHelpers makes the resume fetch again; the check times set to now leave nothing
		// newer to flag.
		AppPreferences.setShopItemUpdateTime(top, 0);
		ReflectionHelpers.setField(FeedManager.getInstance(top), "lastUpdated", 0L);
		controller.pause().resume();
		// Waits because the icons are hidden only after the fetch finishes in the background.
		await(View.INVISIBLE, shopNew, infoNew);
	}

	@Test
	public void newIconsFollowTheShopAndNewsAndButtonsOpenTheirScreens() throws Exception {
		ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
		TopActivity top = controller.get();
		View shopNew = top.findViewById(R.id.shop_new_icon);
		View infoNew = top.findViewById(R.id.info_new_icon);
		await(View.VISIBLE, shopNew, infoNew);

		// Both were looked at since: the next resume hides the icons.
		AppPreferences.setShopLastCheckTime(top, System.currentTimeMillis());
		AppPreferences.setInformationLastCheckTime(top, System.currentTimeMillis());
		controller.pause().resume();
		// No wait is needed here: without a new fetch, the resume hides both icons at once.
		assertEquals(View.INVISIBLE, shopNew.getVisibility());
		assertEquals(View.INVISIBLE, infoNew.getVisibility());

		// The first child of the ad container must be an AdView.
		assertTrue(((FrameLayout) top.findViewById(R.id.frameLayout_ad_container)).getChildAt(0) instanceof AdView);

		top.findViewById(R.id.info_btn).performClick();
		startedBy(top, InformationListActivity.class);
		top.findViewById(R.id.shop_btn).performClick();
		startedBy(top, ShopListActivity.class);
		top.findViewById(R.id.setting_btn).performClick();
		startedBy(top, SettingActivity.class);
		top.findViewById(R.id.help_btn).performClick();
		// Help opens a view intent instead of an activity class, so startedBy cannot be used.
		Intent help = shadowOf(top).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(Uri.parse("http://support.example/"), help.getData());
	}
}
