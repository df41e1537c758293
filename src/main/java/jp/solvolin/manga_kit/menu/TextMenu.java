/*
 * Builds a two-mode menu that turns typed text into a bitmap. In editor mode the user types into
 * textInput. The editor's done button stores the text, draws a half-size preview and switches to
 * select mode. In select mode the header buttons choose text colour, border colour and weight,
 * font and direction, and each change re-renders the preview from the shared setting fields. The
 * select done button renders the full bitmap, hands it to the listener, logs the settings and
 * resets every field for the next use. setMode and resetState use views that init looks up, so
 * init has to have run before they are called.
 */
package jp.solvolin.manga_kit.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.List;

import jp.solvolin.android.lib.view.CustomImageButton;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.text.VerticalTextRenderer;
import jp.solvolin.manga_kit.data.FontThumbnailLoader;

/*
 * テキストを入力して画像にするメニューUI。
 * フォントや枠線、縦書き/横書きも設定可能。
 */
public class TextMenu extends BaseMenu {

	
	/**
	 * In MODE_EDITOR the editor panel is shown and the text field takes focus, which brings up the
	 * keyboard; in MODE_SELECTER the select panel is shown and the keyboard is hidden.
	 */
	private enum EditMode {
		MODE_EDITOR, MODE_SELECTER,
	}
	
	/*
	 * テキストの色と枠線の色の両方で使う色
	 */
	private static final int[] shortColorRes = new int[] {
		R.color.text_menu_icon_color_00, R.color.text_menu_icon_color_01, R.color.text_menu_icon_color_02,
		R.color.text_menu_icon_color_03, R.color.text_menu_icon_color_04
	};	
	/**
	 * Paired index by index with longIconRes, and used only by the text colour panel; the border
	 * panel offers just the short set.
	 */
	private static final int[] longColorRes = new int[] {
		R.color.text_menu_icon_color_05, R.color.text_menu_icon_color_06, R.color.text_menu_icon_color_07, 
		R.color.text_menu_icon_color_08, R.color.text_menu_icon_color_09, R.color.text_menu_icon_color_10, 
		R.color.text_menu_icon_color_11, R.color.text_menu_icon_color_12, R.color.text_menu_icon_color_13, 
		R.color.text_menu_icon_color_14, R.color.text_menu_icon_color_15, R.color.text_menu_icon_color_16,
	};
	
	/*
	 * テキストの色と枠線の色の両方で使う色画像
	 */
	private static final int[] shortIconRes = new int[] {
		R.drawable.text_icon_color_00, R.drawable.text_icon_color_01, R.drawable.text_icon_color_02, 
		R.drawable.text_icon_color_03, R.drawable.text_icon_color_04, };
	/*
	 * テキストの色だけで使う色画像
	 */
	private static final int[] longIconRes = new int[] {
		R.drawable.text_icon_color_05, R.drawable.text_icon_color_06, R.drawable.text_icon_color_07, 
		R.drawable.text_icon_color_08, R.drawable.text_icon_color_09, R.drawable.text_icon_color_10, 
		R.drawable.text_icon_color_11, R.drawable.text_icon_color_12, R.drawable.text_icon_color_13, 
		R.drawable.text_icon_color_14, R.drawable.text_icon_color_15, R.drawable.text_icon_color_16, 
	};
	
	/**
	 * Maps each colour icon drawable id to its resolved colour value; buttons carry that value as
	 * their tag, and the defaults read the entry for shortIconRes[0].
	 */
	private final SparseIntArray colorMap;
	/**
	 * Keyed by the header button id of the colour, border and font tabs; the keyboard and vertical
	 * buttons have no panel, so tabViews.get returns null for them.
	 */
	private SparseArray<ScrollView> tabViews;
	private FontThumbnailLoader fontRepository;
	private TextMenuListener listener;
	
	
	/*
	 * プレビューを描画するView
	 */
	private FrameLayout previewFrame;
	/**
	 * Only the latest preview is held here; it is recycled before each re-render and in release.
	 */
	private Bitmap previewBitmap;

	/*
	 * 編集モードのレイアウト、テキストを入力する
	 */
	private LinearLayout editorPanel;
	private EditText textInput;
	/*
	 * 選択モードのレイアウト、装飾関連を選択する
	 */
	private LinearLayout selectPanel;
	/*
	 * 色、枠線、フォント、縦書きの装飾関連が並ぶ
	 */
	private LinearLayout toolHeader;
	/*
	 * 今選択されている装飾設定のカテゴリ
	 */
	private int selectedToolId;
	/*
	 * 装飾設定の枠線のSeekBar
	 */
	private SeekBar borderWeightBar;
	
	/*
	 * 選択したフォント名
	 */
	private String fontName = "DEFAULT";
	/*
	 * フォントに色をつけるときに設定する
	 */
	private int textColor;
	/*
	 * 枠線を描くときに設定する色
	 */
	private int borderColor;
	/*
	 * テキスト
	 */
	private String text = ""; //$NON-NLS-1$
	/*
	 * 大きい文字かどうか確認するときの値
	 */
	private boolean enlarged = false;
	/*
	 * 枠線の太さ
	 */
	private float borderWeight = 0.f;
	/*
	 * 縦書きならtrue、横書きならfalse
	 */
	private boolean vertical = false;
	

	/**
	 * Kept while the menu is hidden, so setMenuVisible can restore the same panel when the menu is
	 * shown again.
	 */
	private EditMode mode = EditMode.MODE_EDITOR;
	
	/**
	 * Each colour array is paired by index with its icon array, so paired arrays must have equal
	 * length or the loops read past the end of the icon array. Text and border colours both start
	 * as the first short colour, the same value resetState restores.
	 */
	public TextMenu(Context c, LinearLayout layout, TextMenuListener l) {
		super(c, layout, l, R.id.imageButton_menu_close);
		listener = l;
		colorMap = new SparseIntArray();
		for (int i=0;i<shortColorRes.length;i++) {
			colorMap.put(shortIconRes[i], context.getResources().getColor(shortColorRes[i]));
		}
		for (int i=0;i<longColorRes.length;i++) {
			colorMap.put(longIconRes[i], context.getResources().getColor(longColorRes[i]));
		}
		tabViews = new SparseArray<ScrollView>();
		fontRepository = new FontThumbnailLoader(context);
		textColor = colorMap.get(shortIconRes[0]);
		borderColor = colorMap.get(shortIconRes[0]);
	}
	
	
	/**
	 * Looks up and wires the views, then adds the three setting panels to the menu body. Only the
	 * colour panel starts visible, and that matches the header, where only the colour button
	 * starts selected.
	 */
	@Override
	protected void init() {
		editorPanel = (LinearLayout) container.findViewById(R.id.linearLayout_text_menu_editor);
		selectPanel = (LinearLayout) container.findViewById(R.id.linearLayout_text_menu_select);
		
		// テキスト入力メニュー
		textInput = (EditText) container.findViewById(R.id.editText_text_menu_editor);
		textInput.setOnFocusChangeListener(focusListener);
		Button editorDone = (Button) container.findViewById(R.id.button_text_menu_editor_done);
		editorDone.setOnClickListener(doneClickListener);
		Button selectDone = (Button) container.findViewById(R.id.button_text_menu_select_done);
		selectDone.setOnClickListener(doneClickListener);
		
		// 装飾設定のボタン
		toolHeader = (LinearLayout) container.findViewById(R.id.linearLayout_edit_menu_header);
		CustomImageButton keyboard = (CustomImageButton) toolHeader.findViewById(R.id.imageButton_text_menu_keyboard);
		keyboard.setOnClickListener(toolClickListener);
		keyboard.setSelected(false);
		CustomImageButton color = (CustomImageButton) toolHeader.findViewById(R.id.imageButton_text_menu_color);
		color.setOnClickListener(toolClickListener);
		color.setSelected(true);
		CustomImageButton border = (CustomImageButton) toolHeader.findViewById(R.id.imageButton_text_menu_border);
		border.setOnClickListener(toolClickListener);
		border.setSelected(false);
		CustomImageButton font = (CustomImageButton) toolHeader.findViewById(R.id.imageButton_text_menu_font);
		font.setOnClickListener(toolClickListener);
		font.setSelected(false);
		CustomImageButton vertically = (CustomImageButton) toolHeader.findViewById(R.id.imageButton_text_menu_vertically);
		vertically.setOnClickListener(toolClickListener);
		vertically.setSelected(false);
		
		// 装飾設定のパネル
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// All three panels fill the width of the same body; tab switching only toggles their
		// visibility and never adds or removes them.
		RelativeLayout parent = (RelativeLayout) container.findViewById(R.id.relativeLayout_menu_body);
		ScrollView fontPanel = createFontPanel();
		fontPanel.setVisibility(View.GONE);
		parent.addView(fontPanel, params);
		tabViews.put(R.id.imageButton_text_menu_font, fontPanel);
		ScrollView borderPanel = createBorderPanel();
		borderPanel.setVisibility(View.GONE);
		parent.addView(borderPanel, params);
		tabViews.put(R.id.imageButton_text_menu_border, borderPanel);
		ScrollView colorPanel = createColorPanel();
		colorPanel.setVisibility(View.VISIBLE);
		parent.addView(colorPanel, params);
		tabViews.put(R.id.imageButton_text_menu_color, colorPanel);
		
		// This id must agree with the selected header button and the visible panel, because
		// onToolSelected and resetState use it as the panel to hide.
		selectedToolId = R.id.imageButton_text_menu_color;
		
		// Tapping the preview returns to editor mode with the current text still in the field.
		previewFrame = (FrameLayout) container.findViewById(R.id.frameLayout_text_menu_edit_text);
		previewFrame.setClickable(true);
		previewFrame.setOnClickListener(editClickListener);
	}

	@Override
	public void setMenuVisible(boolean isVisible) {
		super.setMenuVisible(isVisible);
		// Reapplies the panel visibility and keyboard state for the remembered mode, since the
		// base class only shows the menu.
		if (isVisible) setMode(mode); // modeの状態に合わせてVisible状態を設定
	}
	
	@Override
	protected void onCloseButtonClick(View v) {
		if (editorPanel.getVisibility() == View.VISIBLE) {
			// Clearing focus fires focusListener, which hides the keyboard before the menu closes.
			textInput.clearFocus(); // キーボードが出ていたらフォーカスを外して消す
		}
		super.onCloseButtonClick(v);
	}
	
	/*
	 * テキスト編集/装飾選択の設定に変更
	 */
	private void setMode(EditMode newMode) {
		mode = newMode;
		if (mode == EditMode.MODE_EDITOR) {
			editorPanel.setVisibility(View.VISIBLE);
			selectPanel.setVisibility(View.GONE);
			// Requesting focus fires focusListener, which shows the keyboard; it succeeds only
			// once the editor panel is visible.
			textInput.requestFocus();
		} else {
			editorPanel.setVisibility(View.GONE);
			selectPanel.setVisibility(View.VISIBLE);
			// Losing focus makes focusListener hide the keyboard.
			textInput.clearFocus();
		}
	}

	/*
	 * カラー選択パネルを作成して返す
	 */
	private ScrollView createColorPanel() {
		// Each addColorButtons call starts its own rows, so the long colour set always begins on a
		// fresh row below the short set.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		addColorButtons(layout, shortIconRes, colorClickListener);
		addColorButtons(layout, longIconRes, colorClickListener);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return scroll;
	}
	
	/*
	 * 枠線パネルを作成して返す
	 */
	private ScrollView createBorderPanel() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Only the short colours are offered for borders.
		addColorButtons(layout, shortIconRes, borderColorClickListener);
		
		// 以下、細さのSeekBar
		borderWeightBar = new SeekBar(context, null, R.attr.customSeekbarBlue);
		// The maximum is the last index of BORDER_WEIGHTS, so the progress value can be used
		// directly as an index in borderSeekListener.
		borderWeightBar.setMax(VerticalTextRenderer.BORDER_WEIGHTS.length-1);
		borderWeightBar.setOnSeekBarChangeListener(borderSeekListener);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int sideMargin = context.getResources().getDimensionPixelSize(R.dimen.text_menu_border_weight_side_margin);
		int vMargin = context.getResources().getDimensionPixelSize(R.dimen.text_menu_border_weight_topbottom_margin);
		((LinearLayout.LayoutParams) params).setMargins(
				sideMargin, vMargin, sideMargin, vMargin);
		// Index 0 places the bar above the colour rows even though it is added after them.
		layout.addView(borderWeightBar, 0, params);
		
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return scroll;
	}
	
	/*
	 * 選択できる色のボタンを並べて配置する
	 */
	private void addColorButtons(LinearLayout rootLayout, 
			final int[] res, View.OnClickListener clickListener) {
		// Per-row count comes from a resource and each cell is one screen-width share. For
		// example, with a 1080 px screen and 6 per row, buttonSize is 180, margin is 27 and length
		// is 126, and 126 + 2 × 27 fills the 180 px cell exactly.
		int width = context.getResources().getInteger(R.integer.text_menu_color_selecter_horizontal_max_num);
		int buttonSize = getScreenSize().x / width;
		int margin = (int) (buttonSize * 0.15f);
		int length = buttonSize - margin * 2;
		
		ViewGroup.LayoutParams vParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams hParams = new LinearLayout.LayoutParams(
				length, length);
		((LinearLayout.LayoutParams)hParams).setMargins(margin, margin, margin, margin);
		
		// Rows are rounded up, so 12 icons at 6 per row give 2 full rows and 5 icons give one row
		// of 5. An empty array gives no rows.
		int yMax = (int) Math.ceil((double) res.length / width);
		int index = 0;
		for (int y = 0;y<yMax;y++) {
			LinearLayout horizontal = new LinearLayout(context);
			horizontal.setOrientation(LinearLayout.HORIZONTAL);
			for (int x = 0;x<width;x++) {
				CustomImageButton button = new CustomImageButton(context);
				button.setImageResource(res[index]);
				button.setClickable(true);
				button.setOnClickListener(clickListener);
				// The colour value is boxed into the tag, and the click listeners cast it back to
				// Integer.
				button.setTag(colorMap.get(res[index]));
				horizontal.addView(button, hParams);
				// The break ends only the partial last row; the outer loop then stops because y
				// reaches yMax.
				if (++index >= res.length) break; // 有効な値が無くなったら作成を終了 
			}
			rootLayout.addView(horizontal, vParams);
		}
	}
	
	/*
	 * フォント選択パネルを作成して返す
	 */
	private ScrollView createFontPanel() {
		// Lays out font thumbnails in the same rounded-up grid as the colour buttons, for example
		// 7 fonts at 3 per row giving rows of 3, 3 and 1. Each cell is a fixed screen-width share
		// wide and its height follows the thumbnail, because adjustViewBounds keeps the aspect
		// ratio.
		List<FontThumbnailLoader.FontThumbnail> thumbs = fontRepository.getThumbnails();
		int width = context.getResources().getInteger(R.integer.text_menu_font_selecter_horizontal_max_num);
		int length = getScreenSize().x / width;
		int padding = context.getResources().getDimensionPixelSize(R.dimen.text_menu_font_padding);
		ViewGroup.LayoutParams vParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams hParams = new LinearLayout.LayoutParams(
				length, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.VERTICAL);
		int yMax = (int) Math.ceil((double) thumbs.size() / width);
		int index = 0;
		for (int y = 0;y<yMax;y++) {
			LinearLayout horizontal = new LinearLayout(context);
			horizontal.setOrientation(LinearLayout.HORIZONTAL);
			for (int x = 0;x<width;x++) {
				CustomImageButton button = new CustomImageButton(context);
				button.setImageBitmap(thumbs.get(index).bitmap);
				button.setAdjustViewBounds(true);
				// The font name tag is what fontClickListener stores in fontName and later passes
				// to loadTypeface.
				button.setTag(thumbs.get(index).name);
				button.setClickable(true);
				button.setOnClickListener(fontClickListener);
				button.setPadding(padding, padding, padding, padding);
				button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_menu_icon));
				horizontal.addView(button, hParams);
				if (++index >= thumbs.size()) break; // 有効な値が無くなったら作成を終了 
			}
			tabLayout.addView(horizontal, vParams);
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(tabLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return scroll;
	}
	
	/*
	 * デバイスのディスプレイ縦横サイズを取得する
	 */
	private Point getScreenSize() {
		// Returns the default display size in pixels; only x is used, as the width split among
		// buttons.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}
	
	/*
	 * 装飾設定のタブを選択するクリックイベント
	 */
	private View.OnClickListener toolClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onToolSelected((CustomImageButton) v);
		}
	};
	
	/**
	 * The keyboard button returns to editor mode. The three tab buttons swap the header highlight
	 * and the visible panel only when a different tab is tapped. The vertical button toggles the
	 * flag and the button's selected state, with a toast only when it is turned on. It does not
	 * re-render, because the preview is always drawn horizontally.
	 */
	private void onToolSelected(CustomImageButton button) {
		int id = button.getId();
		switch (id) {
		case R.id.imageButton_text_menu_keyboard:
			setMode(EditMode.MODE_EDITOR);
			break;
		case R.id.imageButton_text_menu_color:
		case R.id.imageButton_text_menu_border:
		case R.id.imageButton_text_menu_font:
			if (id != selectedToolId) {
				setToolSelected(id, selectedToolId);
				setTabVisible(id, selectedToolId);
				selectedToolId = id;
			}
			break;
		case R.id.imageButton_text_menu_vertically:
			vertical = !vertical;
			if (vertical) {
				String message = context.getString(R.string.text_menu_vertical_enable_message);
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
			button.setSelected(vertical);
			break;
		}
	}
	
	/*
	 * 指定したIDのボタンを選択状態にする
	 */
	private void setToolSelected(int toolId, int oldId) {
		((CustomImageButton) toolHeader.findViewById(toolId)).setSelected(true);
		// A non-positive oldId means there is no earlier selection to clear.
		if (oldId > 0)((CustomImageButton) toolHeader.findViewById(oldId)).setSelected(false);
	}
	
	/*
	 * 装飾設定のパネルの表示/非表示を切り替える
	 */
	private void setTabVisible(int toolId, int oldId) {
		// Callers pass only the colour, border and font ids, the only keys in tabViews; any other
		// id would give null here.
		tabViews.get(toolId).setVisibility(View.VISIBLE);
		if (oldId > 0) tabViews.get(oldId).setVisibility(View.GONE);
	}
	
	/*
	 * 主な装飾設定を初期状態に戻す
	 */
	private void resetState() {
		// Restores the same defaults as the constructor and field initialisers, returns the header
		// to the colour tab and clears the input and seek bar. mode is assigned directly rather
		// than through setMode, so the editor panel and keyboard are only applied the next time
		// setMenuVisible(true) runs.
		fontName = "DEFAULT";
		textColor = colorMap.get(shortIconRes[0]);
		borderColor = colorMap.get(shortIconRes[0]);
		text = ""; //$NON-NLS-1$
		enlarged = false;
		borderWeight = 0.f;
		vertical = false;
		if (selectedToolId != R.id.imageButton_text_menu_color) {
			setToolSelected(R.id.imageButton_text_menu_color, selectedToolId);
			setTabVisible(R.id.imageButton_text_menu_color, selectedToolId);
			selectedToolId = R.id.imageButton_text_menu_color;
		}
		((CustomImageButton) toolHeader.findViewById(R.id.imageButton_text_menu_vertically)).setSelected(false);
		// 入力文字消去
		textInput.setText(""); //$NON-NLS-1$
		// borderWeight is zeroed above because onProgressChanged ignores this change.
		borderWeightBar.setProgress(0); // 以下設定値初期化
		mode = EditMode.MODE_EDITOR;
	}
	
	/*
	 * プレビュー用のタイルを生成して描画する
	 */
	private void renderPreview() {
		// 何度もレンダリングするので、メモリを解放して棄てる
		if (previewBitmap != null) previewBitmap.recycle();
		
		// Always passes false for vertical, so the preview is horizontal even when vertical text
		// is chosen. The final bitmap from renderBitmap uses the real flag.
		float scaleWeight = enlarged ? 2.f : 0.5f;
		Typeface tf = fontRepository.loadTypeface(fontName);
		Bitmap rendered = VerticalTextRenderer.render(
				text, tf, textColor,
				borderColor, false, scaleWeight, borderWeight);
		
		// プレビューは縦横半分のサイズに縮小する
		int w = rendered.getWidth()/2;
		int h = rendered.getHeight()/2;
		previewBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(previewBitmap);
		Rect from = new Rect(0, 0, rendered.getWidth(), rendered.getHeight());
		Rect to = new Rect(0, 0, w, h);
		c.drawBitmap(rendered, from, to, null);
		
		// The full-size render is no longer needed once it has been scaled into previewBitmap.
		rendered.recycle();
		ImageView view = new ImageView(context);
		view.setImageBitmap(previewBitmap);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				previewBitmap.getWidth(),
				previewBitmap.getHeight());
		// The old ImageView is replaced by a new one sized exactly to the preview bitmap.
		previewFrame.removeAllViews();
		previewFrame.addView(view, params);
		previewFrame.invalidate();
	}
	
	/*
	 * レンダリングしてBitmapを返す
	 */
	private Bitmap renderBitmap() {
		// Uses the same scale, font and colours as the preview, but with the real direction and at
		// full size; the caller receives the bitmap and this menu keeps no reference to it.
		float scaleWeight = enlarged ? 2.f : 0.5f;
		Typeface tf = fontRepository.loadTypeface(fontName);
		return VerticalTextRenderer.render(
				text, tf, textColor,
				borderColor, vertical, scaleWeight, borderWeight);
	}
	
	/*
	 * 色を選択するクリックイベント
	 */
	private View.OnClickListener colorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Re-renders only when the tapped colour differs from the current one; the comparison
			// unboxes the tag.
			Integer color = (Integer) v.getTag();
			if (color != null && color != textColor) {
				textColor = color;
				renderPreview();
			}
		}
	};
	/*
	 * フォントを選択するクリックイベント
	 */
	private View.OnClickListener fontClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tapped font that is already selected causes no re-render.
			String font = (String) v.getTag();
			if (font != null && !font.equals(fontName)) {
				fontName = font;
				renderPreview();
			}
		}
	};
	/*
	 * 枠線の色を選択するクリックイベント
	 */
	private View.OnClickListener borderColorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer color = (Integer) v.getTag();
			// Same change-only rule as colorClickListener, but the value goes to borderColor.
			if (color != null && color != borderColor) {
				borderColor = color;
				renderPreview();
			}
		}
	};
	
	/*
	 * プレビュー画像をクリックしたときのイベント
	 */
	private View.OnClickListener editClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setMode(EditMode.MODE_EDITOR);
		}
	};
	
	/*
	 * テキスト入力/結果を選ぶモードを切り替えるイベント
	 */
	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both done buttons share this listener, and the branch is chosen by view id. Empty
			// text shows a toast and stays in the editor, while any non-empty string, even
			// whitespace, goes on to preview and select mode.
			if (v.getId() == R.id.button_text_menu_editor_done) {
				text = textInput.getEditableText().toString();
				if (text.equals("")) { //$NON-NLS-1$
					String message = context.getString(R.string.text_menu_input_text);
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				} else {
					renderPreview(); // テキストが入力された時なのでここでプレビュー
					setMode(EditMode.MODE_SELECTER);
				}
				return;
			}
			if (v.getId() == R.id.button_text_menu_select_done) {
				// プレビュー用とサイズが違うのでもう一度レンダリング
				Bitmap result = renderBitmap();
				listener.onTextRendered(result);
				trackSettings(textColor, borderColor, fontName, vertical, enlarged);
				resetState();
			}
		}
	};
	
	/*
	 * 枠線を選択するSeekBarイベント
	 */
	private SeekBar.OnSeekBarChangeListener borderSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar sb) {
			// Read only when the drag ends, so dragging does not re-render at every step. The
			// progress is always a valid index because the bar's max is the array's last index.
			int value = sb.getProgress();
			borderWeight = VerticalTextRenderer.BORDER_WEIGHTS[value];
			renderPreview();
		}		
		@Override
		public void onStartTrackingTouch(SeekBar sb) {
			// ignore
		}		
		@Override
		public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
			// ignore
		}
	};
	
	/*
	 * フォーカス変化でSoftKeyboardの表示/非表示切り替え
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Forces the keyboard up on gaining focus and hides it from this view's window on
			// losing focus.
			InputMethodManager manager = (InputMethodManager) context.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (hasFocus) {
				manager.showSoftInput(v, InputMethodManager.SHOW_FORCED);				
			} else {
				manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	};
	
	/*
	 * TextMenuから呼び出されるコールバックインターフェイス。
	 * マンガにテキストを追加したい時に実装する。
	 */
	public interface TextMenuListener extends BaseMenu.Callback {
		/**
		 * Receives the full-size rendered text bitmap when the select done button is pressed.
		 */
		public void onTextRendered(Bitmap text);
	}

	@Override
	public void release() {
		// Nulling the field lets renderPreview's null check skip a second recycle.
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
	}
	
	/**
	 * The parameters shadow the fields of the same names; resetState runs only after this call
	 * returns.
	 */
	private void trackSettings(int color, int borderColor, String font, boolean vertical, boolean enlarged) {
		AnalyticsTracker.trackTextColorEdit(context, color);
		AnalyticsTracker.trackTextBorderColorEdit(context, borderColor);
		AnalyticsTracker.trackTextFontEdit(context, font);
		AnalyticsTracker.trackTextDirectionEdit(context, vertical);
		AnalyticsTracker.trackTextBoldEdit(context, enlarged);
	}
}
