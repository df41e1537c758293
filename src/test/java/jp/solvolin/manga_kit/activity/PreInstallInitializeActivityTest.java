/*
 * Runs the first-start install screen to completion and checks where its results land: package
 * files under DataPaths' items folder, rows in StampDatabase, and the preinstall version in
 * AppPreferences. runInstall is shared by both tests. Of these, the failing case checks only the
 * result code and the absent version.
 */
package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

import jp.solvolin.manga_kit.data.DataPaths;
import jp.solvolin.manga_kit.data.StampDatabase;
import jp.solvolin.manga_kit.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class PreInstallInitializeActivityTest {

	/** Runs the install screen until it finishes, as the splash screen starts it. */
	private static Activity runInstall() throws InterruptedException {
		// Polls up to 500 times, sleeping 10 ms and idling the main looper each time, so it gives
		// up after roughly five seconds.
		Activity activity = Robolectric.buildActivity(PreInstallInitializeActivity.class).setup().get();
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the screen never finished within that bound.
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void firstStartCopiesTheBundledPackagesAndRecordsThem() throws Exception {
		Activity activity = runInstall();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		// A successful copy records preinstall version 1.
		assertEquals(1, AppPreferences.getPreinstallVersion(activity));

		String items = DataPaths.getItemsDir(activity);
		assertTrue(new File(items, "pre_s_balloon/balloon01-thumb.png").isFile());
		assertTrue(new File(items, "pre_f_border/icon.png").isFile());
		StampDatabase db = StampDatabase.getInstance(activity);
		Cursor c = db.queryStampPackages(true, System.currentTimeMillis(), new String[] {"package_name"});
		// Five bundled packages are recorded.
		assertEquals(5, c.getCount());
		c.close();
		c = db.queryFrames("pre_f_border", new String[] {"tag"});
		// The border package brings two frames.
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void aFailedCopyReturnsCanceledAndRecordsNoVersion() throws Exception {
		// A plain file where the items folder belongs: no package folder can be made in it.
		File items = new File(DataPaths.getItemsDir(RuntimeEnvironment.getApplication()));
		// Both asserts need a fresh app folder: mkdirs and createNewFile return false if the paths
		// already exist.
		assertTrue(items.getParentFile().mkdirs());
		assertTrue(items.createNewFile());

		Activity activity = runInstall();
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
		// -1 is what getPreinstallVersion returns when no version was recorded.
		assertEquals(-1, AppPreferences.getPreinstallVersion(activity));
	}
}
