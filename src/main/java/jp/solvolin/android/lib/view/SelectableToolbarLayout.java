package jp.solvolin.android.lib.view;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Image toolbar that keeps exactly one button marked as selected. The selection is tracked by tag.
 * The first item starts selected, and each click moves the selection to the clicked button after
 * the base class has notified the listener.
 */
public class SelectableToolbarLayout extends ImageToolbarLayout {
	private String selectedTag;

	public SelectableToolbarLayout(Context context) {
		super(context);
	}

	public String getSelectedItemTag() {
		return selectedTag;
	}

	/* (非 Javadoc)
	 * @see jp.solvolin.android.lib.view.ImageToolbarLayout#populateItems(java.util.List)
	 */
	@Override
	protected void populateItems(List<ButtonItem> items) {
		super.populateItems(items);

		// 初期選択状態の設定
		this.selectedTag = items.get(0).tag;
		updateSelection(this.selectedTag, null);	
	}

	/* (非 Javadoc)
	 * @see jp.solvolin.android.lib.view.ToolbarLayout#onItemClick(android.view.View)
	 */
	@Override
	protected void onItemClick(View v) {
		super.onItemClick(v);

		// 選択状態の更新
		String tag = (String)v.getTag();
		// Clicking the button that is already selected passes null as the old tag, so that button
		// stays selected.
		updateSelection(tag, tag.equals(this.selectedTag) ? null : this.selectedTag);
		this.selectedTag = tag;
	}

	/**
	 * 選択状態を更新
	 */
	private void updateSelection(String newSelection, String oldSelection) {
		// Buttons are found by tag, so each tag should be unique in the toolbar.
		CustomImageButton vb = (CustomImageButton)buttonContainer.findViewWithTag(newSelection);
		if (vb!=null) {
			vb.setSelected(true);
		}

		if (oldSelection!=null) {
			vb = (CustomImageButton)buttonContainer.findViewWithTag(oldSelection);
			if (vb!=null) {
				vb.setSelected(false);
			}
		}
	}
}
