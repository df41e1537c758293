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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.ShopDataManager;
import jp.solvolin.manga_kit.data.StampPackageInfo;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EditorWaitingTest {

	/** The shop lists one free frame package "tstframes" whose zip holds f01.png. */
	private static void serveShop() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			String[][] entries = {{"f01.png", "border_black.png"}, {"f01-thumb.png", "border_black-thumb.png"},
					{"icon.png", "icon.png"}};
			for (String[] entry : entries) {
				out.putNextEntry(new ZipEntry(entry[0]));
				try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
						.open("preinstall/pre_f_border/" + entry[1])) {
					in.transferTo(out);
				}
			}
		}
		String md5 = String.format("%032x",
				new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip.toByteArray())));
		File root = Files.createTempDirectory("server").toFile();
		File host = new File(root, "contents.shop-host.example");
		File pack = new File(host, "resources/package/t/s/t/f/tstframes/package.zip");
		pack.getParentFile().mkdirs();
		Files.write(pack.toPath(), zip.toByteArray());
		Files.writeString(new File(host, "shop_newest.json").toPath(), "{\"results\":[{\"identifier\":\"tstframes\","
				+ "\"author\":\"a\",\"title\":\"t\",\"detail\":\"d\",\"visible_from_date\":\"2020-01-01T00:00:00\","
				+ "\"visible_to_date\":\"2099-01-01T00:00:00\",\"purchase\":{\"required\":false,\"price\":0},"
				+ "\"package\":{\"check_sum\":\"" + md5 + "\",\"usable_to_date\":\"2099-01-01T00:00:00\"},"
				+ "\"resource\":{\"frames\":[\"f01.png\"],\"effects\":[],\"stamps\":[]}}]}");
		System.setProperty("standin.root", root.getPath());
		StandInServer.start();
	}

	private static void run(List<Runnable> background) {
		while (!background.isEmpty()) {
			background.remove(0).run();
		}
		Editors.idle();
	}

	@Test
	public void coverShowsWhileTheShopUpdatesOrAPackageDownloadsThenTheMenusListTheNewPackage() throws Exception {
		serveShop();
		List<Runnable> background = new ArrayList<>();
		ActivityController<EditorActivity> controller = Editors.start(background::add);
		EditorActivity editor = controller.get();
		View cover = editor.findViewById(R.id.relativeLayout_editor_waiting);
		assertEquals(View.VISIBLE, cover.getVisibility());
		run(background);
		assertEquals(View.GONE, cover.getVisibility());
		View frames = Editors.menu(editor, "menu_frame", R.id.linearLayout_frame_menu);
		assertNull(frames.findViewWithTag("tstframes"));

		// The shop's download screen fetches the listed package; the editor comes back meanwhile.
		controller.pause();
		StampPackageInfo item = ShopDataManager.getInstance(editor).getShopItems().get(0);
		Robolectric.buildActivity(ShopDownloadingActivity.class, new Intent().putExtra("item", item)).create();
		controller.resume();
		assertEquals(View.VISIBLE, cover.getVisibility());
		run(background);
		assertEquals(View.GONE, cover.getVisibility());
		assertNotNull(frames.findViewWithTag("tstframes"));
		Editors.tap(frames, "tstframes");
		assertNotNull(frames.findViewWithTag("f01.png"));
	}
}
