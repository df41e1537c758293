/*
 * Runs a picture editor: the image path from the launching Intent is decoded, made square, and
 * shown under a pen drawing layer and a stamp layer inside a square frame sized to the screen
 * width. Each menu tab opens one menu whose listener forwards choices to one of those three
 * layers, and selectedMenuId keeps at most one menu open. Saving renders all three layers at the
 * squared image's size and hands them to ImageSaveTask, whose callback moves on to
 * CompleteActivity. Asynchronous shop, feed, download and save callbacks check the destroyed flag
 * first, since they may arrive after onDestroy released the layers.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.solvolin.android.lib.view.CustomHorizontalScrollView;
import jp.solvolin.android.lib.view.CustomImageButton;
import jp.solvolin.android.lib.view.PaintView;
import jp.solvolin.android.lib.view.SideArrowView;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.FeedManager;
import jp.solvolin.manga_kit.ImageSaveTask;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.ShopDataManager;
import jp.solvolin.manga_kit.StampDownloader;
import jp.solvolin.manga_kit.editor.DrawingEditor;
import jp.solvolin.manga_kit.editor.DrawingLayer;
import jp.solvolin.manga_kit.editor.StampManager;
import jp.solvolin.manga_kit.menu.BaseMenu;
import jp.solvolin.manga_kit.menu.InkMenu;
import jp.solvolin.manga_kit.menu.LibraryMenu;
import jp.solvolin.manga_kit.menu.PackageMenu;
import jp.solvolin.manga_kit.menu.PenMenu;
import jp.solvolin.manga_kit.menu.StampMenu;
import jp.solvolin.manga_kit.menu.StoreMenu;
import jp.solvolin.manga_kit.menu.TextMenu;
import jp.solvolin.manga_kit.menu.TextureMenu;
import util.log.Logger;

public class EditorActivity extends Activity {

	/**
	 * Holds the running save; saveCallback.onResult sets it back to null.
	 */
	protected ImageSaveTask saveTask;

	/**
	 * Maps each menu id to its menu; the id is the same string as the menu tab's view tag, such as
	 * "menu_pen". It is filled in setupCanvas and walked in onDestroy to release each menu.
	 */
	private Map<String, BaseMenu> menus;

	/**
	 * Id of the open menu, or null when none is open; selectMenu sets it and deselectMenu clears
	 * it.
	 */
	private String selectedMenuId;

	/**
	 * Size of the squared original. loadOriginalBitmap makes the bitmap width by width, so both
	 * values are equal, and each layer is rendered at this size when saving.
	 */
	private int imageWidth;
	private int imageHeight;

	/**
	 * Set near the end of onDestroy; callbacks that can fire later return early when it is true,
	 * so they do not touch released views or layers.
	 */
	private boolean destroyed = false;

	/**
	 * Path from the launching Intent; the file is deleted in onDestroy once the activity is
	 * finishing.
	 */
	private String originalImagePath;

	/**
	 * ボタンクリックイベントリスナ
	 */
	private final View.OnClickListener menuClickListener = new View.OnClickListener() {

		public void onClick(final View view) {

			// The save button only asks for confirmation with dialog 1; the save itself starts
			// from that dialog's positive button.
			switch (view.getId()) {
			case R.id.imageButton_editor_header_save:
				showDialog(1);
				break;
			case R.id.imageButton_editor_header_info:
				openInformation();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * メニュータブクリックリスナ
	 */
	private final View.OnClickListener menuItemClickListener = new View.OnClickListener() {

		public void onClick(final View view) {

			// Each menu tab carries its menu id as its tag; setupCanvas gives this listener only
			// to tagged tabs, so the null check just guards against an untagged view.
			String id = (String) view.getTag();

			if (id != null) {
				selectMenu(id);
			}
		}
	};

	/**
	 * インクメニュークリックリスナ
	 */
	private final InkMenu.Listener inkListener = new InkMenu.Listener() {

		// Tapping the menu's own view closes the open menu, as in the other menu listeners below.
		public void onViewClicked(View view) {
			deselectMenu();
		}

		public void onInkCleared() {
			drawingEditor.applyDefaults();
		}

		public void onInkSelected(String inkId) {
			drawingEditor.setScreen(inkId);
		}

		public void onPaperSelected(String paperId) {
			drawingEditor.setTone(paperId);
		}

		public void onColorChanged(int colorSelection) {
			drawingEditor.setColorValue(colorSelection);
		}

		public void onEdgeChanged(int edgeSelection) {
			drawingEditor.setEdgeValue(edgeSelection);
		}
	};

	/**
	 * テクスチャクリックリスナ
	 */
	private final TextureMenu.TextureSelectListener textureListener = new TextureMenu.TextureSelectListener() {

		public void onViewClicked(View view) {
			deselectMenu();
		}

		public void onTextureSelected(String textureId) {
			drawingEditor.setPattern(textureId);
		}
	};

	/**
	 * Picks from this menu go to the drawing layer's tone, while effectListener below sends its
	 * picks to the drawing layer's screen; both open the shop from their shop button.
	 */
	private final PackageMenu.Listener libraryListener = new PackageMenu.Listener() {

		public void onViewClicked(View view) {
			deselectMenu();
		}

		public void onItemPicked(String id) {
			drawingLayer.setTone(id);
		}

		public void onClear() {
			drawingLayer.clearTone();
		}

		public void onShopClick(View view) {
			openShop();
		}
	};

	private final PackageMenu.Listener effectListener = new PackageMenu.Listener() {

		public void onViewClicked(View view) {
			deselectMenu();
		}

		public void onItemPicked(String id) {
			drawingLayer.setScreen(id);
		}

		public void onClear() {
			drawingLayer.clearScreen();
		}

		public void onShopClick(View view) {
			openShop();
		}
	};

	private final StampMenu.Listener stampListener = new StampMenu.Listener() {

		public void onViewClicked(View view) {
			deselectMenu();
		}

		public void onStampSelected(String id) {
			stampManager.addStampFromFile(id);
		}

		public void onShopClicked(View view) {
			openShop();
		}
	};

	private final PenMenu.PenListener penListener = new PenMenu.PenListener() {

		// 0: ペン, 1: トーン, 2: 消しゴム
		private int mode = PaintView.DRAW_MODE_PEN;

		public void onViewClicked(View view) {
			// Unlike the other menus, tapping the pen menu view only hides it, leaving
			// selectedMenuId, the tab state and pen drawing as they are.
			penMenu.setMenuVisible(false);
		}

		public void setPenStyle(int id, int width) {
			// setDrawMode is called only when the mode changes; because mode starts as pen, the
			// first pen style choice only sets color and stroke.
			if (mode != PaintView.DRAW_MODE_PEN) {
				drawingEditor.setDrawMode(PaintView.DRAW_MODE_PEN);
				mode = PaintView.DRAW_MODE_PEN;
			}
			drawingEditor.setPenColor(id);
			drawingEditor.setPenStroke(width);
		}

		public void setToneStyle(int resId, int width) {
			if (mode != PaintView.DRAW_MODE_TONE) {
				drawingEditor.setDrawMode(PaintView.DRAW_MODE_TONE);
				mode = PaintView.DRAW_MODE_TONE;
			}
			drawingEditor.setToneResource(resId);
			drawingEditor.setToneStroke(width);
		}

		public void setEraserWidth(int width) {
			if (mode != PaintView.DRAW_MODE_ERASER) {
				drawingEditor.setDrawMode(PaintView.DRAW_MODE_ERASER);
				mode = PaintView.DRAW_MODE_ERASER;
			}
			drawingEditor.setEraserStroke(width);
		}
	};

	private final TextMenu.TextMenuListener textListener = new TextMenu.TextMenuListener() {

		public void onViewClicked(View view) {
			deselectMenu();
		}

		public void onTextRendered(Bitmap image) {
			// Rendered text becomes a stamp on the stamp layer, and the text menu closes
			// afterwards.
			stampManager.addStamp(image);
			deselectMenu();
		}
	};

	/**
	 * 保存タスク完了リスナー
	 */
	private final ImageSaveTask.ImageSaveCallback saveCallback = new ImageSaveTask.ImageSaveCallback() {

		public void onStart() {
			// Shows the spinner dialog, id 0, unless the activity is already destroyed.
			if (destroyed) {
				return;
			}
			showDialog(0);
		}

		// The save task is cleared before leaving, and this activity finishes so that Back from
		// the completion screen does not return to the editor. A failed save stays in the editor.
		public void onResult(String imagePath, String thumbnailPath) {

			if (destroyed) {
				return;
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			saveTask = null;

			// A null image path marks a failed save; the spinner is already dismissed and only a
			// long toast is shown.
			if (imagePath == null) {
				Toast.makeText(EditorActivity.this, R.string.file_io_error, Toast.LENGTH_LONG).show();
				return;
			}

			startActivity(new Intent(EditorActivity.this, CompleteActivity.class)
			.putExtra("edit_image_path", imagePath));

			finish();
		}
	};

	private ShopDataManager.UpdateListener shopUpdateListener = new ShopDataManager.UpdateListener() {

		public void onUpdateFinished() {

			if (destroyed) {
				return;
			}

			// hasActiveDownload also subscribes downloadListener when a download is running, so
			// the overlay stays until downloadListener.onComplete hides it; with no download the
			// menus are refreshed now.
			if (hasActiveDownload()) {
				waitingLayout.setVisibility(View.VISIBLE);
			} else {
				waitingLayout.setVisibility(View.GONE);
				updateMenuTimestamps();
				// The same refresh runs in downloadListener.onComplete and checkShopUpdate: new
				// timestamps first, then the three shop-backed menus are unloaded.
				libraryMenu.unload();
				effectMenu.unload();
				stampMenu.unload();
			}
		}
	};

	private FeedManager.FeedUpdateCallback feedUpdateCallback = new FeedManager.FeedUpdateCallback() {

		public void onUpdated() {

			if (destroyed) {
				return;
			}

			updateInfoIcon();
		}
	};

	private RelativeLayout rootLayout;
	private RelativeLayout waitingLayout;
	private FrameLayout canvasFrame;
	private LinearLayout menuBar;
	private RelativeLayout menuLayout;

	private SideArrowView sideArrows;

	private CustomImageButton infoButton;
	private CustomImageButton saveButton;

	private DrawingEditor drawingEditor;
	private DrawingLayer drawingLayer;
	private StampManager stampManager;

	private PenMenu penMenu;
	private TextMenu textMenu;
	private TextureMenu textureMenu;
	private LibraryMenu libraryMenu;
	private StoreMenu effectMenu;
	private StampMenu stampMenu;
	private InkMenu inkMenu;

	private ProgressDialog progressDialog;

	private CustomHorizontalScrollView.OnScrollToSideListener scrollListener =
		new CustomHorizontalScrollView.OnScrollToSideListener() {

		public void onScrollAtStart(CustomHorizontalScrollView scrollView) {
			// The arrows follow the scroll position: at the left end the left arrow is disabled
			// and leaving that end enables it again; the right arrow follows the right end the
			// same way.
			sideArrows.setLeftArrowEnable(false);
		}

		public void onScrollLeftStart(CustomHorizontalScrollView scrollView) {
			sideArrows.setLeftArrowEnable(true);
		}

		public void onScrollAtEnd(CustomHorizontalScrollView scrollView) {
			sideArrows.setRightArrowEnable(false);
		}

		public void onScrollLeftEnd(CustomHorizontalScrollView scrollView) {
			sideArrows.setRightArrowEnable(true);
		}
	};

	/**
	 * スタンプダウンロードリスナー
	 */
	private StampDownloader.DownloadListener downloadListener = new StampDownloader.DownloadListener() {

		public void onProgress(long total, long chunk) {}

		public void onComplete(boolean failed) {

			if (destroyed) {
				return;
			}

			// The same refresh runs whether failed is true or false.
			waitingLayout.setVisibility(View.GONE);
			updateMenuTimestamps();
			libraryMenu.unload();
			effectMenu.unload();
			stampMenu.unload();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setContentView must come first so rootLayout and the views used in setupCanvas can be
		// found.
		setContentView(R.layout.editor_activity);

		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout_main);

		// 元画像の読み込み
		Bitmap bmp = loadOriginalBitmap(getIntent());
		// Without a readable image the editor closes at once and setupCanvas is skipped, so menus
		// and layers stay null; onDestroy checks each of them for null for that reason.
		if (bmp == null) {
			finish();

		} else {
			imageWidth = bmp.getWidth();
			imageHeight = bmp.getHeight();

			setupCanvas(bmp);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		AnalyticsTracker.startTrack(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		AnalyticsTracker.stopTrack(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs each time the editor comes back to the front, for example after returning from the
		// shop or information screens, so feed and shop data are checked again.
		checkInfoUpdate();
		checkShopUpdate();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// スタンプのダウンロードリスナーの削除
		StampDownloader.getInstance(this).removeListener(downloadListener);
	}

	@Override
	protected void onDestroy() {

		// The original image file is deleted when the editor is left, whether or not the user
		// saved; a screen recreated in its place still needs it. A failed delete is only logged.
		if (originalImagePath != null && isFinishing()) {
			if (!new File(originalImagePath).delete()) {
				Logger.log("Failed to file deleted.");
			}
		}

		// メニューの解放
		if (menus != null) {
			// Each menu in the map gets release(); null entries are skipped.
			for (Map.Entry<String, BaseMenu> entry: menus.entrySet()) {
				BaseMenu menu = entry.getValue();
				if (menu != null) {
					menu.release();
				}
			}
		}

		// レイヤーの解放
		if (drawingLayer != null) {
			drawingLayer.recycle();
		}
		if (stampManager != null) {
			stampManager.release();
		}

		if (drawingEditor != null) {
			drawingEditor.release();
		}

		// Set after all releases and before super.onDestroy, so a callback arriving afterwards
		// sees the flag and returns.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		// Dialog ids: 0 is the non-cancelable saving spinner, 1 the save confirmation, 2 the
		// discard confirmation. With showDialog each id is built once and reused, so
		// progressDialog is assigned the first time id 0 is shown.
		if (id == 0) {
			// 保存ダイアログ
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.edit_image_saving));
			progressDialog.setCancelable(false);

			dialog = progressDialog;

		} else if (id == 1) {
			// 保存確認ダイアログ
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.photo_edit_save_dialog_title));
			builder.setPositiveButton(
					getString(R.string.photo_edit_save_dialog_yes),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// Each layer is rendered at the squared original size, not the on-screen size,
					// and the three bitmaps go to the task in bottom-to-top stacking order: base,
					// drawing, stamps.
					Bitmap baseBitmap = drawingEditor.renderBitmap(imageWidth, imageHeight);
					Bitmap drawingBitmap = drawingLayer.renderBitmap(imageWidth, imageHeight);
					Bitmap stampBitmap = stampManager.renderStamps(imageWidth, imageHeight);

					// The callback's onStart shows the spinner, and onResult clears saveTask and
					// leaves for CompleteActivity.
					saveTask = new ImageSaveTask(EditorActivity.this, saveCallback);
					saveTask.execute(baseBitmap, drawingBitmap, stampBitmap);
				}
			});
			builder.setNegativeButton(
					getString(R.string.photo_edit_save_dialog_no),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();

		} else if (id == 2) {
			// 破棄確認ダイアログ
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.photo_edit_cancel_dialog_title));
			builder.setPositiveButton(
					getString(R.string.photo_edit_cancel_dialog_yes),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Discarding just finishes; onDestroy then deletes the original file because
					// isFinishing is true.
					finish();
				}
			});
			builder.setNegativeButton(
					getString(R.string.photo_edit_cancel_dialog_no),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();

		} else {
			dialog = onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * キャンバスの設定
	 */
	private void setupCanvas(Bitmap originalBitmap) {

		// The waiting overlay starts hidden; being clickable, it takes touches while shown, so the
		// canvas and menus below it do not receive them.
		waitingLayout = (RelativeLayout) findViewById(R.id.relativeLayout_editor_waiting);
		waitingLayout.setVisibility(View.GONE);
		waitingLayout.setClickable(true);

		// The canvas is a square as wide as the screen minus a margin on each side; for example a
		// 1080 px wide display with a 40 px margin gives 1080 - 80 = 1000 px.
		Point displaySize = getDisplaySize();
		int margin = getResources().getDimensionPixelSize(R.dimen.editor_body_side_margin);
		int size = displaySize.x - margin * 2;

		canvasFrame = new FrameLayout(this);
		canvasFrame.setBackgroundColor(Color.YELLOW);

		RelativeLayout.LayoutParams frameParams =
			new RelativeLayout.LayoutParams(size, size);
		frameParams.topMargin = getResources().getDimensionPixelSize(R.dimen.editor_body_top_margin);
		frameParams.leftMargin = margin;
		frameParams.addRule(RelativeLayout.BELOW, R.id.relativeLayout_editor_header);
		// Index 0 makes the frame the first child of rootLayout, so it is drawn beneath the
		// header, menus and waiting overlay.
		rootLayout.addView(canvasFrame, 0, frameParams);

		FrameLayout.LayoutParams masterParams =
			new FrameLayout.LayoutParams(size, size);

		// Three full-size layers are stacked in this order; later FrameLayout children draw on top
		// and get touches first, so stamps sit above pen drawing, which sits above the edited
		// image.
		FrameLayout inkLayer = new FrameLayout(this);
		canvasFrame.addView(inkLayer, masterParams);
		drawingEditor = new DrawingEditor(this, inkLayer, originalBitmap);

		FrameLayout drawingLayout = new FrameLayout(this);
		canvasFrame.addView(drawingLayout, masterParams);
		drawingLayer = new DrawingLayer(this, drawingLayout);

		FrameLayout stampLayout = new FrameLayout(this);
		canvasFrame.addView(stampLayout, masterParams);
		stampManager = new StampManager(
				this, stampLayout,
				R.drawable.trasform_icon_resize,
				R.drawable.trasform_icon_delete,
				R.drawable.trasform_icon_reverse);

		// Stamp scale is relative to an 800 px canvas: with size 1000 the default scale is 1000 /
		// 800 = 1.25, and with 600 it is 0.75.
		stampManager.setDefaultScale((double) size / 800);

		menuLayout = (RelativeLayout) findViewById(R.id.relativeLayout_editor_menu);
		CustomHorizontalScrollView scrollView =
			(CustomHorizontalScrollView) findViewById(R.id.horizontalScrollView_editor_menu);
		scrollView.setOnScrollToSideListener(scrollListener);
		sideArrows = (SideArrowView) findViewById(R.id.sideArrowView_editor_menu);
		sideArrows.setArrowDrawables(
				R.drawable.tool_arrow_left,
				R.drawable.tool_arrow_right);

		// Each key must equal the tag of a tab in menuBar, since selectMenu and deselectMenu look
		// tabs up by that tag.
		menus = new HashMap<String, BaseMenu>();

		// 各メニューの初期化
		menuBar = (LinearLayout) findViewById(R.id.linearLayout_editor_menu);

		LinearLayout inkLayout = (LinearLayout) findViewById(R.id.linearLayout_ink_menu);
		inkMenu = new InkMenu(this, inkLayout, inkListener);
		menus.put("menu_ink", inkMenu);

		LinearLayout textureLayout = (LinearLayout) findViewById(R.id.linearLayout_texture_menu);
		textureMenu = new TextureMenu(this, textureLayout, textureListener);
		menus.put("menu_texture", textureMenu);

		LinearLayout libraryLayout = (LinearLayout) findViewById(R.id.linearLayout_frame_menu);
		libraryMenu = new LibraryMenu(this, libraryLayout, libraryListener);
		menus.put("menu_frame", libraryMenu);

		LinearLayout effectLayout = (LinearLayout) findViewById(R.id.linearLayout_effect_menu);
		effectMenu = new StoreMenu(this, effectLayout, effectListener);
		menus.put("menu_effect", effectMenu);

		LinearLayout stampMenuLayout = (LinearLayout) findViewById(R.id.linearLayout_stamp_menu);
		stampMenu = new StampMenu(this, stampMenuLayout, stampListener);
		menus.put("menu_stamp", stampMenu);

		LinearLayout penLayout = (LinearLayout) findViewById(R.id.linearLayout_pen_menu);
		penMenu = new PenMenu(this, penLayout, penListener);
		menus.put("menu_pen", penMenu);

		LinearLayout textLayout = (LinearLayout) findViewById(R.id.linearLayout_text_menu);
		textMenu = new TextMenu(this, textLayout, textListener);
		menus.put("menu_text", textMenu);

		// Needs libraryMenu, effectMenu and stampMenu, so it runs only after they are created.
		updateMenuTimestamps();

		// メニュータブにリスナを設定
		int count = menuBar.getChildCount();

		// Only tagged children act as menu tabs; untagged children get no listener.
		for (int i = 0; i < count; i++) {
			View child = menuBar.getChildAt(i);
			if ((String) child.getTag() == null) {
				continue;
			}

			child.setOnClickListener(menuItemClickListener);
		}

		// ボタンのリスナを設定
		infoButton = (CustomImageButton) findViewById(R.id.imageButton_editor_header_info);
		infoButton.setOnClickListener(menuClickListener);

		saveButton = (CustomImageButton) findViewById(R.id.imageButton_editor_header_save);
		saveButton.setOnClickListener(menuClickListener);
	}

	/**
	 * 元の画像のロード
	 */
	private Bitmap loadOriginalBitmap(Intent intent) {
		if (intent != null) {
			originalImagePath = intent.getStringExtra("original_image_path");
		} else {
			return null;
		}

		Bitmap sourceBitmap = BitmapFactory.decodeFile(originalImagePath);
		if (originalImagePath == null || sourceBitmap == null) {
			return null;
		}
		// The result is a width by width square with a white background and the source drawn at
		// its top-left: an 800 x 600 photo gets 200 white rows added at the bottom, while a 600 x
		// 800 photo loses its bottom 200 rows.
		int width = sourceBitmap.getWidth();

		Bitmap squareBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(squareBitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(sourceBitmap, 0, 0, null);

		// The source is recycled right away since only the square copy is kept.
		sourceBitmap.recycle();

		return squareBitmap;
	}

	/**
	 * ディスプレイのサイズを取得する
	 *
	 * @return ディスプレイのサイズ
	 */
	private Point getDisplaySize() {

		// Returns the default display's size in pixels; only the x value is used, for the canvas
		// width.
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		Point p = new Point();
		display.getSize(p);

		return p;
	}

	private void deselectMenu() {

		// Undoes what selectMenu did for the open menu: the tab is unselected, the menu hidden,
		// and the pen or stamp side effects reversed.
		if (selectedMenuId != null) {
			BaseMenu selectedMenu = menus.get(selectedMenuId);

			CustomImageButton button =
				(CustomImageButton) menuBar.findViewWithTag(selectedMenuId);
			button.setSelected(false);

			if (selectedMenu != null) {
				selectedMenu.setMenuVisible(false);
			}

			// Leaving the pen menu enables the stamp layer again and turns pen drawing off;
			// leaving the stamp menu shows the menu layout that selectMenu hid.
			if (selectedMenuId.equals("menu_pen")) {
				stampManager.enable();
				drawingEditor.setPenDrawEnable(false);

			} else if (selectedMenuId.equals("menu_stamp")) {
				menuLayout.setVisibility(View.VISIBLE);
			}

			menuBar.invalidate();
		}

		// Cleared even when nothing was open, so a second call in a row does nothing more.
		selectedMenuId = null;
	}

	private void selectMenu(String menuId) {

		// Closes the current menu first, so at most one menu is open; tapping the open tab again
		// closes and reopens the same menu, leaving it selected.
		deselectMenu();

		CustomImageButton button = (CustomImageButton) menuBar.findViewWithTag(menuId);
		// An id with no matching tab stops here, and selectedMenuId stays null after the deselect
		// above.
		if (button == null) {
			return;
		}

		BaseMenu selectedMenu = menus.get(menuId);

		button.setSelected(true);
		if (selectedMenu != null) {
			selectedMenu.setMenuVisible(true);
		}

		// The stamp menu hides the menu layout, and the pen menu disables the stamp layer and
		// turns on pen drawing; deselectMenu reverses both.
		if (menuId.equals("menu_stamp")) {
			menuLayout.setVisibility(View.GONE);

		} else if (menuId.equals("menu_pen")) {
			stampManager.disable();
			drawingEditor.setPenDrawEnable(true);
		}

		selectedMenuId = menuId;
		menuBar.invalidate();
	}

	private void openShop() {
		startActivity(new Intent(this, ShopListActivity.class));
	}

	private void openInformation() {
		startActivity(new Intent(this, InformationListActivity.class));
	}

	private void updateMenuTimestamps() {
		// One timestamp from the current time is given to all three shop-backed menus, so they
		// share the same value after each refresh.
		long now = Calendar.getInstance().getTimeInMillis();
		libraryMenu.setItemId(now);
		effectMenu.setItemId(now);
		stampMenu.setBookId(now);
	}

	private void checkShopUpdate() {

		// The interval from resources and shopUpdateListener are passed to ShopDataManager; of its
		// states, UPDATED and RUNNING are handled below, and any other state leaves the overlay as
		// it is.
		int interval = getResources().getInteger(R.integer.shop_data_update_interval_time);

		ShopDataManager.UpdateState state =
			ShopDataManager.getInstance(this)
			.updateShopData(interval, shopUpdateListener);

		if (state == ShopDataManager.UpdateState.UPDATED) {

			if (hasActiveDownload()) {
				waitingLayout.setVisibility(View.VISIBLE);

			} else {
				// A download may have ended while the listener was removed in onPause.
				waitingLayout.setVisibility(View.GONE);
				updateMenuTimestamps();
				libraryMenu.unload();
				effectMenu.unload();
				stampMenu.unload();
			}

		} else if (state == ShopDataManager.UpdateState.RUNNING) {
			// While shop data is still updating, the overlay stays until
			// shopUpdateListener.onUpdateFinished hides it or hands over to a running download.
			waitingLayout.setVisibility(View.VISIBLE);
		}
	}

	private void checkInfoUpdate() {
		int interval =
			getResources().getInteger(R.integer.information_data_update_interval_time);

		FeedManager.UpdateStatus status =
			FeedManager.getInstance(this)
			.requestUpdate(interval, feedUpdateCallback);

		// On UPDATED the icon is refreshed now; otherwise feedUpdateCallback.onUpdated refreshes
		// it when called.
		if (status == FeedManager.UpdateStatus.UPDATED) {
			updateInfoIcon();
		}
	}

	private void updateInfoIcon() {

		// The info icon shows its new-items image when the feed reports new items, and the plain
		// image otherwise.
		if (FeedManager.getInstance(this).hasNewItems()) {
			infoButton.setImageResource(R.drawable.header_info_new);

		} else {
			infoButton.setImageResource(R.drawable.header_info);
		}
	}

	private boolean hasActiveDownload() {

		StampDownloader downloader = StampDownloader.getInstance(this);

		// Calling this subscribes downloadListener as a side effect when a download is running,
		// returning addListener's result; with no download it returns false and subscribes
		// nothing. onPause removes the listener again.
		if (downloader.isDownloading()) {
			return downloader.addListener(downloadListener);

		} else {
			return false;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Each Back key press shows the discard confirmation, dialog 2; the event is then still
		// passed on to the superclass, as are all other keys.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				showDialog(2);
				break;
			default:
				break;
			}

		default:
			break;
		}

		return super.dispatchKeyEvent(event);
	}
}
