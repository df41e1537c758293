/*
 * Drives the ink menu. Three mode buttons switch the body between an ink picker, a paper picker
 * and a panel of two seek bars, and each choice goes to the Listener and to analytics. Views are
 * built lazily in init on first show. The strength and paper modes stay disabled until an ink
 * other than the first entry of the ink list is chosen. Choosing that first entry clears the ink,
 * resets paper and both sliders, and disables those modes again. selectedInk, selectedPaper and
 * the two slider values keep the last choice, so repeated picks are ignored.
 */
package jp.solvolin.manga_kit.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import jp.solvolin.android.lib.view.CustomButton;
import jp.solvolin.android.lib.view.ImageToolbarLayout;
import jp.solvolin.android.lib.view.ToolbarLayout;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.data.MaterialLists;

public class InkMenu extends BaseMenu {
	private LinearLayout seekBarLayout;
	private ImageToolbarLayout inkPicker;
	private ImageToolbarLayout paperPicker;
	private CustomButton inkButton;
	private CustomButton strengthButton;
	private CustomButton paperButton;

	private SeekBar edgeSeekBar;
	private SeekBar colorSeekBar;

	private enum Mode { MODE_INK, MODE_PAPER, MODE_STRENGTH }

	/**
	 * Starts in ink mode to match init, where only the ink picker is visible and the ink button is
	 * selected.
	 */
	private Mode mode = Mode.MODE_INK;
	/**
	 * The first ink and paper names act as the no-selection defaults.
	 */
	private String selectedInk = MaterialLists.inkThumbNames[0];
	private String selectedPaper = MaterialLists.paperThumbNames[0];
	private int edgeValue = 0;
	private int colorValue = 0;

	public interface Listener extends BaseMenu.Callback {
		public void onInkSelected(String name);
		public void onInkCleared();
		public void onPaperSelected(String name);
		public void onEdgeChanged(int value);
		public void onColorChanged(int value);
	}

	private Listener listener;

	public InkMenu(Context context, LinearLayout container, Listener callback) {
		super(context, container, callback, R.id.imageButton_menu_close);

		// Kept as the subtype so the ink-specific callbacks can be called; the base class only
		// knows the close callback.
		listener = callback;
	}

	@Override
	protected void init() {
		// Both pickers share one set of layout params and the same item size, padding and arrows;
		// only their items and listeners differ.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = context.getResources().getDimensionPixelSize(R.dimen.oneline_item_padding);

		inkPicker = new ImageToolbarLayout(context);
		inkPicker.setItemSize(context.getResources().getDimensionPixelSize(R.dimen.oneline_item_height),
				context.getResources().getDimensionPixelSize(R.dimen.oneline_item_height));
		inkPicker.setItemPadding(new int[] { margin, margin, margin, margin });
		inkPicker.setItemBackground(R.drawable.bg_menu_icon);
		inkPicker.setListener(inkListener);
		inkPicker.setArrowResources(R.drawable.tool_arrow_left, R.drawable.tool_arrow_right);
		inkPicker.setItemsFromArrays(MaterialLists.inkThumbIcons, MaterialLists.inkThumbNames);
		inkPicker.setVisibility(View.VISIBLE);

		paperPicker = new ImageToolbarLayout(context);
		paperPicker.setItemSize(context.getResources().getDimensionPixelSize(R.dimen.oneline_item_height),
				context.getResources().getDimensionPixelSize(R.dimen.oneline_item_height));
		paperPicker.setItemPadding(new int[] { margin, margin, margin, margin });
		paperPicker.setItemBackground(R.drawable.bg_menu_icon);
		paperPicker.setListener(paperListener);
		paperPicker.setArrowResources(R.drawable.tool_arrow_left, R.drawable.tool_arrow_right);
		paperPicker.setItemsFromArrays(MaterialLists.paperThumbIcons, MaterialLists.paperThumbNames);
		// Both pickers sit in the same body layout, and setMode decides which one is visible.
		paperPicker.setVisibility(View.GONE);

		RelativeLayout layout = (RelativeLayout)container.findViewById(R.id.relativeLayout_menu_body);
		layout.addView(inkPicker, params);
		layout.addView(paperPicker, params);

		seekBarLayout = (LinearLayout)container.findViewById(R.id.linearLayout_ink_menu_seekbar);
		seekBarLayout.setVisibility(View.GONE);

		inkButton = (CustomButton)container.findViewById(R.id.button_ink_menu_ink);
		inkButton.setOnClickListener(modeClickListener);
		inkButton.setSelected(true);
		strengthButton = (CustomButton)container.findViewById(R.id.button_ink_menu_strength);
		strengthButton.setOnClickListener(modeClickListener);
		strengthButton.setSelected(false);
		// Strength and paper stay disabled and greyed until a real ink is picked in inkListener.
		strengthButton.setEnabled(false);
		strengthButton.setTextColor(Color.GRAY);
		paperButton = (CustomButton)container.findViewById(R.id.button_ink_menu_paper);
		paperButton.setOnClickListener(modeClickListener);
		paperButton.setSelected(false);
		paperButton.setEnabled(false);
		paperButton.setTextColor(Color.GRAY);

		edgeSeekBar = (SeekBar)container.findViewById(R.id.seekBar_ink_menu_edge);
		// Both sliders span 0 to 255 and start from the stored values, which stay zero until a
		// slider is released.
		edgeSeekBar.setMax(255);
		edgeSeekBar.setProgress(edgeValue);
		edgeSeekBar.setOnSeekBarChangeListener(seekBarListener);
		colorSeekBar = (SeekBar)container.findViewById(R.id.seekBar_ink_menu_color);
		colorSeekBar.setMax(255);
		colorSeekBar.setProgress(colorValue);
		colorSeekBar.setOnSeekBarChangeListener(seekBarListener);
	}

	@Override
	public void release() {
		//do nothing
	}

	private void setMode(Mode nextMode) {
		// Choosing the current mode again does nothing. Otherwise the current mode's panel is
		// hidden and its button unselected before the next mode's panel is shown and selected, so
		// exactly one panel is visible.
		if (mode != nextMode) {
			if (mode == Mode.MODE_INK) {
				inkPicker.setVisibility(View.GONE);
				inkButton.setSelected(false);
			} else if (mode == Mode.MODE_STRENGTH) {
				seekBarLayout.setVisibility(View.GONE);
				strengthButton.setSelected(false);
			} else if (mode == Mode.MODE_PAPER) {
				paperPicker.setVisibility(View.GONE);
				paperButton.setSelected(false);
			}

			if (nextMode == Mode.MODE_INK) {
				inkPicker.setVisibility(View.VISIBLE);
				inkButton.setSelected(true);
			} else if (nextMode == Mode.MODE_STRENGTH) {
				seekBarLayout.setVisibility(View.VISIBLE);
				strengthButton.setSelected(true);
			} else if (nextMode == Mode.MODE_PAPER) {
				paperPicker.setVisibility(View.VISIBLE);
				paperButton.setSelected(true);
			}

			mode = nextMode;
		}
	}

	private View.OnClickListener modeClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (view.getId() == R.id.button_ink_menu_ink) {
				setMode(Mode.MODE_INK);
			} else if (view.getId() == R.id.button_ink_menu_strength) {
				setMode(Mode.MODE_STRENGTH);
			} else if (view.getId() == R.id.button_ink_menu_paper) {
				setMode(Mode.MODE_PAPER);
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar.getId() == R.id.seekBar_ink_menu_edge) {
				edgeValue = seekBar.getProgress();
				listener.onEdgeChanged(edgeValue);
			} else if (seekBar.getId() == R.id.seekBar_ink_menu_color) {
				colorValue = seekBar.getProgress();
				listener.onColorChanged(colorValue);
			}
		}

	};

	private ToolbarLayout.OnItemClickListener inkListener = new ToolbarLayout.OnItemClickListener() {
		@Override
		public void onItemSelected(String name) {
			if (!selectedInk.equals(name)) {
				// The first ink name means no ink. The listener is told to clear, and paper and
				// both slider values fall back to their defaults without separate paper, edge or
				// color callbacks.
				if (MaterialLists.inkThumbNames[0].equals(name)) {
					listener.onInkCleared();

					selectedPaper = MaterialLists.paperThumbNames[0];
					edgeValue = 0;
					colorValue = 0;

					paperButton.setEnabled(false);
					paperButton.setTextColor(Color.GRAY);
					strengthButton.setEnabled(false);
					strengthButton.setTextColor(Color.GRAY);

					edgeSeekBar.setProgress(edgeValue);
					colorSeekBar.setProgress(colorValue);
				} else {
					// Any other ink enables the strength and paper modes.
					listener.onInkSelected(name);

					paperButton.setEnabled(true);
					paperButton.setTextColor(Color.BLACK);
					strengthButton.setEnabled(true);
					strengthButton.setTextColor(Color.BLACK);
				}
				selectedInk = name;
				// Both the clearing ink and real inks are tracked.
				trackInk(selectedInk);
			}
		}
	};

	private ToolbarLayout.OnItemClickListener paperListener = new ToolbarLayout.OnItemClickListener() {
		@Override
		public void onItemSelected(String name) {
			// Only a change of paper is reported and tracked.
			if (!selectedPaper.equals(name)) {
				listener.onPaperSelected(name);
				selectedPaper = name;
				trackPaper(name);
			}
		}
	};

	/**
	 * Drops the first ten characters, the length of the ink thumbnail prefix, without checking
	 * that they match it; for example ink_thumb_red gives red. Names no longer than the prefix are
	 * not tracked.
	 */
	private void trackInk(String identifier) {
		if (identifier != null) {
			if (identifier.length() > "ink_thumb_".length()) {
				String skuId = identifier.substring("ink_thumb_".length(), identifier.length());
				AnalyticsTracker.trackInkEdit(context, skuId);
			}
		}
	}

	/**
	 * Uses the same scheme with the twelve-character paper prefix: paper_thumb_rough gives rough.
	 */
	private void trackPaper(String identifier) {
		if (identifier != null) {
			if (identifier.length() > "paper_thumb_".length()) {
				String skuId = identifier.substring("paper_thumb_".length(), identifier.length());
				AnalyticsTracker.trackPaperEdit(context, skuId);
			}
		}
	}
}
