/*
 * Drives the settings screen through Robolectric and checks its list rows. The three account rows
 * switch between logged-out and logged-in labels as their buttons are pressed, and rows keep their
 * kind when scrolled out and back. Item clicks open a licence screen or an about dialog. The
 * StandInServer is started once for the class, and the StandInUser helpers answer each sign-in
 * before await polls for the row's new labels. The row constants must match the order in which
 * SettingActivity fills its list.
 */
package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static jp.solvolin.manga_kit.activity.StandInUser.acceptMixi;
import static jp.solvolin.manga_kit.activity.StandInUser.acceptTwitter;
import static jp.solvolin.manga_kit.activity.StandInUser.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.util.AppPreferences;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	// Rows as SettingActivity builds them
	private static final int FACEBOOK = 1, TWITTER = 2, MIXI = 3, TWITTER4J = 7, ABOUT = 11;

	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	/**
	 * Builds a fresh view for the row through the adapter rather than reading an on-screen child,
	 * then joins its status text and button text with a slash so that one string comparison checks
	 * both labels.
	 */
	private static String status(ListView list, int row) {
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.textView_status)).getText() + "/"
				+ ((TextView) view.findViewById(R.id.button_setting)).getText();
	}

	/**
	 * Builds a fresh view for the row and clicks its setting button, so the click goes through
	 * whatever listener the adapter attached while binding that row.
	 */
	private static void press(ListView list, int row) {
		list.getAdapter().getView(row, null, list).findViewById(R.id.button_setting).performClick();
	}

	@Test
	public void accountRowsLogInAndOut() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listView_setting_list);
		// These are the joined labels that status returns, built from resources: "in" is the
		// logged-in status, a slash, then the logout button text, and "out" is the reverse pair.
		String in = app.getString(R.string.setting_share_loggedin) + "/" + app.getString(R.string.setting_share_logout);
		String out = app.getString(R.string.setting_share_loggedout) + "/" + app.getString(R.string.setting_share_login);
		assertEquals(out, status(list, FACEBOOK));
		assertEquals(out, status(list, TWITTER));
		assertEquals(out, status(list, MIXI));

		// Each login is done in three steps: press the row, answer the sign-in through
		// StandInUser, then let await poll the row's labels until the lambda holds.
		press(list, MIXI);
		acceptMixi();
		await(() -> in.equals(status(list, MIXI)));
		assertTrue(AppPreferences.getMixiAccessToken(app).startsWith("mixi-access-"));
		assertTrue(AppPreferences.getMixiPostState(app));

		press(list, TWITTER);
		acceptTwitter();
		await(() -> in.equals(status(list, TWITTER)));
		assertTrue(AppPreferences.getTwitterToken(app).startsWith("access-"));

		// This row is awaited with no accept step before it.
		press(list, FACEBOOK);
		await(() -> in.equals(status(list, FACEBOOK)));
		// The post-state flag is set here so that the logout below can be shown to clear it.
		AppPreferences.setTwitterPostState(true, app);

		// A second press on a logged-in row logs it out. Idling the main looper runs the queued
		// work before the labels, the emptied tokens and the cleared flag are checked.
		press(list, MIXI);
		press(list, TWITTER);
		press(list, FACEBOOK);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(out, status(list, MIXI));
		assertEquals(out, status(list, TWITTER));
		assertEquals(out, status(list, FACEBOOK));
		assertEquals("", AppPreferences.getMixiAccessToken(app));
		assertEquals("", AppPreferences.getTwitterToken(app));
		assertFalse(AppPreferences.getTwitterPostState(app));
	}

	/** Every row on screen shows its own kind of row: a share row its login button. */
	private static void assertRowsBound(ListView list) {
		// Forces a measure and layout at the list's current size so that its children reflect the
		// last setSelection. Child i is then adapter position firstVisible + i, and only the three
		// account rows may hold a setting button.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(0, 0, list.getWidth(), list.getHeight());
		for (int i = 0; i < list.getChildCount(); i++) {
			int row = list.getFirstVisiblePosition() + i;
			boolean share = row == FACEBOOK || row == TWITTER || row == MIXI;
			assertEquals(share, list.getChildAt(i).findViewById(R.id.button_setting) != null);
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h320dp")
	public void rowsScrolledOutAndBackKeepTheirKind() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listView_setting_list);
		assertTrue(list.getChildCount() < list.getCount());
		list.setSelection(list.getCount() - 1);
		assertRowsBound(list);
		list.setSelection(0);
		assertRowsBound(list);
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void licenceRowOpensItsLicenceAndAboutShowsTheVersion() {
		Context app = RuntimeEnvironment.getApplication();
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listView_setting_list);

		// The click passes a null view with the constant as both position and id. The started
		// intent is then fed to a real LicensesActivity to check the title and body it shows.
		list.performItemClick(null, TWITTER4J, TWITTER4J);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		LicensesActivity licence = Robolectric.buildActivity(LicensesActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.licenses_twitter4j_title),
				((TextView) licence.findViewById(R.id.textView_licence_title)).getText().toString());
		assertEquals(app.getString(R.string.licenses_twitter4j_body),
				((TextView) licence.findViewById(R.id.textView_licence_body)).getText().toString());

		// The about row opens an alert dialog, and its message must contain the version text.
		list.performItemClick(null, ABOUT, ABOUT);
		Dialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.0"));
	}
}
