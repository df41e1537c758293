/*
 * Checks that TrialPackageList keeps the newest stamp first, moves a repeated stamp to the front
 * instead of adding it twice, keeps at most 30 entries, and stores them in StampDatabase, so a new
 * instance reads the same list.
 */
package jp.solvolin.manga_kit.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.solvolin.manga_kit.data.StampLoader.StampItem;

@RunWith(RobolectricTestRunner.class)
public class TrialPackageListTest {

	/**
	 * Joins the values with spaces and trims the trailing one, so "c b a" reads in list order and
	 * an empty list gives "".
	 */
	private static String tags(List<StampItem> items) {
		StringBuilder s = new StringBuilder();
		for (StampItem item : items) {
			s.append(item.value).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void historyAddsAtTheFrontMovesRepeatsToTheFrontAndKeepsItsLimit() {
		Context app = RuntimeEnvironment.getApplication();
		// A bundled package, as the first start records it (the history lists stamps of known packages).
		StampPackageInfo info = new StampPackageInfo();
		info.identifier = "pre_s_props";
		// Long.MAX_VALUE keeps the package usable however the current time is compared with it.
		info.packageUsableToDate = Long.MAX_VALUE;
		info.stamps = new String[] {"props01.png"};
		StampDatabase.getInstance(app).saveStampPackage("pre_s_props", 0L, true, info);

		TrialPackageList history = new TrialPackageList(app, 0);
		history.addEntry("pre_s_props", "a");
		history.addEntry("pre_s_props", "b");
		history.addEntry("pre_s_props", "c");
		assertEquals("c b a", tags(history.getItems()));
		history.addEntry("pre_s_props", "a");
		// "a" moves from the back to the front and the count stays at 3.
		assertEquals("a c b", tags(history.getItems()));

		for (int i = 0; i < 30; i++) {
			history.addEntry("pre_s_props", "s" + i);
		}
		// 3 entries plus 30 new ones make 33; only the newest 30, s29 down to s0, are kept, and a,
		// c and b drop off.
		assertEquals(30, history.getItems().size());
		assertEquals("s29", history.getItems().get(0).value);
		assertEquals("s0", history.getItems().get(29).value);
		// The database keeps the same history.
		assertEquals(tags(history.getItems()), tags(new TrialPackageList(app, 0).getItems()));
	}
}
