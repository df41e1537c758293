/*
 * Exercises CompleteActivity, opened as the editor would open it with a saved PNG path. It covers
 * switch-driven logins for mixi, Twitter and Facebook, posting to them, expired and refused
 * tokens, a denied login, campaign banners and handing the image to other apps. What was posted is
 * checked through the lists recorded by StandInServer and GraphRequest.posts. Each test starts
 * with no Facebook token, empty post lists and a 40 by 30 solid red PNG, so sent images can be
 * checked by size and colour.
 */
package jp.solvolin.manga_kit.activity;

import static jp.solvolin.manga_kit.activity.StandInUser.acceptMixi;
import static jp.solvolin.manga_kit.activity.StandInUser.acceptTwitter;
import static jp.solvolin.manga_kit.activity.StandInUser.authWebView;
import static jp.solvolin.manga_kit.activity.StandInUser.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.data.DataPaths;
import jp.solvolin.manga_kit.util.AppPreferences;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompleteActivityTest {
	private Context app;
	private File png;

	/**
	 * The server is started once for the class; the posts it records are cleared before each test
	 * instead.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	/**
	 * The Facebook token and the recorded posts are static and outlive a single test, so they are
	 * reset here along with a fresh image.
	 */
	@Before
	public void savedImage() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AccessToken.setCurrentAccessToken(null);
		GraphRequest.posts.clear();
		StandInServer.mixiPosts.clear();
		StandInServer.twitterPosts.clear();
		// A 40 by 30 bitmap in one red, so later checks can match the thumbnail, the width and the
		// colour of what is sent.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 40, 40));
		png = new File(app.getFilesDir(), "edit.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The complete screen as the editor starts it, with the saved image. */
	private ActivityController<CompleteActivity> build() {
		// The activity finds the image through the edit_image_path extra.
		Intent intent = new Intent(app, CompleteActivity.class).putExtra("edit_image_path", png.getPath());
		return Robolectric.buildActivity(CompleteActivity.class, intent);
	}

	private CompleteActivity open() {
		return build().setup().get();
	}

	/**
	 * setChecked fires the switch's change listener only when the state changes, so this acts like
	 * a user turning the switch on.
	 */
	private static void flip(CompleteActivity activity, int id) {
		((Switch) activity.findViewById(id)).setChecked(true);
	}

	/**
	 * Returns null when no alert was shown or the latest one is no longer showing, so callers can
	 * wait for a given message or check that none is up.
	 */
	private static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	private void post(CompleteActivity activity, String message) {
		((EditText) activity.findViewById(R.id.post_message_edittext)).setText(message);
		activity.findViewById(R.id.header_post).performClick();
	}

	@Test
	public void switchesLogInAndPostReachesMixiFacebookAndTwitter() throws Exception {
		CompleteActivity activity = open();
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.thumbnail_image)).getDrawable()).getBitmap();
		assertEquals(Color.rgb(200, 40, 40), thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
		// Post is disabled while no service is on, and is expected to be enabled once all three
		// are.
		assertFalse(activity.findViewById(R.id.header_post).isEnabled());

		flip(activity, R.id.mixi_login_togglebtn);
		acceptMixi();
		// Each login is awaited through its saved post state before the next switch is flipped.
		await(() -> AppPreferences.getMixiPostState(app));
		flip(activity, R.id.twitter_login_tooglebtn);
		acceptTwitter();
		await(() -> AppPreferences.getTwitterPostState(app));
		flip(activity, R.id.facebook_login_togglebtn);
		await(() -> AppPreferences.getFacebookPostState(app));
		assertTrue(activity.findViewById(R.id.header_post).isEnabled());

		post(activity, "Done! #manga");
		await(() -> app.getString(R.string.sns_post_success).equals(latestAlert()));
		// The mixi image is decoded and checked by width and by red channel within 4, so it may be
		// re-encoded. The Facebook and Twitter posts must carry the file's bytes unchanged.
		byte[] file = Files.readAllBytes(png.toPath());
		assertEquals("Done! #manga", StandInServer.mixiPosts.get(0).text);
		Bitmap sent = BitmapFactory.decodeByteArray(StandInServer.mixiPosts.get(0).image, 0, StandInServer.mixiPosts.get(0).image.length);
		assertEquals(40, sent.getWidth());
		assertEquals(200, Color.red(sent.getPixel(20, 15)), 4);
		assertEquals("Done! #manga", GraphRequest.posts.get(0).message);
		assertArrayEquals(file, GraphRequest.posts.get(0).image);
		assertEquals("Done! #manga", StandInServer.twitterPosts.get(0).text);
		assertArrayEquals(file, StandInServer.twitterPosts.get(0).image);
	}

	@Test
	public void staleMixiTokenIsRefreshedAndThePostGoesThrough() throws Exception {
		CompleteActivity activity = open();
		flip(activity, R.id.mixi_login_togglebtn);
		acceptMixi();
		await(() -> AppPreferences.getMixiPostState(app));
		String stale = AppPreferences.getMixiAccessToken(app);
		// Expires the token the server just issued; the post below must still succeed and leave a
		// different token saved.
		StandInServer.mixiExpire();

		post(activity, "again");
		await(() -> app.getString(R.string.sns_post_success).equals(latestAlert()));
		assertEquals("again", StandInServer.mixiPosts.get(0).text);
		assertNotEquals(stale, AppPreferences.getMixiAccessToken(app));
	}

	@Test
	public void refusedPostsOfferToLogInAgain() throws Exception {
		// Facebook holds the publish permission, so its post is expected to go through while the
		// other two are refused.
		AccessToken.setCurrentAccessToken(new AccessToken(Collections.singleton("publish_actions")));
		AppPreferences.setFacebookPostState(true, app);
		// Tokens these servers never issued, as left by an earlier install
		AppPreferences.saveMixiTokens("{\"access_token\":\"old\",\"refresh_token\":\"old\"}", app);
		AppPreferences.setMixiPostState(true, app);
		AppPreferences.setTwitterToken("old", app);
		AppPreferences.setTwitterTokenSecret("old", app);
		AppPreferences.setTwitterPostState(true, app);
		CompleteActivity activity = open();

		post(activity, "refused");
		// mixi's refusal comes first and sets its saved access token to an empty string;
		// dismissing that alert brings up Twitter's.
		await(() -> app.getString(R.string.mixi_post_again_authentication).equals(latestAlert()));
		assertEquals("", AppPreferences.getMixiAccessToken(app));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await(() -> app.getString(R.string.twitter_post_again_authentication).equals(latestAlert()));
		assertTrue(StandInServer.mixiPosts.isEmpty() && StandInServer.twitterPosts.isEmpty());
		assertEquals("refused", GraphRequest.posts.get(0).message);

		// The user does not log in again; a later post with every service off reports no success.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppPreferences.setFacebookPostState(false, app);
		AppPreferences.setTwitterPostState(false, app);
		post(activity, "nothing");
		shadowOf(Looper.getMainLooper()).idle();
		// With Facebook and Twitter off and mixi's token cleared above, no alert is expected to be
		// showing.
		assertNull(latestAlert());
	}

	@Test
	public void aPostWhoseFacebookPermissionWasRefusedIsNotSentByALaterLogin() throws Exception {
		// Logged in without the publish permission, Facebook posting on; the user grants nothing.
		AccessToken.setCurrentAccessToken(new AccessToken(Collections.<String>emptySet()));
		AppPreferences.setFacebookPostState(true, app);
		CompleteActivity activity = open();
		// Reads the activity's private permissions list by reflection; it is emptied around the
		// first post and publish_actions is put back after it.
		List<String> asked = ReflectionHelpers.getField(activity, "permissions");
		asked.clear();
		post(activity, "old");
		shadowOf(Looper.getMainLooper()).idle();
		asked.add("publish_actions");

		// Later, logged out, the Facebook switch logs in again.
		AccessToken.setCurrentAccessToken(null);
		((Switch) activity.findViewById(R.id.facebook_login_togglebtn)).setChecked(false);
		flip(activity, R.id.facebook_login_togglebtn);
		await(() -> AppPreferences.getFacebookPostState(app));
		shadowOf(Looper.getMainLooper()).idle();
		// The later login must not send the earlier post, so Facebook records nothing.
		assertTrue(GraphRequest.posts.isEmpty());
	}

	@Test
	public void twitterSwitchLeftBeforeItsTokenArrivesOpensNoLoginPage() {
		// Background AsyncTask work is held, so the Twitter token request cannot finish until the
		// activity has been destroyed.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<CompleteActivity> controller = build().setup();
		flip(controller.get(), R.id.twitter_login_tooglebtn);
		controller.pause().stop().destroy();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// When the held task finally runs, the latest dialog must not contain a login WebView.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.webview));
	}

	@Test
	public void deniedMixiLoginFromItsSwitchPostsNothing() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken(Collections.singleton("publish_actions")));
		AppPreferences.setFacebookPostState(true, app);
		CompleteActivity activity = open();

		flip(activity, R.id.mixi_login_togglebtn);
		WebView web = authWebView("https://mixi.jp/connect_authorize.pl");
		// The login page is always fetched fresh.
		assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
		// The error redirect is handed straight to the WebViewClient, as a page load would deliver
		// it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "example-app://callback?error=access_denied");
		shadowOf(Looper.getMainLooper()).idle();
		// The denied login turns the switch back off, and Facebook, set up beforehand, receives no
		// post.
		assertFalse(((Switch) activity.findViewById(R.id.mixi_login_togglebtn)).isChecked());
		assertTrue(GraphRequest.posts.isEmpty());
	}

	@Test
	public void runningCampaignShowsItsBannerAndOpensTheTweetDialog() throws Exception {
		// stubs/server/contents.shop-host.example/campaign.json: camp2024 runs, camp2019 has ended.
		// A banner left half-written by an earlier start is dropped, then fetched anew.
		File broken = new File(DataPaths.getCampaignDir(app), "camp2024");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), "half".getBytes("UTF-8"));
		CompleteActivity first = open();
		// The first screen deletes the broken file and shows no banner; the second screen finds
		// the banner fetched anew.
		await(() -> !broken.exists());
		assertEquals(0, ((LinearLayout) first.findViewById(R.id.banner_layout)).getChildCount());

		CompleteActivity activity = open();
		LinearLayout banners = activity.findViewById(R.id.banner_layout);
		// Two children are expected: the banner image followed by the campaign's text.
		await(() -> banners.getChildCount() == 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_complete_campaign).getVisibility());
		ImageView banner = (ImageView) banners.getChildAt(0);
		assertTrue(((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() > 0);
		assertEquals("Post your manga!", ((TextView) banners.getChildAt(1)).getText().toString());

		// Tapping the banner hands the image path, the campaign's tweet text and its identifier to
		// TweetDialogActivity.
		banner.performClick();
		Intent tweet = shadowOf(activity).getNextStartedActivity();
		assertEquals(TweetDialogActivity.class.getName(), tweet.getComponent().getClassName());
		assertEquals(png.getPath(), tweet.getStringExtra("image_path"));
		assertEquals("My manga #mangakit", tweet.getStringExtra("place_folder"));
		assertEquals("camp2024", tweet.getStringExtra("identifier"));
	}

	@Test
	public void lineInstagramAndMoreSendTheImage() {
		// The loop variable named app hides the field of the same name, which is why the
		// application is fetched from RuntimeEnvironment here. Each package is registered as a
		// launcher activity so that the package manager reports it as installed.
		for (String app : new String[] {"jp.naver.line.android", "com.instagram.android"}) {
			ResolveInfo launcher = new ResolveInfo();
			launcher.activityInfo = new ActivityInfo();
			launcher.activityInfo.packageName = app;
			launcher.activityInfo.name = app + ".Main";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
		}
		CompleteActivity activity = open();
		// The Instagram and share intents both carry the image as a file URI built from its path.
		Uri stream = Uri.parse("file://" + png.getPath());

		activity.findViewById(R.id.line_app_icon).performClick();
		Intent line = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, line.getAction());
		assertEquals(Uri.parse("line://msg/image/" + png.getPath()), line.getData());

		activity.findViewById(R.id.instagram_app_icon).performClick();
		Intent instagram = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.instagram.android", instagram.getPackage());
		assertEquals(stream, instagram.getParcelableExtra(Intent.EXTRA_STREAM));

		activity.findViewById(R.id.more_apps_icon).performClick();
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, more.getAction());
		assertEquals("image/png", more.getType());
		assertEquals(stream, more.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
