/*
 * Shows a two-level picker: a header bar of packages and a body toolbar with the items of the
 * selected package, both read from StampDatabase. Subclasses supply the package and item queries
 * and the analytics hook. init builds both on first show, reload rebuilds both, and picking
 * another package rebuilds only the body. Package icons stay in loadedBitmaps until the bar is
 * cleared. Item thumbnails are parked in a BitmapCache pending map while shown, flushed into its
 * cache when the body is removed, and taken back from there on the next build.
 */
package jp.solvolin.manga_kit.menu;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.solvolin.android.lib.view.ButtonItem;
import jp.solvolin.android.lib.view.ImageToolbarLayout;
import jp.solvolin.android.lib.view.SelectableToolbarLayout;
import jp.solvolin.android.lib.view.ToolbarLayout;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.data.DataPaths;
import jp.solvolin.manga_kit.data.StampDatabase;

public abstract class PackageMenu extends BaseMenu {
	private RelativeLayout packageBar;
	private RelativeLayout bodyLayout;
	private RelativeLayout emptyLayout;
	/**
	 * Package-bar icons, recycled together when the bar is cleared or the menu is released.
	 */
	private List<Bitmap> loadedBitmaps;
	/**
	 * Created in init, so it stays null until first show; release checks for that.
	 */
	private BitmapCache bitmapCache;

	private int shopButtonId;
	/**
	 * Filter passed to queryPackages. Set it before first show, or call unload afterwards, for it
	 * to take effect.
	 */
	protected long itemId = 0;

	/**
	 * Tag of the package shown in the body; null when there are no packages.
	 */
	private String selectedPackage;

	public interface Listener extends BaseMenu.Callback {
		public void onItemPicked(String path);
		public void onClear();
		public void onShopClick(View v);
	}

	private Listener listener;

	public PackageMenu(Context context, LinearLayout container, Listener callback, int closeButtonId, int shopButtonId) {
		super(context, container, callback, closeButtonId);

		// Assigning these after the super call works because views and listeners are wired only in
		// init, which runs on first show rather than in the constructor.
		listener = callback;
		this.shopButtonId = shopButtonId;
	}

	@Override
	protected void init() {
		bitmapCache = new BitmapCache(100);
		loadedBitmaps = new ArrayList<Bitmap>();

		View button = container.findViewById(shopButtonId);
		button.setOnClickListener(shopClickListener);

		packageBar = (RelativeLayout)container.findViewById(R.id.relativeLayout_menu_package_bar);
		packageBar.removeAllViews();
		bodyLayout = (RelativeLayout)container.findViewById(R.id.relativeLayout_menu_body);
		bodyLayout.removeAllViews();

		buildPackageBar();
		buildBody();
	}

	@Override
	protected void reload() {
		// The package bar goes first because buildPackageBar resets selectedPackage to the first
		// package, which buildBody then shows.
		clearPackageBar();
		buildPackageBar();
		clearBody();
		buildBody();
	}

	protected abstract Cursor queryPackages(StampDatabase db, String[] columns);
	protected abstract Cursor queryItems(StampDatabase db, String packageName, String[] columns);
	protected abstract void onItemSelected(String packageName, String itemName);

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	private void buildPackageBar() {
		List<ButtonItem> list = loadPackages();
		// With no packages, selectedPackage is null, so buildBody shows the empty message.
		if (list == null) {
			selectedPackage = null;
			return;
		}
		if (list.size() < 1) {
			selectedPackage = null;
			return;
		}

		int margin = context.getResources().getDimensionPixelSize(R.dimen.oneline_item_padding);

		SelectableToolbarLayout toolbar = new SelectableToolbarLayout(context);
		toolbar.setItemSize(context.getResources().getDimensionPixelSize(R.dimen.package_bar_item_width),
				context.getResources().getDimensionPixelSize(R.dimen.package_bar_item_height));
		toolbar.setItemPadding(new int[] { margin, margin, margin, margin });
		toolbar.setItemBackground(R.drawable.bg_menu_header);
		toolbar.setListener(packageListener);
		toolbar.setArrowResources(R.drawable.tool_arrow_left, R.drawable.tool_arrow_right);
		toolbar.setupContentsAndView(list);
		toolbar.setTag("header");

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		packageBar.addView(toolbar, params);
		packageBar.invalidate();

		// The first package in query order starts selected.
		selectedPackage = list.get(0).tag;
		if (selectedPackage == null) {
			return;
		}

		for (ButtonItem item : list) {
			if (selectedPackage.equals(item.tag)) {
				selectedPackage = item.tag;
				break;
			}
		}
	}

	private ToolbarLayout.OnItemClickListener packageListener = new ToolbarLayout.OnItemClickListener() {
		@Override
		public void onItemSelected(String tag) {
			// Reselecting the current package does nothing. Otherwise the old body is removed,
			// which flushes its thumbnails, before the new body is built.
			if (!selectedPackage.equals(tag)) {
				clearBody();
				selectedPackage = tag;
				buildBody();
			}
		}
	};

	private List<ButtonItem> loadPackages() {
		List<ButtonItem> list = new ArrayList<ButtonItem>();
		StampDatabase db = StampDatabase.getInstance(context);
		Cursor cursor = queryPackages(db, new String[] { "package_name" });
		// Packages with neither icon file are skipped. If only one file exists it serves for both
		// states, so loadedBitmaps may hold the same bitmap twice.
		if (cursor.moveToFirst()) {
			do {
				ButtonItem item = new ButtonItem();
				item.tag = cursor.getString(cursor.getColumnIndex("package_name"));
				Bitmap activeBitmap = loadBitmap(item.tag, "icon-selected.png");
				Bitmap inactiveBitmap = loadBitmap(item.tag, "icon.png");
				if ((activeBitmap != null) || (inactiveBitmap != null)) {
					activeBitmap = (activeBitmap != null) ? activeBitmap : inactiveBitmap;
					inactiveBitmap = (inactiveBitmap != null) ? inactiveBitmap : activeBitmap;
					loadedBitmaps.add(activeBitmap);
					loadedBitmaps.add(inactiveBitmap);
					Drawable activeStateDrawable = new BitmapDrawable(context.getResources(), activeBitmap);
					Drawable inactiveStateDrawable = new BitmapDrawable(context.getResources(), inactiveBitmap);
					StateListDrawable bgDrawable = new StateListDrawable();
					// The selected state uses the icon-selected image. The empty state set matches
					// every other state, so it must be added last.
					bgDrawable.addState(new int[] { android.R.attr.state_selected }, activeStateDrawable);
					bgDrawable.addState(new int[0], inactiveStateDrawable);
					item.icon = bgDrawable;
					if (item.icon != null) {
						list.add(item);
					}
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	private void buildBody() {
		// A missing package, or one with no loadable items, shows the empty message in place of a
		// toolbar.
		if (selectedPackage == null) {
			showEmptyMessage();
			return;
		}

		List<ButtonItem> list = loadBodyItems();
		if (list == null) {
			showEmptyMessage();
			return;
		}
		if (list.size() < 1) {
			showEmptyMessage();
			return;
		}

		int margin = context.getResources().getDimensionPixelSize(R.dimen.oneline_item_padding);

		ImageToolbarLayout toolbar = new ImageToolbarLayout(context);
		toolbar.setItemSize(context.getResources().getDimensionPixelSize(R.dimen.oneline_item_height),
				context.getResources().getDimensionPixelSize(R.dimen.oneline_item_height));
		toolbar.setItemPadding(new int[] { margin, margin, margin, margin });
		toolbar.setItemBackground(R.drawable.bg_menu_icon);
		toolbar.setListener(itemListener);
		toolbar.setArrowResources(R.drawable.tool_arrow_left, R.drawable.tool_arrow_right);
		toolbar.setupContentsAndView(list);
		toolbar.setTag("body");

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bodyLayout.addView(toolbar, params);
		bodyLayout.invalidate();
	}

	private ToolbarLayout.OnItemClickListener itemListener = new ToolbarLayout.OnItemClickListener() {
		@Override
		public void onItemSelected(String tag) {
			// The empty tag belongs to the clear item added for preinstalled packages; analytics
			// then receives the literal string null for both names.
			if (tag.equals("")) {
				listener.onClear();
				PackageMenu.this.onItemSelected("null", "null");
			} else {
				// Otherwise the item path is the items directory, the package name and the item
				// tag joined with slashes.
				String path = DataPaths.getItemsDir(context) + "/" + selectedPackage + "/" + tag;
				listener.onItemPicked(path);
				PackageMenu.this.onItemSelected(selectedPackage, tag);
			}
		}
	};

	private List<ButtonItem> loadBodyItems() {
		List<ButtonItem> list = new ArrayList<ButtonItem>();
		StampDatabase db = StampDatabase.getInstance(context);

		// A preinstalled package gets a leading clear item with an empty tag and only the frame
		// background as its icon.
		Cursor cursor = db.queryByPackageName(selectedPackage, new String[] { "preinstall" });
		if (cursor.moveToFirst()) {
			boolean isPreinstall = StampDatabase.intToBoolean(cursor.getInt(cursor.getColumnIndex("preinstall")));
			if (isPreinstall) {
				ButtonItem preinstallItem = new ButtonItem();
				preinstallItem.tag = "";
				preinstallItem.icon = context.getResources().getDrawable(R.drawable.bg_frame_background);
				list.add(preinstallItem);
			}
		}
		cursor.close();

		cursor = queryItems(db, selectedPackage, new String[] { "tag" });
		if (cursor.moveToFirst()) {
			do {
				ButtonItem item = new ButtonItem();
				item.tag = cursor.getString(cursor.getColumnIndex("tag"));
				String tag = cursor.getString(cursor.getColumnIndex("tag"));
				// Cache keys join package and tag with no separator. take removes the bitmap from
				// the cache, and a miss decodes the thumbnail file.
				Bitmap bitmap = bitmapCache.take(selectedPackage + tag);
				if (bitmap == null) {
					bitmap = loadThumb(selectedPackage, tag);
				}
				// Items whose thumbnail cannot be loaded are left out. Shown thumbnails go to the
				// pending map, where the cache cannot evict and recycle them until clearBody
				// flushes them.
				if (bitmap != null) {
					bitmapCache.putPending(selectedPackage + tag, bitmap);
					LayerDrawable d = new LayerDrawable(new Drawable[] {
							context.getResources().getDrawable(R.drawable.bg_frame_background),
							new BitmapDrawable(context.getResources(), bitmap)});
					item.icon = d;
					list.add(item);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	private void showEmptyMessage() {
		// The label layout is built once and reused. It carries the body tag, so clearBody removes
		// it like a toolbar.
		if (emptyLayout == null) {
			emptyLayout = new RelativeLayout(context);
			TextView label = new TextView(context);
			label.setText(R.string.stamp_menu_noitems);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			emptyLayout.addView(label, params);
			emptyLayout.setTag("body");
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		bodyLayout.addView(emptyLayout, params);
		bodyLayout.invalidate();
	}

	private View.OnClickListener shopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onShopClick(container);
		}
	};

	private void clearPackageBar() {
		// Bitmaps are recycled only after the header view is removed, and only when a header was
		// present.
		View header = packageBar.findViewWithTag("header");
		if (header != null) {
			packageBar.removeView(header);
			for (Bitmap bitmap : loadedBitmaps) {
				bitmap.recycle();
			}
			loadedBitmaps.clear();
		}
	}

	private void clearBody() {
		View body = bodyLayout.findViewWithTag("body");
		// Flushing only after the body view is gone moves its thumbnails into the cache, where
		// later puts may evict and recycle them.
		if (body != null) {
			bodyLayout.removeView(body);
			bitmapCache.flushPending();
		}
	}

	@Override
	public void release() {
		// Both fields are null if the menu was never shown, since init creates them.
		if (loadedBitmaps != null) {
			for (Bitmap bitmap : loadedBitmaps) {
				bitmap.recycle();
			}
			loadedBitmaps.clear();
		}
		if (bitmapCache != null) {
			bitmapCache.recycleAll();
		}
	}

	private Bitmap loadThumb(String packageName, String fileName) {
		// Inserts -thumb before the last dot, so frame.png becomes frame-thumb.png; the name is
		// expected to contain a dot.
		int index = fileName.lastIndexOf(".");
		String thumbnailName = fileName.substring(0, index) + "-thumb" + fileName.substring(index, fileName.length());
		return loadBitmap(packageName, thumbnailName);
	}

	private Bitmap loadBitmap(String packageName, String fileName) {
		String path = DataPaths.getItemsDir(context) + "/" + packageName + "/" + fileName;
		// A missing file gives null, which callers treat as no image.
		if (!new File(path).exists()) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(path, options);
	}
}
