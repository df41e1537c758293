/*
 * Checks that opening the shop list removes a downloaded package whose usable date has passed: its
 * folder, its database rows and its trial-history entry. A still-usable download and a
 * preinstalled package must stay. Every asynchronous step runs through the paused executor,
 * drained by settle. The test therefore sets up in order: preinstall, download two shop items,
 * record history, then open ShopListActivity.
 */
package jp.solvolin.manga_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.List;

import jp.solvolin.android.lib.util.HttpDownloader;
import jp.solvolin.manga_kit.activity.ShopListActivity;
import jp.solvolin.manga_kit.data.DataPaths;
import jp.solvolin.manga_kit.data.StampDatabase;
import jp.solvolin.manga_kit.data.StampLoader.StampItem;
import jp.solvolin.manga_kit.data.StampPackageInfo;
import jp.solvolin.manga_kit.data.TrialPackageList;
import jp.solvolin.manga_kit.util.StampPackageParser;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShopDataManagerTest {
	private final PausedExecutorService executor = new PausedExecutorService();
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Repeats until nothing is queued, because main-thread callbacks run by idle can start further
	 * AsyncTasks that a single runAll would leave waiting.
	 */
	private void settle() {
		do {
			executor.runAll();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		} while (executor.hasQueuedTasks());
	}

	/**
	 * Blocks on settle and fails unless the listener reported success; the flag stays false if
	 * onComplete never ran.
	 */
	private void download(StampPackageInfo item) {
		final boolean[] ok = {false};
		StampDownloader.getInstance(app).download(item, new StampDownloader.DownloadListener() {
			public void onComplete(boolean ret) { ok[0] = ret; }
			public void onProgress(long current, long total) {}
		});
		settle();
		assertTrue(ok[0]);
	}

	@Test
	public void aShopRefreshDeletesDownloadedPackagesPastTheirUsableDate() throws Exception {
		StandInServer.start();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Installs the bundled packages first so that pre_s_balloon exists on disk for the history
		// and the checks below.
		PreinstallInstaller.getInstance(app).install(new PreinstallInstaller.InstallCallback() {
			public void onInstallFinished(boolean success) {}
		});
		settle();
		// Downloaded while both were usable; the shop has since moved past0004's date into the past.
		for (StampPackageInfo item : StampPackageParser.parseStampPackages(HttpDownloader.fetchString(ContentUrls.getShopNewestUrl()))) {
			if (item.identifier.equals("past0004") || item.identifier.equals("frog0001")) {
				// The date is overridden before the download so that both chosen items are usable
				// at that point.
				item.packageUsableToDate = Long.MAX_VALUE;
				download(item);
			}
		}
		long now = System.currentTimeMillis();
		TrialPackageList history = new TrialPackageList(app, now);
		history.addEntry("past0004", "old01.png");
		history.addEntry("frog0001", "frog01.png");
		history.addEntry("pre_s_balloon", "balloon01.png");

		// setup drives the activity to resumed, which starts the shop refresh; settle then runs
		// that refresh and every task it chains.
		Robolectric.buildActivity(ShopListActivity.class).setup();
		settle();

		String items = DataPaths.getItemsDir(app);
		assertFalse(new File(items, "past0004").exists());
		assertTrue(new File(items, "frog0001/frog01.png").isFile());
		assertTrue(new File(items, "pre_s_balloon/balloon01.png").isFile());
		StampDatabase db = StampDatabase.getInstance(app);
		Cursor c = db.queryByIdentifier("past0004", new String[] {"_id"});
		assertEquals(0, c.getCount());
		c.close();
		c = db.queryStamps("past0004", new String[] {"tag"});
		assertEquals(0, c.getCount());
		c.close();
		c = db.queryStampPackages(true, now, new String[] {"package_name"});
		assertEquals(5, c.getCount());
		c.close();

		// A fresh list is read back from storage: past0004 is gone, and the remaining two come
		// back in reverse order of addition, last added first.
		List<StampItem> left = new TrialPackageList(app, System.currentTimeMillis()).getItems();
		assertEquals(2, left.size());
		assertEquals("pre_s_balloon", left.get(0).name);
		assertEquals("frog0001", left.get(1).name);
	}
}
