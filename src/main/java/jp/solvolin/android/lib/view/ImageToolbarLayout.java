package jp.solvolin.android.lib.view;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Toolbar whose items are image buttons. Each ButtonItem becomes a CustomImageButton showing the
 * item's icon and carrying its tag. The button uses the toolbar's shared size, background and
 * padding settings, and routes its clicks to the base class's click handling.
 */
public class ImageToolbarLayout extends ToolbarLayout {

	public ImageToolbarLayout(Context context) {
		super(context);
	}

	/* (非 Javadoc)
	 * @see jp.solvolin.android.lib.view.ToolbarLayout#populateItems(java.util.List)
	 */
	@Override
	protected void populateItems(List<ButtonItem> items) {
        // One params object, sized itemWidth by itemHeight, is shared by every button.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        for (final ButtonItem item : items) {
            CustomImageButton button = new CustomImageButton(context);
            button.setImageDrawable(item.icon);
            button.setTag(item.tag);
            button.setClickable(true);
            button.setOnClickListener(itemClickListener);
            button.setAdjustViewBounds(true);
            button.setBackgroundResource(itemBackground);
            // itemPadding must hold four values in setPadding order: left, top, right, bottom.
            if (itemPadding!=null)
            	button.setPadding(itemPadding[0], itemPadding[1], itemPadding[2], itemPadding[3]);
            buttonContainer.addView(button, blp);
        }
	}

}
