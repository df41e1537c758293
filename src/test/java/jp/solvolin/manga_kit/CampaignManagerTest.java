/*
 * Runs one campaign update against StandInServer, with AsyncTask work held on a
 * PausedExecutorService, and checks three things: the callback fires once, the list holds a
 * running campaign followed by an ended one, and only the ended campaign's saved banner file is
 * deleted.
 */
package jp.solvolin.manga_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.List;

import jp.solvolin.manga_kit.data.DataPaths;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignManagerTest {

	@Test
	public void updateFetchesTheCampaignsAndDeletesBannersOfEndedOnes() throws Exception {
		StandInServer.start();
		// Queued AsyncTask work waits on this executor until runAll, so the RUNNING status below
		// is returned before any fetch has happened.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Context app = RuntimeEnvironment.getApplication();
		// Banners saved on earlier runs, named by campaign identifier.
		File dir = new File(DataPaths.getCampaignDir(app));
		assertTrue(dir.mkdirs());
		assertTrue(new File(dir, "camp2024").createNewFile());
		assertTrue(new File(dir, "camp2019").createNewFile());

		// A one-element array is used because the anonymous callback can only capture an
		// effectively final local; it counts the calls.
		final int[] called = {0};
		CampaignManager manager = CampaignManager.getInstance(app);
		assertEquals(CampaignManager.UpdateStatus.RUNNING, manager.requestUpdate(0, new CampaignManager.UpdateCallback() {
			public void onUpdated() { called[0]++; }
		}));
		executor.runAll();
		// The update's callback is posted to the main looper, so it runs only once the looper is
		// idled after the background work.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, called[0]);

		List<CampaignInfo> campaigns = manager.getCampaigns();
		assertEquals(2, campaigns.size());
		CampaignInfo running = campaigns.get(0);
		assertEquals("camp2024", running.identifier);
		assertEquals("My manga #mangakit", running.tweetText);
		long now = System.currentTimeMillis();
		assertTrue(running.startTime <= now && now <= running.endTime);
		assertTrue(campaigns.get(1).endTime < now);
		assertTrue(new File(dir, "camp2024").exists());
		assertFalse(new File(dir, "camp2019").exists());
	}
}
