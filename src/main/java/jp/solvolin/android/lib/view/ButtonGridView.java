/*
 * Arranges button items in columns of two. Each pass of the loop takes the items at positions row
 * and row+1, makes them the top and bottom cells of one vertical column, and appends that column
 * to buttonContainer. Items therefore fill each column top to bottom, and columns are added left
 * to right. Cell size, item background, padding, click listener and the container are inherited
 * from ToolbarLayout. Optional cell backgrounds come from setSeparatorResIds, whose array is read
 * at indexes 0 to 3.
 */
package jp.solvolin.android.lib.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * ツールバーレイアウト
 */
public class ButtonGridView extends ToolbarLayout {

	// セパレータ定数
	public static final int SEPARATOR_ID1 = 0;
	public static final int SEPARATOR_ID2 = 1;
	public static final int SEPARATOR_ID3 = 2;
	public static final int SEPARATOR_ID4 = 3;

	// セパレータ
	private int[] separatorResIds;

	public ButtonGridView(Context context) {
		super(context);
	}

	/**
	 * セパレータの背景リソースIDセット(4個以上の場合のみ)
	 * 
	 * @param separatorResIds
	 */
	public void setSeparatorResIds(int[] separatorResIds) {
		// Arrays shorter than 4 are ignored and the previous value is kept, because populateItems
		// reads indexes 0 to 3. A null argument throws NullPointerException on length.
		if (separatorResIds.length >= 4) {
			this.separatorResIds = separatorResIds;
		}
	}

	/**
	 * Builds one column per two items. With 5 items, row takes 0, 2 and 4, giving three columns,
	 * and the last column has an empty bottom cell. An empty list adds nothing.
	 */
	@Override
	protected void populateItems(List<ButtonItem> datas) {
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Every cell gets the fixed itemWidth by itemHeight, so a column is two cells high whether
		// or not its bottom cell holds a button.
		LinearLayout.LayoutParams itemsParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
		// Each button fills its whole cell.
		RelativeLayout.LayoutParams rowChildParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		int length = datas.size();
		int row = 0;
		while (row < length) {
			RelativeLayout leftRowLayout = new RelativeLayout(context);
			RelativeLayout rightRowLayout = new RelativeLayout(context);

			// セパレータ
			if (separatorResIds != null) {
				// row only takes even values, so this alternates per column: row 0, 4, 8 use
				// indexes 0 and 1, while row 2, 6, 10 use indexes 2 and 3.
				if (row % 4 == 0) {
					leftRowLayout.setBackgroundResource(separatorResIds[SEPARATOR_ID1]);
					rightRowLayout.setBackgroundResource(separatorResIds[SEPARATOR_ID2]);
				} else {
					leftRowLayout.setBackgroundResource(separatorResIds[SEPARATOR_ID3]);
					rightRowLayout.setBackgroundResource(separatorResIds[SEPARATOR_ID4]);

				}
			}
			// 左タイル
			{
				CustomImageButton leftImageView = new CustomImageButton(context);
				leftImageView.setImageDrawable(datas.get(row).icon);
				// Every button shares itemClickListener, so the tag on the clicked view is what
				// tells the items apart.
				leftImageView.setTag(datas.get(row).tag);
				leftImageView.setClickable(true);
				leftImageView.setOnClickListener(itemClickListener);
				leftImageView.setAdjustViewBounds(true);
				leftImageView.setBackgroundResource(itemBackground);
				if (itemPadding != null) {
					// itemPadding is read as left, top, right, bottom and must hold at least four
					// values.
					leftImageView.setPadding(itemPadding[0], itemPadding[1], itemPadding[2], itemPadding[3]);
				}
				leftRowLayout.addView(leftImageView, rowChildParams);
			}
			// 右タイル
			if (row + 1 < length) {
				// When the list length is odd, this is skipped for the last column, but the empty
				// bottom cell is still added below with its size and separator background.
				CustomImageButton rightImageView = new CustomImageButton(context);
				rightImageView.setImageDrawable(datas.get(row + 1).icon);
				rightImageView.setTag(datas.get(row + 1).tag);
				rightImageView.setClickable(true);
				rightImageView.setOnClickListener(itemClickListener);
				rightImageView.setAdjustViewBounds(true);
				rightImageView.setBackgroundResource(itemBackground);
				if (itemPadding != null) {
					rightImageView.setPadding(itemPadding[0], itemPadding[1], itemPadding[2], itemPadding[3]);
				}
				rightRowLayout.addView(rightImageView, rowChildParams);
			}

			LinearLayout columnLayout = new LinearLayout(context);
			columnLayout.setOrientation(LinearLayout.VERTICAL);
			columnLayout.addView(leftRowLayout, itemsParams);
			columnLayout.addView(rightRowLayout, itemsParams);
			buttonContainer.addView(columnLayout, rowParams);
			// next row
			row += 2;
		}
	}
}
