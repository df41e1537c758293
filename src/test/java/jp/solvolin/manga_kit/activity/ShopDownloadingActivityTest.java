/*
 * Checks the package download screen and StampDownloader against the StandInServer. A good
 * download fills the progress bar, unpacks the package into the items folder, leaves the temp
 * folder empty and records the package for the stamp, effect and frame menus. A replaced checksum,
 * a missing stamp or an occupied folder each end in the error dialog with nothing recorded. Each
 * test starts as a fresh install: it clears the database singleton and makes the items folder.
 * Shop entries come from parsing the fetched newest list, and download drives the screen to its
 * last dialog.
 */
package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import jp.solvolin.android.lib.util.HttpDownloader;
import jp.solvolin.manga_kit.ContentUrls;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.StampDownloader;
import jp.solvolin.manga_kit.data.DataPaths;
import jp.solvolin.manga_kit.data.StampDatabase;
import jp.solvolin.manga_kit.data.StampPackageInfo;
import jp.solvolin.manga_kit.util.StampPackageParser;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShopDownloadingActivityTest {
	/**
	 * Queues every AsyncTask until download or the listener test drains it.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Each test is a new install: the database singleton opens this one's file.
		ReflectionHelpers.setStaticField(StampDatabase.class, "instance", null);
		// The first start has made the items folder.
		assertTrue(new File(DataPaths.getItemsDir(app)).mkdirs());
	}

	/** The shop's entry for the identifier, as the shop screens hand it on. */
	private static StampPackageInfo shopItem(String identifier) {
		// Fetches and parses the newest list again on each call, which the checksum test relies on
		// when it asks for the entry again after changing one. An identifier that is not listed
		// fails the test with the identifier as the message.
		for (StampPackageInfo info : StampPackageParser.parseStampPackages(HttpDownloader.fetchString(ContentUrls.getShopNewestUrl()))) {
			if (info.identifier.equals(identifier)) {
				return info;
			}
		}
		throw new AssertionError(identifier);
	}

	/** Runs the download screen to its last dialog. */
	private Activity download(StampPackageInfo item, int message) {
		// The entry is passed as the "item" extra, the same key under which the shop list hands an
		// entry to the detail screen.
		Intent intent = new Intent(app, ShopDownloadingActivity.class).putExtra("item", item);
		Activity activity = Robolectric.buildActivity(ShopDownloadingActivity.class, intent).setup().get();
		// Drains background tasks and main-looper results until none is queued. It then expects
		// the latest alert to carry the given message, and clicking that alert's neutral button
		// must finish the activity.
		do {
			executor.runAll();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		} while (executor.hasQueuedTasks());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(message), Shadows.shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		return activity;
	}

	/**
	 * Returns the cursor's row count and closes the cursor, so that each assertion can count rows
	 * without leaving cursors open.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void downloadShowsProgressInstallsThePackageAndTheEditorMenusListIt() {
		download(shopItem("star0002"), R.string.stamp_download_success);

		// The size of the served zip on disk is the expected maximum of the progress bar.
		long zipSize = new File(StandInServer.ROOT, "contents.shop-host.example/resources/package/s/t/a/r/star0002/package.zip").length();
		ProgressDialog bar = null;
		// Takes the last shown ProgressDialog whose maximum is above 1 as the byte bar; a later
		// match replaces an earlier one.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && ((ProgressDialog) d).getMax() > 1) {
				bar = (ProgressDialog) d;
			}
		}
		// The bar runs to the zip's size (its steps are the reads' sizes).
		assertEquals(zipSize, bar.getMax());
		assertEquals(zipSize, bar.getProgress());

		// File.list returns names in no fixed order, so they are sorted before the comparison. The
		// eight expected names are the package's images and their thumbnails.
		String[] files = new File(DataPaths.getItemsDir(app), "star0002").list();
		Arrays.sort(files);
		assertArrayEquals(new String[] {"icon-selected.png", "icon.png", "sparkle-thumb.png", "sparkle.png",
				"star01-thumb.png", "star01.png", "starframe-thumb.png", "starframe.png"}, files);
		assertEquals(0, new File(DataPaths.getTempDir(app)).list().length);

		// The queries of the stamp, effect and frame menus (they pass 0 as the date).
		StampDatabase db = StampDatabase.getInstance(app);
		String[] name = {"package_name"};
		assertEquals(1, count(db.queryStampPackages(false, 0, name)));
		assertEquals(1, count(db.queryEffectPackages(0, name)));
		assertEquals(1, count(db.queryFramePackages(0, name)));
		// The stored stamp carries its image file name as its tag.
		Cursor c = db.queryStamps("star0002", new String[] {"tag"});
		assertTrue(c.moveToFirst());
		assertEquals("star01.png", c.getString(0));
		c.close();
	}

	@Test
	public void aWrongChecksumOrMissingContentEndsInTheErrorDialogWithNothingRecorded() throws Exception {
		StampPackageInfo item = shopItem("frog0001");
		// The entry's checksum is overwritten before the download, which must then end in the
		// error dialog.
		item.packageCheckSum = "00000000000000000000000000000000";
		download(item, R.string.stamp_download_error);

		// The right checksum but a stamp the zip does not hold.
		item = shopItem("frog0001");
		item.stamps = new String[] {"frog01.png", "frog02.png", "frog03.png"};
		download(item, R.string.stamp_download_error);

		// After both failures, no database row, no package folder and no temp file may be left
		// behind.
		assertEquals(0, count(StampDatabase.getInstance(app).queryByIdentifier("frog0001", new String[] {"_id"})));
		assertFalse(new File(DataPaths.getItemsDir(app), "frog0001").exists());
		assertEquals(0, new File(DataPaths.getTempDir(app)).list().length);

		// A folder of that name is already in the items folder, so the package cannot be moved in.
		File taken = new File(DataPaths.getItemsDir(app), "frog0001/old.png");
		assertTrue(taken.getParentFile().mkdir());
		assertTrue(taken.createNewFile());
		// The shop entry itself is unchanged here, so only the occupied folder makes the install
		// fail. Neither the package nor its stamps may be recorded.
		download(shopItem("frog0001"), R.string.stamp_download_error);
		StampDatabase db = StampDatabase.getInstance(app);
		assertEquals(0, count(db.queryByIdentifier("frog0001", new String[] {"_id"})));
		assertEquals(0, count(db.queryStamps("frog0001", new String[] {"tag"})));

		// A package under another name with the same identifier is refused whole.
		db.saveStampPackage("pre_frog", 0L, true, shopItem("frog0001"));
		// The first save, under pre_frog, records one stamp row for each name in the entry's
		// stamps array. The second save uses the same identifier under a new name and records no
		// stamps.
		db.saveStampPackage("frog0001", 0L, false, shopItem("frog0001"));
		assertEquals(shopItem("frog0001").stamps.length, count(db.queryStamps("pre_frog", new String[] {"tag"})));
		assertEquals(0, count(db.queryStamps("frog0001", new String[] {"tag"})));
	}

	@Test
	public void aListenerMayStartTheNextDownloadWhenOneEnds() {
		// The first listener starts the second download from inside onComplete, so the downloader
		// must take a new request while it is still finishing the last one. The one-slot array
		// lets the inner listener report its result back.
		StampDownloader downloader = StampDownloader.getInstance(app);
		boolean[] second = new boolean[1];
		downloader.download(shopItem("star0002"), new StampDownloader.DownloadListener() {
			public void onComplete(boolean ret) {
				assertTrue(ret);
				downloader.download(shopItem("frog0001"), new StampDownloader.DownloadListener() {
					public void onComplete(boolean ret) {
						second[0] = ret;
					}

					public void onProgress(long total, long chunk) {
					}
				});
			}

			public void onProgress(long total, long chunk) {
			}
		});
		// The second download's tasks are queued during the first one's completion, so the loop
		// keeps going until both have drained.
		do {
			executor.runAll();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		} while (executor.hasQueuedTasks());
		assertTrue(second[0]);
		assertTrue(new File(DataPaths.getItemsDir(app), "frog0001").isDirectory());
	}
}
