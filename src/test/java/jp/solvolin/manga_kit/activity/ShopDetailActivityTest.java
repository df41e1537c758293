/*
 * Walks from the shop list to one package's detail screen and on through its download. It checks
 * the detail texts, checks the icon and sample thumbnails by pixel colour, and checks that the
 * download control turns off once the package is installed. AsyncTasks run on a
 * PausedExecutorService, so settle can drain background work and main-looper results in turns. The
 * StandInServer must be running and the items folder must exist before the shop list loads.
 */
package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.data.DataPaths;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopDetailActivityTest {
	/**
	 * Holds every AsyncTask queued after overrideExecutor, so nothing runs until settle calls
	 * runAll.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();

	/**
	 * Alternates between running background tasks and idling the main looper until no task is left
	 * queued. This matters because a result handled on the main thread may queue further tasks.
	 */
	private void settle() {
		do {
			executor.runAll();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		} while (executor.hasQueuedTasks());
	}

	private static String text(ShopDetailActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The centre of the image shown in the view with the tag. */
	private static int centre(ShopDetailActivity activity, String tag) {
		// Finds the ImageView by its tag under the detail body and samples its bitmap's middle
		// pixel; for a bitmap of width 6, the sampled column is 3.
		ImageView view = activity.findViewById(R.id.linearLayout_shop_detail_body).findViewWithTag(tag);
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void detailShowsThePackageAndItsSamplesAndItsButtonIsOffOnceDownloaded() throws Exception {
		StandInServer.start();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		assertTrue(new File(DataPaths.getItemsDir(RuntimeEnvironment.getApplication())).mkdirs());
		ShopListActivity list = Robolectric.buildActivity(ShopListActivity.class).setup().get();
		settle();
		ListView listView = list.findViewById(R.id.listView_shop_list_new_item);
		// Clicks the first row of the new-items list with a freshly built row view, then takes the
		// intent the list starts. The same intent later rebuilds the detail screen.
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		Intent intent = Shadows.shadowOf(list).getNextStartedActivity();

		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, intent).setup().get();
		settle();
		assertEquals("Hoshi Works", text(detail, R.id.textView_shop_detail_body_author));
		assertEquals("Star set", text(detail, R.id.textView_shop_detail_body_title));
		assertEquals(detail.getString(R.string.shop_item_free), text(detail, R.id.textView_shop_detail_body_price));
		assertEquals("A star stamp, a sparkle effect and a star frame.", text(detail, R.id.textView_shop_detail_body_description));
		// The icon and each sample in its framed thumbnail: frame yellow, effect green, stamp teal.
		assertEquals(6, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.imageView_shop_detail_body_icon)).getDrawable()).getBitmap().getWidth());
		assertTrue(Color.red(centre(detail, "icon")) > 200);
		assertTrue(Color.red(centre(detail, "frame0")) > 200);
		assertTrue(Color.red(centre(detail, "effect0")) < 30);
		assertTrue(Color.blue(centre(detail, "stamp0")) > 100);

		// The download control is a layout clicked like a button. It starts
		// ShopDownloadingActivity, which is built here and settled until its last dialog shows;
		// the dialog's neutral button then closes it.
		View button = detail.findViewById(R.id.relativeLayout_shop_detail_body_download);
		assertTrue(button.isEnabled());
		button.performClick();
		Intent download = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(ShopDownloadingActivity.class.getName(), download.getComponent().getClassName());
		Robolectric.buildActivity(ShopDownloadingActivity.class, download).setup();
		settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		// Rebuilding the detail screen from the first intent shows the installed state: the
		// control is disabled and its label reads as downloaded.
		ShopDetailActivity again = Robolectric.buildActivity(ShopDetailActivity.class, intent).setup().get();
		assertFalse(again.findViewById(R.id.relativeLayout_shop_detail_body_download).isEnabled());
		assertEquals(again.getString(R.string.stamp_detail_downloaded), text(again, R.id.textView_shop_detail_body_download));
	}
}
