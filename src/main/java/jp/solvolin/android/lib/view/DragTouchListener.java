package jp.solvolin.android.lib.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes a view draggable by moving it through its margin layout params. ACTION_DOWN records the
 * current margins and the raw screen position. Each ACTION_MOVE adds the finger's movement since
 * the previous event to the margins. UP or CANCEL ends the drag. The optional DragListener hears
 * start, every move and end. The view's layout params must be MarginLayoutParams, or the cast
 * fails on the first touch.
 */
public class DragTouchListener implements View.OnTouchListener {
    private int currentTopMargin;
    private int currentLeftMargin;
    private int lastRawX;
    private int lastRawY;
    private DragListener dragListener;

    public DragTouchListener() {
    }
    
    public void setDragListener(DragListener listener) {
    	dragListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen coordinates are used because they do not shift as the view itself moves,
        // unlike view-relative coordinates.
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentTopMargin  = lp.topMargin;
                currentLeftMargin = lp.leftMargin;
                lastRawX = x;
                lastRawY = y;
                if (dragListener!=null)
                	dragListener.onDragStart(v);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragListener!=null)
                	dragListener.onDragEnd(v);
                break;

            case MotionEvent.ACTION_MOVE:
            {
                int oldTopMargin  = currentTopMargin;
                int oldLeftMargin = currentLeftMargin;

                // Example: left margin 50, last raw x 100, now 130. xAdd is 30, the margin becomes
                // 80, and 130 becomes the reference for the next move.
                int xAdd = x - lastRawX;
                int yAdd = y - lastRawY;

                currentLeftMargin += xAdd;
                currentTopMargin  += yAdd;
                lp.leftMargin = currentLeftMargin;
                lp.topMargin  = currentTopMargin;
                // Width and height are set to the current pixel size, so the view keeps its size
                // while only its margins change.
                lp.width  = v.getWidth();
                lp.height = v.getHeight();
                v.setLayoutParams(lp);

                lastRawX = x;
                lastRawY = y;
                
                if (dragListener!=null)
                	dragListener.onDragMove(v, oldLeftMargin, oldTopMargin, currentLeftMargin, currentTopMargin);
                
                break;
            }

        }

        // Returning true consumes every event, so the later MOVE and UP events of the gesture keep
        // reaching this listener.
        return true;
    }

}
