/*
 * Drives the editor through three waits with its AsyncTasks queued rather than run: the opening
 * shop update, a package download started while the editor is paused, and a download whose queued
 * work runs while the editor is paused. Editors.start routes each background task into a list, and
 * Editors.run drains it and idles the main looper, so the test chooses when work completes and
 * checks the waiting cover before and after. The download helper looks the package up in the
 * shared ShopDataManager's shop items.
 */
package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.ShopDataManager;
import jp.solvolin.manga_kit.data.StampPackageInfo;
import standin.StandInServer;

/**
 * The fixed screen qualifiers give the editor's layout one known size in every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EditorWaitingTest {

	@Test
	public void coverShowsWhileTheShopUpdatesOrAPackageDownloadsThenTheMenusListTheNewPackage() throws Exception {
		StandInServer.start();
		List<Runnable> background = new ArrayList<>();
		// background::add only collects tasks, so nothing the editor starts finishes until
		// Editors.run drains the list.
		ActivityController<EditorActivity> controller = Editors.start(background::add);
		EditorActivity editor = controller.get();
		View cover = editor.findViewById(R.id.relativeLayout_editor_waiting);
		// The editor's startup task is still queued, so the cover is up.
		assertEquals(View.VISIBLE, cover.getVisibility());
		Editors.run(background);
		assertEquals(View.GONE, cover.getVisibility());
		View frames = Editors.menu(editor, "menu_frame", R.id.linearLayout_frame_menu);
		assertNull(frames.findViewWithTag("star0002"));

		// The shop's download screen fetches a listed package (frames and effects); the editor comes
		// back meanwhile.
		controller.pause();
		download(editor, "star0002");
		controller.resume();
		assertEquals(View.VISIBLE, cover.getVisibility());
		Editors.run(background);
		assertEquals(View.GONE, cover.getVisibility());
		// The finished download adds the package to the frame menu under its identifier.
		assertNotNull(frames.findViewWithTag("star0002"));
		Editors.tap(frames, "star0002");
		// Tapping the package's entry lists its frames, one of them tagged starframe.png.
		assertNotNull(frames.findViewWithTag("starframe.png"));
		assertNotNull(Editors.menu(editor, "menu_effect", R.id.linearLayout_effect_menu).findViewWithTag("star0002"));

		// A download that ends while the editor is away: back, the cover is gone.
		controller.pause();
		download(editor, "frog0001");
		controller.resume();
		assertEquals(View.VISIBLE, cover.getVisibility());
		// The queued work runs while the editor is paused; on resume the cover must already be
		// hidden.
		controller.pause();
		Editors.run(background);
		controller.resume();
		assertEquals(View.GONE, cover.getVisibility());
	}

	/** The shop's download screen starts fetching the listed package with this identifier. */
	private static void download(EditorActivity editor, String identifier) {
		for (StampPackageInfo listed : ShopDataManager.getInstance(editor).getShopItems()) {
			if (listed.identifier.equals(identifier)) {
				Robolectric.buildActivity(ShopDownloadingActivity.class, new Intent().putExtra("item", listed)).create();
			}
		}
	}
}
