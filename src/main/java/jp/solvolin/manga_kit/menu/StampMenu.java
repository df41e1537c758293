/*
 * Builds and drives a stamp picker menu with a footer of category buttons, a package bar for "my
 * folder" packages, and a body grid of stamp thumbnails. init wires the views and picks the
 * starting body: recent history if the repository is ready, otherwise the first preset folder.
 * Footer, package and body clicks swap the single body view tagged "body" through clearBody and
 * one of the show methods. Stamp clicks resolve to a file path under the items directory, which
 * goes to the Listener and is recorded in the history repository. Package icons and thumbnail
 * bitmaps are held so that release and clearPackageBar can recycle them.
 */
package jp.solvolin.manga_kit.menu;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.solvolin.android.lib.view.ButtonGridView;
import jp.solvolin.android.lib.view.ButtonItem;
import jp.solvolin.android.lib.view.CustomHorizontalScrollView;
import jp.solvolin.android.lib.view.CustomImageButton;
import jp.solvolin.android.lib.view.SelectableToolbarLayout;
import jp.solvolin.android.lib.view.SideArrowView;
import jp.solvolin.android.lib.view.ToolbarLayout;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.data.DataPaths;
import jp.solvolin.manga_kit.data.MaterialLists;
import jp.solvolin.manga_kit.data.StampDatabase;
import jp.solvolin.manga_kit.data.StampLoader;
import jp.solvolin.manga_kit.data.StampLoader.StampItem;
import jp.solvolin.manga_kit.data.TrialPackageList;

public class StampMenu extends BaseMenu {
	/**
	 * Passed to each body grid as separator resources.
	 */
	private static final int[] stampBackgrounds = new int[] { R.drawable.stamp_bg_1, R.drawable.stamp_bg_2,
			R.drawable.stamp_bg_3, R.drawable.stamp_bg_4 };

	private LinearLayout headerBar;
	private RelativeLayout packageBar;
	private RelativeLayout bodyLayout;
	private LinearLayout footerLayout;

	private SideArrowView sideArrows;
	private CustomHorizontalScrollView footerScroll;

	private Listener listener;

	/**
	 * Thumbnails are taken from this cache when building a grid and put back as pending; clearBody
	 * flushes pending entries when the grid is removed, and release recycles all of them.
	 */
	private BitmapCache thumbCache;
	/**
	 * Decoded package icons, two per package; recycled when the package bar is cleared or the menu
	 * is released.
	 */
	private List<Bitmap> bitmaps;

	/**
	 * Id of the selected footer button; it stays -1 until init selects one.
	 */
	private int selectedId = -1;
	/**
	 * Package to show when "my folder" is entered. buildPackageBar resets it to the first package,
	 * and leaving "my folder" stores the current package in it.
	 */
	private String savedFolder;
	private String currentFolder;
	/**
	 * Decides how bodyListener reads a clicked tag: a history entry id when true, a file name in
	 * currentFolder when false.
	 */
	private boolean historyMode = false;

	private RelativeLayout emptyLayout;

	private long bookId = 0;

	/**
	 * Snapshot of the repository's history taken by setHistoryMode(true), so the grid and click
	 * lookups see one list even after addEntry changes the repository.
	 */
	private List<StampItem> stamps;
	private StampLoader stampRepository;

	public StampMenu(Context context, LinearLayout container, Listener callback) {
		super(context, container, callback, R.id.imageButton_menu_close);

		listener = callback;
	}

	@Override
	protected void init() {
		// Uses the bookId set before init runs; reload later passes the current value through
		// setUsableTo.
		stampRepository = new TrialPackageList(context, bookId);

		thumbCache = new BitmapCache(200);
		bitmaps = new ArrayList<Bitmap>();

		container.findViewById(R.id.imageButton_menu_shop)
				.setOnClickListener(shopClickListener);

		headerBar = (LinearLayout) container
				.findViewById(R.id.linearLayout_menu_header_bar);
		packageBar = (RelativeLayout) container
				.findViewById(R.id.relativeLayout_menu_package_bar);
		packageBar.removeAllViews();
		bodyLayout = (RelativeLayout) container
				.findViewById(R.id.relativeLayout_menu_body);
		bodyLayout.removeAllViews();

		buildPackageBar();

		// The first preset folder is the default body when no history is ready.
		currentFolder = MaterialLists.stampPresetNames[0];

		if (stampRepository.isReady()) {
			setHistoryMode(true);
			showHistoryItems();
			selectedId = R.id.imageButton_stamp_menu_footer_history;
		}
		else {
			showFolderContents();
			selectedId = R.id.imageButton_stamp_menu_footer_balloon;
		}

		// Footerを初期化
		sideArrows = (SideArrowView) container
				.findViewById(R.id.sideArrowView_stamp_menu_footer);
		sideArrows.setArrowDrawables(R.drawable.tool_arrow_left,
				R.drawable.tool_arrow_right);

		footerScroll = (CustomHorizontalScrollView) container
				.findViewById(R.id.scrollView_stamp_menu_footer);
		footerScroll.setOnScrollToSideListener(scrollListener);

		footerLayout = (LinearLayout) container
				.findViewById(R.id.linearLayout_stamp_menu_footer);
		// Only children that carry a tag become clickable; the tag doubles as the folder name in
		// footerClickListener's fallback branch.
		int count = footerLayout.getChildCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				View view = footerLayout.getChildAt(i);
				String tag = (String) view.getTag();
				if (tag != null) {
					view.setClickable(true);
					view.setOnClickListener(footerClickListener);
				}
			}
		}

		updateFooter();

		// A preId of -1 skips deselecting a previous button.
		selectFooterButton(selectedId, -1);
	}

	@Override
	protected void reload() {
		// The repository is refreshed before anything is rebuilt, so the history snapshot taken
		// below is current.
		stampRepository.setUsableTo(bookId);
		stampRepository.refresh();

		clearPackageBar();
		// Rebuilding resets savedFolder to the first package, so "my folder" returns to that
		// package rather than the one last viewed.
		buildPackageBar();

		// Only "my folder" and history bodies depend on repository or package data; a preset
		// folder body is left as it is.
		if (selectedId == R.id.imageButton_stamp_menu_footer_myfolder) {
			clearBody();
			currentFolder = savedFolder;
			showFolderContents();
		}
		else if (selectedId == R.id.imageButton_stamp_menu_footer_history) {
			setHistoryMode(true);
			clearBody();
			showHistoryItems();
		}
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	private void buildPackageBar() {
		// パッケージリスト作成
		List<ButtonItem> packages = queryPackages();

		// With no packages the bar stays empty, and savedFolder is null so that "my folder" shows
		// the empty view.
		if (packages == null) {
			savedFolder = null;
			return;
		}

		if (packages.size() < 1) {
			savedFolder = null;
			return;
		}

		int padding = context.getResources().getDimensionPixelSize(
				R.dimen.oneline_item_padding);

		SelectableToolbarLayout gView = new SelectableToolbarLayout(context);
		gView.setItemSize(
				context.getResources().getDimensionPixelSize(R.dimen.package_bar_item_width),
				context.getResources().getDimensionPixelSize(R.dimen.package_bar_item_height));
		gView.setItemPadding(new int[] { padding, padding, padding, padding });
		gView.setItemBackground(R.drawable.bg_menu_header);
		gView.setListener(packageListener);
		gView.setArrowResources(R.drawable.tool_arrow_left,
				R.drawable.tool_arrow_right);
		gView.setupContentsAndView(packages);
		gView.setTag("header");

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		packageBar.addView(gView, params);
		packageBar.invalidate();

		// 先頭のパッケージ名を保存しておく
		savedFolder = packages.get(0).tag;
		if (savedFolder != null) {
			for (ButtonItem item : packages) {
				if (savedFolder.equals(item.tag)) {
					savedFolder = item.tag;
					break;
				}
			}
		}
	}

	/**
	 * Reads package names for the current book and pairs each with a selected/unselected icon from
	 * its folder. A package whose folder has neither icon file is skipped.
	 */
	private List<ButtonItem> queryPackages() {
		List<ButtonItem> packages = new ArrayList<ButtonItem>();

		Cursor c = StampDatabase.getInstance(context).queryStampPackages(false,
				bookId, new String[] { "package_name" });
		if (c.moveToFirst()) {
			do {
				// パッケージ名取得
				ButtonItem item = new ButtonItem();
				item.tag = c.getString(c
						.getColumnIndex("package_name"));

				Bitmap sourceIconS = loadBitmap(item.tag, "icon-selected.png");
				Bitmap sourceIcon = loadBitmap(item.tag, "icon.png");

				// If only one icon exists, it serves both states.
				if (sourceIconS != null || sourceIcon != null) {
					if (sourceIconS == null) {
						sourceIconS = sourceIcon;
					}
					else if (sourceIcon == null) {
						sourceIcon = sourceIconS;
					}

					bitmaps.add(sourceIconS);
					bitmaps.add(sourceIcon);

					BitmapDrawable selected = new BitmapDrawable(
							context.getResources(), sourceIconS);
					BitmapDrawable unselected = new BitmapDrawable(
							context.getResources(), sourceIcon);

					StateListDrawable sld = new StateListDrawable();
					// The selected state is added before the catch-all empty state set, because a
					// StateListDrawable uses the first state that matches.
					sld.addState(new int[] { android.R.attr.state_selected },
							selected);
					sld.addState(new int[] {}, unselected);

					item.icon = sld;

					if (item.icon != null) {
						packages.add(item);
					}
				}
			} while (c.moveToNext());
		}

		c.close();

		return packages;
	}

	private void showFolderContents() {
		if (currentFolder == null) {
			showEmptyView();
			return;
		}

		// スタンプ一覧の作成
		List<ButtonItem> stamps = queryFolderItems();

		if (stamps == null) {
			showEmptyView();
			return;
		}

		if (stamps.size() < 1) {
			showEmptyView();
			return;
		}

		ButtonGridView gv = new ButtonGridView(context);
		gv.setItemSize(
				context.getResources().getDimensionPixelSize(R.dimen.twoline_item_height),
				context.getResources().getDimensionPixelSize(R.dimen.twoline_item_height));
		gv.setItemBackground(R.drawable.bg_menu_icon);
		gv.setSeparatorResIds(stampBackgrounds);
		gv.setListener(bodyListener);
		gv.setArrowResources(R.drawable.tool_arrow_left,
				R.drawable.tool_arrow_right);
		gv.setupContentsAndView(stamps);
		gv.setTag("body");

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bodyLayout.addView(gv, params);
		bodyLayout.invalidate();
	}

	/**
	 * Each row's tag is both the grid item tag and the stamp file name. The cache key joins folder
	 * and file, so folder "a" with tag "b.png" gives key "ab.png".
	 */
	private List<ButtonItem> queryFolderItems() {
		List<ButtonItem> stamps = new ArrayList<ButtonItem>();

		StampDatabase sdb = StampDatabase.getInstance(context);
		Cursor c = sdb.queryStamps(currentFolder, new String[] { "tag" });
		if (c.moveToFirst()) {
			do {
				ButtonItem item = new ButtonItem();

				item.tag = c.getString(c
						.getColumnIndex("tag"));

				String value = c.getString(c
						.getColumnIndex("tag"));

				Bitmap bitmap = thumbCache.take(currentFolder + value);
				if (bitmap == null) {
					// On a cache miss the "-thumb" file is decoded from disk; rows with no
					// readable thumbnail are left out of the grid.
					bitmap = loadThumbnail(currentFolder, value);
				}

				if (bitmap != null) {
					thumbCache.putPending(currentFolder + value, bitmap);
					item.icon = new BitmapDrawable(context.getResources(),
							bitmap);
					stamps.add(item);
				}
			} while (c.moveToNext());
		}

		c.close();

		return stamps;
	}

	private void showHistoryItems() {
		List<ButtonItem> stamps = queryHistoryItems();

		if (stamps == null) {
			showEmptyView();
			return;
		}

		if (stamps.size() < 1) {
			showEmptyView();
			return;
		}

		ButtonGridView gv = new ButtonGridView(context);
		gv.setItemSize(
				context.getResources().getDimensionPixelSize(R.dimen.twoline_item_height),
				context.getResources().getDimensionPixelSize(R.dimen.twoline_item_height));
		gv.setItemBackground(R.drawable.bg_menu_icon);
		gv.setSeparatorResIds(stampBackgrounds);
		gv.setListener(bodyListener);
		gv.setArrowResources(R.drawable.tool_arrow_left,
				R.drawable.tool_arrow_right);
		gv.setupContentsAndView(stamps);
		gv.setTag("body");

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bodyLayout.addView(gv, params);
		bodyLayout.invalidate();
	}

	private List<ButtonItem> queryHistoryItems() {
		List<ButtonItem> stamps = new ArrayList<ButtonItem>();

		// Walks the snapshot taken by setHistoryMode, not the live repository list.
		for (StampItem entry : this.stamps) {
			ButtonItem item = new ButtonItem();

			// The entry's id doubles as the grid tag; bodyListener parses it back with
			// Long.valueOf and matches it against entry.id, so two entries with equal ids
			// resolve to the first.
			item.tag = String.valueOf(entry.id);

			// Uses the same folder+file key form as queryFolderItems, so thumbnails already
			// decoded for a folder grid can be reused here.
			Bitmap bitmap = thumbCache.take(entry.name + entry.value);
			if (bitmap == null) {
				bitmap = loadThumbnail(entry.name, entry.value);
			}

			if (bitmap != null) {
				thumbCache.putPending(entry.name + entry.value, bitmap);
				item.icon = new BitmapDrawable(context.getResources(), bitmap);
				stamps.add(item);
			}
		}

		return stamps;
	}

	private void setHistoryMode(boolean flag) {
		historyMode = flag;
		if (historyMode) {
			// 一覧をコピーしておく
			List<StampItem> entries = stampRepository.getItems();
			// A copy, so entries added by bodyListener while this grid is shown don't change the
			// list that click lookups search.
			stamps = new ArrayList<StampItem>(entries);
		}
	}

	private void showEmptyView() {
		// Built once and reused; its "body" tag lets clearBody remove it just like a grid.
		if (emptyLayout == null) {
			emptyLayout = new RelativeLayout(context);

			TextView text = new TextView(context);
			text.setText(R.string.stamp_menu_noitems);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			emptyLayout.addView(text, params);

			emptyLayout.setTag("body");
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		bodyLayout.addView(emptyLayout, params);
		bodyLayout.invalidate();
	}

	/**
	 * The package bar header is shown only while "my folder" is selected.
	 */
	private void updateFooter() {
		if (selectedId != R.id.imageButton_stamp_menu_footer_myfolder) {
			headerBar.setVisibility(View.GONE);
		}
		else {
			headerBar.setVisibility(View.VISIBLE);
		}

		container.invalidate();
	}

	private void clearPackageBar() {
		// Icons are recycled only when a bar was actually present, since each rebuild adds a new
		// pair of bitmaps for every package.
		View target = packageBar.findViewWithTag("header");

		if (target != null) {
			packageBar.removeView(target);

			for (Bitmap bitmap : bitmaps) {
				bitmap.recycle();
			}
			bitmaps.clear();
		}
	}

	private void clearBody() {
		View target = bodyLayout.findViewWithTag("body");

		if (target != null) {
			bodyLayout.removeView(target);
			// Pending thumbnails are flushed only after the view that displays them has been
			// detached.
			thumbCache.flushPending();
		}
	}

	/**
	 * Inserts "-thumb" before the last dot: "cat.v2.png" becomes "cat.v2-thumb.png" in the same
	 * package folder.
	 */
	private Bitmap loadThumbnail(String packageName, String tag) {
		int pos = tag.lastIndexOf(".");
		String thumbName = tag.substring(0, pos) + "-thumb"
				+ tag.substring(pos, tag.length());
		return loadBitmap(packageName, thumbName);
	}

	/**
	 * Returns null when the file is absent; BitmapFactory.decodeFile also returns null for a file
	 * it can't decode.
	 */
	private Bitmap loadBitmap(String packageName, String filename) {
		// 素材読み込み
		String rootDir = DataPaths.getItemsDir(context);
		String imagePath = rootDir + "/" + packageName + "/" + filename;

		if (!new File(imagePath).exists()) {
			return null;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return BitmapFactory.decodeFile(imagePath, opt);
	}

	private void selectFooterButton(int id, int preId) {
		// 新ボタン処理
		CustomImageButton newButton = (CustomImageButton) footerLayout.findViewById(id);
		// The new button is selected before the old one is cleared; callers pass the previous
		// selectedId, so selectedId must be updated after this call.
		newButton.setSelected(true);

		// 旧ボタン処理
		if (preId >= 0) {
			CustomImageButton oldButton = (CustomImageButton) footerLayout.findViewById(preId);
			oldButton.setSelected(false);
		}

		footerLayout.invalidate();
	}

	@Override
	public void release() {
		if (bitmaps != null) {
			for (Bitmap bitmap : bitmaps) {
				bitmap.recycle();
			}
			bitmaps.clear();
		}

		if (thumbCache != null) {
			thumbCache.recycleAll();
		}
	}

	private void trackStamp(String name, String value) {
		AnalyticsTracker.trackStampEdit(context, name, value);
	}

	private ToolbarLayout.OnItemClickListener packageListener = new ToolbarLayout.OnItemClickListener() {
		// Reselecting the package already shown does nothing, which avoids rebuilding the same
		// grid.
		@Override
		public void onItemSelected(String tag) {
			if (!currentFolder.equals(tag)) {
				clearBody();
				currentFolder = tag;
				showFolderContents();
			}
		}
	};

	private ToolbarLayout.OnItemClickListener bodyListener = new ToolbarLayout.OnItemClickListener() {
		@Override
		public void onItemSelected(String tag) {
			// Both values come from history or from the folder tag, then form the path
			// items-dir/folder/file.
			String nativeTab = null;
			String nativePath = null;

			if (historyMode) {
				Long id = Long.valueOf(tag);
				if (id == null) {
					return;
				}

				// Finds the snapshot entry whose id matches the parsed tag.
				for (StampItem entry : stamps) {
					if (entry.id == id) {
						nativeTab = entry.name;
						nativePath = entry.value;
						break;
					}
				}
			}
			else {
				nativeTab = currentFolder;
				nativePath = tag;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(DataPaths.getItemsDir(StampMenu.this.context));
			sb.append("/").append(nativeTab);
			sb.append("/").append(nativePath);

			String path = sb.toString();

			// The listener gets the full path first; tracking and history recording follow.
			listener.onStampSelected(path);

			trackStamp(nativeTab, nativePath);
			if (stampRepository != null) {
				// Recording the pick updates the repository only; the history grid on screen keeps
				// its snapshot until history is shown again or the menu is reloaded.
				stampRepository.addEntry(nativeTab, nativePath);
			}
		}
	};

	private View.OnClickListener shopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onShopClicked(container);
		}
	};

	private View.OnClickListener footerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the button that is already selected is ignored.
			if (selectedId != v.getId()) {
				if (v.getId() == R.id.imageButton_stamp_menu_footer_history) {
					// Leaving "my folder" stores the package being viewed, so returning to it
					// restores that package.
					if (selectedId == R.id.imageButton_stamp_menu_footer_myfolder) {
						savedFolder = currentFolder;
					}
					clearBody();
					setHistoryMode(true);
					showHistoryItems();
				}
				else if (v.getId() == R.id.imageButton_stamp_menu_footer_myfolder) {
					clearBody();
					// Falls back to savedFolder, which is null when there are no packages, and in
					// that case the empty view is shown.
					currentFolder = savedFolder;
					setHistoryMode(false);
					showFolderContents();
				}
				else {
					if (selectedId == R.id.imageButton_stamp_menu_footer_myfolder) {
						savedFolder = currentFolder;
					}
					// Any other footer button names its preset folder through its view tag.
					String tag = (String) v.getTag();
					if (tag != null) {
						clearBody();
						currentFolder = tag;
						setHistoryMode(false);
						showFolderContents();
					}
				}

				// The old selectedId is passed so that the button can be deselected before the
				// field moves on; updateFooter then reads the new value.
				selectFooterButton(v.getId(), selectedId);
				selectedId = v.getId();
				updateFooter();
			}
		}
	};

	/**
	 * Greys out the footer's left arrow at the scroll start and its right arrow at the scroll end,
	 * and re-enables each one when scrolling moves away from that edge.
	 */
	private CustomHorizontalScrollView.OnScrollToSideListener scrollListener = new CustomHorizontalScrollView.OnScrollToSideListener() {
		@Override
		public void onScrollAtStart(CustomHorizontalScrollView scrollView) {
			sideArrows.setLeftArrowEnable(false);
		}

		@Override
		public void onScrollLeftStart(CustomHorizontalScrollView scrollView) {
			sideArrows.setLeftArrowEnable(true);
		}

		@Override
		public void onScrollAtEnd(CustomHorizontalScrollView scrollView) {
			sideArrows.setRightArrowEnable(false);
		}

		@Override
		public void onScrollLeftEnd(CustomHorizontalScrollView scrollView) {
			sideArrows.setRightArrowEnable(true);
		}
	};

	/**
	 * The menu's callbacks: onStampSelected receives the full file path of the picked stamp, and
	 * onShopClicked receives the menu container.
	 */
	public interface Listener extends Callback {
		void onStampSelected(String path);
		void onShopClicked(View targetView);
	}

}
