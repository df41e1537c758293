/*
 * Runs a drawing-tool menu with three tabs: pen, tone and eraser. Each tab has a body with
 * choices, a circle preview and a stroke seek bar. init looks up the views and attaches the shared
 * listeners, and those listeners read and write the current per-tool fields. menuClickListener
 * hides the previously selected tab, shows the clicked one, and sends that tool's stored settings
 * to the PenListener along with an analytics event. Color and tone buttons update the state,
 * preview and listener at once. Seek bars resize the preview while dragging but only commit the
 * width when the finger lifts.
 */
package jp.solvolin.manga_kit.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import jp.solvolin.android.lib.view.ColorCircleView;
import jp.solvolin.android.lib.view.CustomButton;
import jp.solvolin.android.lib.view.ImageCircleView;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;

public class PenMenu extends BaseMenu {

	/**
	 * Receives the active tool's settings. Each call carries the values held in this menu's
	 * fields, sent on tab switch, on a color or tone pick, and on seek bar release.
	 */
	public interface PenListener extends BaseMenu.Callback {
		public void setPenStyle(int color, int strokeWidth);
		public void setToneStyle(int drawableResId, int strokeWidth);
		public void setEraserWidth(int strokeWidth);
	}

	private PenListener listener;

	private CustomButton penButton;
	private CustomButton toneButton;
	private CustomButton eraserButton;
	private ColorCircleView penPreview;
	private ImageCircleView tonePreview;
	private ColorCircleView eraserPreview;

	private LinearLayout penBody;
	private LinearLayout toneBody;
	private LinearLayout eraserBody;

	/**
	 * penColors and toneResIds are keyed by the view ids of the selection buttons, while toneNames
	 * is keyed by drawable id.
	 */
	private final SparseIntArray penColors;
	private final SparseArray<String> toneNames;
	private final SparseIntArray toneResIds;

	/**
	 * Id of the tab whose button is selected and whose body is visible; menuClickListener reads it
	 * to know which tab to hide.
	 */
	private int selectedMenuId;
	/**
	 * Per-tool settings kept while other tabs are active, so switching back re-sends the last
	 * values. Widths set from a seek bar are progress + 1, giving 1..51.
	 */
	private int penColor = Color.BLACK;
	private int penStroke = 25;
	private int toneResId = R.drawable.pen_tone1_p;
	private int toneStroke = 25;
	private int eraserStroke = 25;

	public PenMenu(Context context, LinearLayout container, PenListener listener) {
		super(context, container, listener, R.id.imageButton_menu_close);
		this.listener = listener;
		this.penColors = createPenColors();
		this.toneResIds = createToneResIds();
		this.toneNames = createToneNames();
	}

	@Override
	protected void init() {
		// Starts on the pen tab, matching the pen body being VISIBLE and the other two GONE below;
		// menuClickListener relies on this pairing.
		this.selectedMenuId = R.id.button_pen_menu_pen;

		this.penButton = (CustomButton)container.findViewById(R.id.button_pen_menu_pen);
		this.penButton.setOnClickListener(menuClickListener);
		this.penButton.setSelected(true);

		this.toneButton = (CustomButton)container.findViewById(R.id.button_pen_menu_tone);
		this.toneButton.setOnClickListener(menuClickListener);
		this.toneButton.setSelected(false);

		this.eraserButton = (CustomButton)container.findViewById(R.id.button_pen_menu_eraser);
		this.eraserButton.setOnClickListener(menuClickListener);
		this.eraserButton.setSelected(false);

		LinearLayout penSelect = (LinearLayout)container.findViewById(R.id.linearLayout_pen_menu_body_pen_select);
		setClickListeners(penSelect, penColorClickListener);

		this.penBody = (LinearLayout)container.findViewById(R.id.linearLayout_pen_menu_body_pen);
		this.penBody.setVisibility(View.VISIBLE);

		LinearLayout toneSelect = (LinearLayout)container.findViewById(R.id.linearLayout_pen_menu_body_tone_select);
		setClickListeners(toneSelect, toneClickListener);

		this.toneBody = (LinearLayout)container.findViewById(R.id.linearLayout_pen_menu_body_tone);
		this.toneBody.setVisibility(View.GONE);

		this.eraserBody = (LinearLayout)container.findViewById(R.id.linearLayout_pen_menu_body_eraser);
		this.eraserBody.setVisibility(View.GONE);

		this.penPreview = (ColorCircleView)container.findViewById(R.id.colorCircleView_pen_menu_body_color_preview);
		this.penPreview.setColor(penColor);
		// Previews are scaled from the stored width against a max of 50, so the default 25 gives
		// (25+5)/(50+5)*0.7 ≈ 0.38.
		this.penPreview.setCircleScale(calculateScale(penStroke, 50));

		this.eraserPreview = (ColorCircleView)container.findViewById(R.id.colorCircleView_pen_menu_body_eraser_preview);
		this.eraserPreview.setColor(Color.WHITE);
		this.eraserPreview.setCircleScale(calculateScale(eraserStroke, 50));

		this.tonePreview = (ImageCircleView)container.findViewById(R.id.imageCircleView_pen_menu_body_color_preview);
		this.tonePreview.setImageResource(toneResId);
		this.tonePreview.setCircleScale(calculateScale(toneStroke, 50));

		SeekBar penStroke = (SeekBar)container.findViewById(R.id.seekBar_pen_menu_body_pen_stroke);
		setupStrokeSeekBar(penStroke);

		SeekBar toneGradeStroke = (SeekBar)container.findViewById(R.id.seekBar_pen_menu_body_tone_stroke);
		setupStrokeSeekBar(toneGradeStroke);

		SeekBar eraserStroke = (SeekBar)container.findViewById(R.id.seekBar_pen_menu_body_eraser_stroke);
		setupStrokeSeekBar(eraserStroke);

		// Records the initial pen color as an analytics event, as if it had just been picked.
		trackPenColor(penColor);
	}

	/**
	 * All three bars share one range and one listener, which tells them apart by seekBar id.
	 */
	private void setupStrokeSeekBar(SeekBar seekBar) {
		seekBar.setMax(50);
		seekBar.setProgress(25);
		seekBar.setOnSeekBarChangeListener(strokeChangeListener);
	}

	/**
	 * Only direct children get the listener, so a selection button nested deeper in the layout
	 * would not respond.
	 */
	private void setClickListeners(ViewGroup layout, OnClickListener listener) {
		for (int i =0, count = layout.getChildCount(); i < count; i++) {
			layout.getChildAt(i).setOnClickListener(listener);
		}
	}

	private SparseIntArray createPenColors() {
		// id と 色
		SparseIntArray map = new SparseIntArray();
		map.put(R.id.imageButton_pen_menu_body_pen_color1, Color.BLACK);
		map.put(R.id.imageButton_pen_menu_body_pen_color2, Color.WHITE);
		map.put(R.id.imageButton_pen_menu_body_pen_color3, 0xFFCC292F);
		map.put(R.id.imageButton_pen_menu_body_pen_color4, 0xFF007B43);
		map.put(R.id.imageButton_pen_menu_body_pen_color5, 0xFF165E83);
		return map;
	}

	private SparseIntArray createToneResIds() {
		SparseIntArray map = new SparseIntArray();
		map.put(R.id.imageButton_pen_menu_body_tone_tone1, R.drawable.pen_tone1_p);
		map.put(R.id.imageButton_pen_menu_body_tone_tone2, R.drawable.pen_tone2_p);
		// Button order differs from drawable numbering: the third button maps to pen_tone4_p and
		// the fifth to pen_tone3_p. Because toneNames is keyed by drawable, tapping the third
		// button is tracked as "tone4".
		map.put(R.id.imageButton_pen_menu_body_tone_tone3, R.drawable.pen_tone4_p);
		map.put(R.id.imageButton_pen_menu_body_tone_tone4, R.drawable.pen_tone5_p);
		map.put(R.id.imageButton_pen_menu_body_tone_tone5, R.drawable.pen_tone3_p);
		return map;
	}

	private float calculateScale(int current, int max) {
		// Adds 5 to both values so that a width of 1 still gives a visible circle, then caps the
		// ratio near 0.7. Examples: 1 → 6/55*0.7 ≈ 0.076, and 51 → 56/55*0.7 ≈ 0.713.
		return ((float)current + 5) / ((float)max + 5) * 0.7f;
	}

	@Override
	public void release() {
		// tonePreview stays null until init runs, so release can be called before init without
		// failing.
		if (this.tonePreview != null) {
			this.tonePreview.recycleBitmaps();
		}
	}

	private OnClickListener menuClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// First hides the tab that was showing. Clicking the already-selected tab hides it
			// here and re-shows it below, which also re-sends its settings and analytics event.
			switch (selectedMenuId) {
			case R.id.button_pen_menu_pen:
				penButton.setSelected(false);
				penBody.setVisibility(View.GONE);
				break;

			case R.id.button_pen_menu_tone:
				toneButton.setSelected(false);
				toneBody.setVisibility(View.GONE);
				break;

			case R.id.button_pen_menu_eraser:
				eraserButton.setSelected(false);
				eraserBody.setVisibility(View.GONE);
				break;
			}

			// Shows the clicked tab and pushes that tool's stored values to the listener, so the
			// drawing side switches tools without waiting for a new pick.
			switch (view.getId()) {
			case R.id.button_pen_menu_pen:
				penButton.setSelected(true);
				penBody.setVisibility(View.VISIBLE);
				listener.setPenStyle(penColor, penStroke);
				trackPenColor(penColor);
				break;

			case R.id.button_pen_menu_tone:
				toneButton.setSelected(true);
				toneBody.setVisibility(View.VISIBLE);
				listener.setToneStyle(toneResId, toneStroke);
				trackTone(toneResId);
				break;

			case R.id.button_pen_menu_eraser:
				eraserButton.setSelected(true);
				eraserBody.setVisibility(View.VISIBLE);
				listener.setEraserWidth(eraserStroke);
				trackEraser();
				break;
			}

			selectedMenuId = view.getId();
		}
	};

	private OnClickListener penColorClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int resId = view.getId();
			// SparseIntArray.get returns 0 for an id not in penColors, so a child of the pen
			// selection row without a mapping sets the color to 0.
			int color = penColors.get(resId);

			penColor = color;
			penPreview.setColor(penColor);

			listener.setPenStyle(penColor, penStroke);

			trackPenColor(penColor);
		}
	};

	private OnClickListener toneClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int resId = view.getId();
			// Unmapped ids return -1 and are ignored, leaving the current tone unchanged. Mapped
			// values are drawable resource ids, which pass the >= 0 check.
			int toneResId = toneResIds.get(resId, -1);
			if (toneResId >= 0 ){
				PenMenu.this.toneResId = toneResId;
				tonePreview.setImageResource(PenMenu.this.toneResId);
				listener.setToneStyle(PenMenu.this.toneResId, toneStroke);
				trackTone(PenMenu.this.toneResId);
			}
		}
	};

	private OnSeekBarChangeListener strokeChangeListener = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// 表示は、とりあえず即時反映
			switch (seekBar.getId()) {
			case R.id.seekBar_pen_menu_body_pen_stroke:
				// Only the preview changes while dragging. progress + 1 matches the width
				// committed on release, so progress 25 previews a width of 26.
				penPreview.setCircleScale(calculateScale(progress + 1, 50));
				break;

			case R.id.seekBar_pen_menu_body_tone_stroke:
				tonePreview.setCircleScale(calculateScale(progress + 1, 50));
				break;

			case R.id.seekBar_pen_menu_body_eraser_stroke:
				eraserPreview.setCircleScale(calculateScale(progress + 1, 50));
				break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// セットは終わって指を離した時に更新
			switch (seekBar.getId()) {
			case R.id.seekBar_pen_menu_body_pen_stroke:
				// The width is committed only here, so the listener gets one update per drag
				// rather than one per progress step.
				penStroke = seekBar.getProgress() + 1;
				listener.setPenStyle(penColor, penStroke);
				break;

			case R.id.seekBar_pen_menu_body_tone_stroke:
				toneStroke = seekBar.getProgress() + 1;
				listener.setToneStyle(toneResId, toneStroke);
				break;

			case R.id.seekBar_pen_menu_body_eraser_stroke:
				eraserStroke = seekBar.getProgress() + 1;
				listener.setEraserWidth(eraserStroke);
				break;
			}
		}
	};

	/**
	 * Keyed by drawable resource id, not button id, so that trackTone can look up names from
	 * toneResId.
	 */
	private SparseArray<String> createToneNames() {
		SparseArray<String> map = new SparseArray<String>();
		map.put(R.drawable.pen_tone1_p, "tone1");
		map.put(R.drawable.pen_tone2_p, "tone2");
		map.put(R.drawable.pen_tone3_p, "tone3");
		map.put(R.drawable.pen_tone4_p, "tone4");
		map.put(R.drawable.pen_tone5_p, "tone5");
		return map;
	}

	private void trackPenColor(int color) {
		AnalyticsTracker.trackPenColorEdit(context, color);
	}

	private void trackTone(int toneResId) {
		// Skips the analytics event when the drawable has no entry in toneNames.
		String name = toneNames.get(toneResId);
		if (name != null) {
			AnalyticsTracker.trackToneEdit(context, name);
		}
	}

	private void trackEraser() {
		AnalyticsTracker.trackEraserEdit(context);
	}
}
