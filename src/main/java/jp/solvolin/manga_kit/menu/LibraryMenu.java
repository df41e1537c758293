/*
 * Package menu for frames. Packages come from the frame-package query filtered by the itemId set
 * on the menu, and items come from the frames of the chosen package. Each pick is tracked as a
 * frame edit, and the menu uses the shared close and shop button ids.
 */
package jp.solvolin.manga_kit.menu;

import android.content.Context;
import android.database.Cursor;
import android.widget.LinearLayout;

import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.data.StampDatabase;

public class LibraryMenu extends PackageMenu {

	public LibraryMenu(Context context, LinearLayout container, Listener callback) {
		super(context, container, callback, R.id.imageButton_menu_close, R.id.imageButton_menu_shop);
	}

	@Override
	protected Cursor queryPackages(StampDatabase db, String[] columns) {
		return db.queryFramePackages(itemId, columns);
	}

	@Override
	protected Cursor queryItems(StampDatabase db, String packageName, String[] columns) {
		return db.queryFrames(packageName, columns);
	}

	@Override
	protected void onItemSelected(String packageName, String itemName) {
		AnalyticsTracker.trackFrameEdit(context, packageName, itemName);
	}
}
