/*
 * Checks the shop's new-items list. It shows a waiting panel, then lists packages with their
 * titles, authors and icons. It fetches again on reload, opens a package's detail when started
 * with an identifier, and fetches again an icon that failed once the screen resumes. The tests
 * serve a copy of the stub files so that one test can delete an icon. AsyncTasks run on a
 * PausedExecutorService that settle drains, and a fetched icon is told apart from the placeholder
 * by its width of 6.
 */
package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.data.StampPackageInfo;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopListActivityTest {
	/** The frog package's icon in this class's copy of the served files. */
	private static final String FROG_ICON = "contents.shop-host.example/images/shop/icon/f/r/o/g/frog0001/icon-180.png";

	private final PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		// This class serves a copy of stubs/server, so that one test can take a file away.
		if (System.getProperty("standin.root") == null) {
			// The copy goes under the target folder in a new directory whose name starts with the
			// given prefix.
			Path copy = Files.createTempDirectory(Paths.get("target"), "standin");
			Path source = Paths.get("stubs/server");
			try (Stream<Path> files = Files.walk(source)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					// Relativizing against the source and resolving the result maps each walked
					// path, including the source itself, to the same place in the copy. Files.walk
					// yields each directory before its contents, so parent folders exist before
					// files are copied into them.
					Path to = copy.resolve(source.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(to);
					} else {
						Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			System.setProperty("standin.root", copy.toString());
		}
		StandInServer.start();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Runs the background work and its results on the main thread until nothing is left. */
	private void settle() {
		do {
			executor.runAll();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		} while (executor.hasQueuedTasks());
	}

	/**
	 * Builds a new view for the position rather than reading an on-screen child.
	 */
	private static View row(ShopListActivity activity, int position) {
		ListView list = activity.findViewById(R.id.listView_shop_list_new_item);
		return list.getAdapter().getView(position, null, list);
	}

	/** The icon fetched for the row, null while the row shows the empty icon. */
	private static Bitmap icon(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.imageView_icon)).getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		// Only a bitmap of width 6 counts as a fetched icon; any other drawable or width reads as
		// null.
		return b != null && b.getWidth() == 6 ? b : null;
	}

	private static void assertListed(ShopListActivity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView_shop_list_new_item)).getAdapter();
		// Newest first; the paid package and the withdrawn one are not listed.
		assertEquals(2, adapter.getCount());
		assertEquals("star0002", ((StampPackageInfo) adapter.getItem(0)).identifier);
		assertEquals("frog0001", ((StampPackageInfo) adapter.getItem(1)).identifier);
		View star = row(activity, 0);
		assertEquals("Star set", ((TextView) star.findViewById(R.id.textView_title)).getText().toString());
		assertEquals("Hoshi Works", ((TextView) star.findViewById(R.id.textView_author)).getText().toString());
		// Each row shows its own package's icon (star yellow, frog green).
		assertTrue(Color.red(icon(star).getPixel(0, 0)) > 200);
		assertTrue(Color.red(icon(row(activity, 1)).getPixel(0, 0)) < 100);
		// The waiting panel is hidden once the list is shown.
		assertEquals(View.GONE, activity.findViewById(R.id.relativeLayout_shop_list_waiting).getVisibility());
	}

	@Test
	public void listsFreeVisiblePackagesNewestFirstWithIconsAndReloadFetchesAgain() {
		ShopListActivity activity = Robolectric.buildActivity(ShopListActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout_shop_list_waiting).getVisibility());
		settle();
		assertListed(activity);

		activity.findViewById(R.id.imageButton_shop_list_header_reload).performClick();
		// A new fetch runs, though the last one is recent.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout_shop_list_waiting).getVisibility());
		// The reload click queues exactly one task. Running it and idling delivers its result, and
		// settle then drains anything that result queues.
		assertEquals(1, executor.runAll());
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		settle();
		assertListed(activity);
	}

	@Test
	public void startedWithAnIdentifierOpensThatPackagesDetailThoughReloadedFirst() {
		Intent intent = new Intent().putExtra("identifier", "frog0001");
		// Whether or not reload is clicked before settling, the screen must start exactly one
		// ShopDetailActivity, carrying the entry for the identifier in its item extra.
		for (boolean reload : new boolean[] {true, false}) {
			ShopListActivity activity = Robolectric.buildActivity(ShopListActivity.class, intent).setup().get();
			if (reload) {
				activity.findViewById(R.id.imageButton_shop_list_header_reload).performClick();
			}
			settle();
			Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
			assertEquals(ShopDetailActivity.class.getName(), started.getComponent().getClassName());
			assertEquals("frog0001", ((StampPackageInfo) started.getParcelableExtra("item")).identifier);
			assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void anIconThatFailedIsFetchedWhenTheListComesBack() throws Exception {
		// The icon bytes are kept in memory, then the file is deleted from the served copy, so the
		// first fetch for the frog row fails while the star row's icon loads.
		File frogIcon = new File(System.getProperty("standin.root"), FROG_ICON);
		byte[] png = Files.readAllBytes(frogIcon.toPath());
		assertTrue(frogIcon.delete());
		ActivityController<ShopListActivity> controller = Robolectric.buildActivity(ShopListActivity.class).setup();
		settle();
		assertNotNull(icon(row(controller.get(), 0)));
		assertNull(icon(row(controller.get(), 1)));

		Files.write(frogIcon.toPath(), png);
		// The star row's view reused for the frog: it shows no icon, not the star's.
		ListView list = controller.get().findViewById(R.id.listView_shop_list_new_item);
		assertNull(icon(list.getAdapter().getView(1, row(controller.get(), 0), list)));
		// Pausing and resuming the screen starts the new fetch; after settling, both rows show
		// their own icons again.
		controller.pause().resume();
		settle();
		assertListed(controller.get());
	}
}
