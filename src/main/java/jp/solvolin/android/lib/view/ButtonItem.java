/*
 * Holds one toolbar button's icon and the tag that identifies it when clicked.
 */
package jp.solvolin.android.lib.view;

import android.graphics.drawable.Drawable;

public class ButtonItem {
	public String tag;
	public Drawable icon;

	public ButtonItem() {}

	public ButtonItem(String tag, Drawable icon) {
		this.tag = tag;
		this.icon = icon;
	}
}
