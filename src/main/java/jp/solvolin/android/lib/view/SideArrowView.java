/*
 * Overlay view that draws a left arrow at its left edge and a right arrow at its right edge. Each
 * arrow is drawn at its intrinsic size and centered vertically. An arrow is drawn only when its
 * drawable is set and it is enabled. Both arrows start disabled. Each setter invalidates so the
 * change shows on the next draw.
 */
package jp.solvolin.android.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class SideArrowView extends View {
    private Drawable leftArrow;
    private Drawable rightArrow;
    private int viewWidth;
    private int viewHeight;
    /**
     * Both start false, so no arrow shows until a caller enables one, as ToolbarLayout does from
     * scroll edge callbacks.
     */
    private boolean leftArrowEnabled = false;
    private boolean rightArrowEnabled = false;
    private Context context;

    public SideArrowView(Context context) {
        super(context);
        this.context = context;
    }

    public SideArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SideArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setArrowDrawables(int leftArrowRsrc, int rightArrowRsrc) {
        leftArrow  = context.getResources().getDrawable(leftArrowRsrc);
        rightArrow = context.getResources().getDrawable(rightArrowRsrc);
        invalidate();
    }

    /**
     * 左側の矢印の有効/無効指定
     */
    public void setLeftArrowEnable(boolean enable) {
        leftArrowEnabled = enable;
        invalidate();
    }

    /**
     * 右側の矢印の有効/無効指定
     */
    public void setRightArrowEnable(boolean enable) {
        rightArrowEnabled = enable;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored for onDraw, and zero until the first size change.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (leftArrowEnabled && leftArrow!=null) {
            // Example: a view 100 high and an arrow 40x30 give bounds left 0, top 35, right 40,
            // bottom 65.
            leftArrow.setBounds(0, (viewHeight-leftArrow.getIntrinsicHeight())/2, leftArrow.getIntrinsicWidth(), leftArrow.getIntrinsicHeight() + (viewHeight-leftArrow.getIntrinsicHeight())/2);
            leftArrow.draw(canvas);
        }

        if (rightArrowEnabled && rightArrow!=null) {
            // With a view 300 wide, the same 40-wide arrow spans x 260 to 300, so its right edge
            // meets the view's right edge.
            rightArrow.setBounds(viewWidth-rightArrow.getIntrinsicWidth(), (viewHeight-rightArrow.getIntrinsicHeight())/2, viewWidth, rightArrow.getIntrinsicHeight() + (viewHeight-rightArrow.getIntrinsicHeight())/2);
            rightArrow.draw(canvas);
        }
    }
}
