package jp.solvolin.android.lib.view;

import android.view.View;

/**
 * Callbacks for a drag: its start, each move with old and new margins, and its end.
 */
public interface DragListener {
	public void onDragStart(View v);
	public void onDragMove(View v, int oldLeftMargin, int oldTopMargin, int newLeftMargin, int newTopMargin);
	public void onDragEnd(View v);
}
