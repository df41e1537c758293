/*
 * Checks the news screens against the feed served by StandInServer: the unread badge, the list
 * with its reload, the viewer with its browser link, and an article opened from a notification's
 * article_id. FeedManager is an application-wide instance, so the items and the read state it
 * holds are what the list screen shows and updates. The setup runs each AsyncTask inline, and
 * every step that waits for a feed result idles the main looper, because the result is only
 * applied there. Each test reads views and started intents through Robolectric shadows instead of
 * a real screen.
 */
package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import jp.solvolin.android.lib.rss.RssItem;
import jp.solvolin.manga_kit.FeedManager;
import jp.solvolin.manga_kit.R;

@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {

	@Before
	public void setUp() throws Exception {
		// Started before every test, as each one triggers a feed request.
		standin.StandInServer.start();
		// The feed task fetches from the stand-in server on the calling thread; its result is
		// still delivered through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Throws if the id is absent from the row or its view is not a TextView.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheFeedReloadsItAndClearsTheNewsBadge() {
		// The top screen asks first: nothing has been read yet, so the newest item is new.
		FeedManager feed = FeedManager.getInstance(RuntimeEnvironment.getApplication());
		// The callback is empty because only FeedManager's own state is checked afterwards.
		feed.requestUpdate(300000L, () -> { });
		// Idling applies the result posted to the main looper; before this, hasNewItems has
		// nothing to compare.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(feed.hasNewItems());

		InformationListActivity activity = Robolectric.buildActivity(InformationListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.listView_information_list);
		// The feed holds three items; position 0 is the newest.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2026.12.01", text(row, R.id.textView_date));
		assertEquals("Winter stamp pack", text(row, R.id.textView_title));
		assertEquals("Snow and scarves for your photos.", text(row, R.id.textView_description));
		// Showing the list marks the items read, so the badge condition is cleared.
		assertFalse(feed.hasNewItems());

		// The reference is kept to prove that the reload installs a new list object.
		List<RssItem> before = feed.getItems();
		View waiting = activity.findViewById(R.id.relativeLayout_information_list_waiting);
		activity.findViewById(R.id.imageButton_information_list_header_reload).performClick();
		// The waiting cover appears at once on the click; it stays until the looper delivers the
		// result.
		assertEquals(View.VISIBLE, waiting.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, waiting.getVisibility());
		// assertNotSame compares identity, so this passes only if the reload replaced the list,
		// not merely refilled it.
		assertNotSame(before, feed.getItems());
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void rowOpensTheViewerWhichHandsTheLinkToTheBrowser() {
		InformationListActivity activity = Robolectric.buildActivity(InformationListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.listView_information_list);
		// Clicking position 1 starts the viewer for the second item.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// getNextStartedActivity pops the intent, so a later call sees only activities started
		// after this one.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(InformationViewerActivity.class.getName(), opened.getComponent().getClassName());

		// The viewer is built from the very intent the list started, so it receives the same item
		// extra.
		InformationViewerActivity viewer = Robolectric.buildActivity(InformationViewerActivity.class, opened).setup().get();
		WebView webView = viewer.findViewById(R.id.webView_information_viewer);
		// The article is rendered through loadDataWithBaseURL, so the test inspects the generated
		// HTML.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains("<div class=\"created\">2026.11.15</div>"));
		assertTrue(page.data.contains("<div class=\"title\">New pen tones</div>"));
		assertTrue(page.data.contains("<p>Pick a tone in the pen menu and draw.</p>"));

		// The browser button hands the item's link to an ACTION_VIEW intent.
		viewer.findViewById(R.id.imageButton_information_viewer_header_browser).performClick();
		Intent browser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://info.example/articles/124.html"), browser.getData());
	}

	@Test
	public void articleOfANotificationOpensOnceAndNotAgainOnReload() {
		// article_id is the extra a notification carries to open one article.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), InformationListActivity.class).putExtra("article_id", "125");
		InformationListActivity activity = Robolectric.buildActivity(InformationListActivity.class, start).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// After the feed loads, the list opens the matching article by itself and passes the
		// RssItem as "item".
		RssItem opened = shadowOf(activity).getNextStartedActivity().getParcelableExtra("item");
		assertEquals("Winter stamp pack", opened.title);

		activity.findViewById(R.id.imageButton_information_list_header_reload).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A reload loads the feed again without reopening the article: no further activity is
		// started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// An article whose link has no file extension.
		start.putExtra("article_id", "123");
		activity = Robolectric.buildActivity(InformationListActivity.class, start).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		opened = shadowOf(activity).getNextStartedActivity().getParcelableExtra("item");
		assertEquals("Welcome to Manga Kit", opened.title);
	}
}
