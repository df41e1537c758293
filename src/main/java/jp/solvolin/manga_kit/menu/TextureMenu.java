/*
 * Shows a one-line toolbar of texture thumbnails for the panels. Tapping a thumbnail other than
 * the current one stores its name, passes it to the listener and logs it with the common name
 * prefix stripped.
 */
package jp.solvolin.manga_kit.menu;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.solvolin.android.lib.view.ImageToolbarLayout;
import jp.solvolin.android.lib.view.ToolbarLayout;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.data.MaterialLists;

/*
 * 各コマに適用するテクスチャを選択するメニューUI。
 */
public class TextureMenu extends BaseMenu {
	
	private ImageToolbarLayout textureView;
	/**
	 * Starts at the first thumbnail's name, so tapping that item before any other does not notify
	 * the listener.
	 */
	private String selectedTexture = MaterialLists.textureThumbNames[0];
	
	private TextureSelectListener listener;
	
	public TextureMenu(Context c, LinearLayout layout, TextureSelectListener l) {
		super(c, layout, l, R.id.imageButton_menu_close);
		listener = l;
	}

	@Override
	protected void init() {
		// Items are square, with the one-line item height used for both sides, and padded on all
		// four sides. Icons and names come from parallel arrays, and each name is the tag passed
		// to textureListener.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int itemPadding = context.getResources().getDimensionPixelSize(R.dimen.oneline_item_padding);
		textureView = new ImageToolbarLayout(context);
		textureView.setItemSize(
				context.getResources().getDimensionPixelSize(R.dimen.oneline_item_height), 
				context.getResources().getDimensionPixelSize(R.dimen.oneline_item_height));
		textureView.setItemPadding(new int[]{itemPadding, itemPadding, itemPadding, itemPadding});
		textureView.setItemBackground(R.drawable.bg_menu_icon);
		textureView.setListener(textureListener);
		textureView.setArrowResources(R.drawable.tool_arrow_left, R.drawable.tool_arrow_right);
		textureView.setItemsFromArrays(MaterialLists.textureThumbIcons, MaterialLists.textureThumbNames);
		RelativeLayout parent = (RelativeLayout) container.findViewById(R.id.relativeLayout_menu_body);
		parent.addView(textureView, params);
	}
	
	private ToolbarLayout.OnItemClickListener textureListener = new ToolbarLayout.OnItemClickListener() {	
		@Override
		public void onItemSelected(String tag) {
			if (!selectedTexture.equals(tag)) {
				selectedTexture = tag;
				listener.onTextureSelected(selectedTexture);
				trackTexture(selectedTexture);
			}
		}
	};
	
	/*
	 * TextureMenuから呼び出されるコールバックインターフェイス。
	 * 選択したテクスチャ模様の名前を通知したい時に実装する。
	 */
	public interface TextureSelectListener extends BaseMenu.Callback {
		public void onTextureSelected(String textureName);
	}

	/**
	 * The menu creates no bitmaps of its own, so there is nothing to free here.
	 */
	@Override
	public void release() {
		
	}
	
	private void trackTexture(String txName) {
		// Strips as many leading characters as the prefix has (14), for example turning
		// "texture_thumb_dots" into "dots". Names no longer than the prefix are not logged.
		if (txName == null || txName.length() <= "texture_thumb_".length()) return;
		String name = txName.substring("texture_thumb_".length(), txName.length());
		AnalyticsTracker.trackTextureEdit(context, name);
	}
}
