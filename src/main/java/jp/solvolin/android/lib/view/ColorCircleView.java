/*
 * Draws a filled circle with a 2-pixel border, centered in the view and sized by the shorter side
 * times circleScale. The setters change a paint or the scale and invalidate, so the next onDraw
 * uses the new values.
 */
package jp.solvolin.android.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorCircleView extends View {
    private Paint fillPaint;
    private Paint borderPaint;
    private float circleScale = 1.0f;

    public ColorCircleView(Context context) {
        super(context);
        initPaints();
    }

    public ColorCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ColorCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setAntiAlias(true);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setCircleScale(float scale) {
        circleScale = scale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int vw = getWidth();
        int vh = getHeight();
        int baseSize = vw;
        if (vh<vw)
            baseSize = vh;
        // The product is truncated before the integer halving. For example, with a 200x100 view
        // and scale 0.8, baseSize is 100, 80 after truncation, and the radius is 40.
        int cr = (int)(baseSize * circleScale) / 2;
        canvas.drawCircle(vw / 2, vh / 2, cr, borderPaint);
        // The fill is drawn 2 pixels smaller over the border circle, leaving a 2-pixel ring. With
        // a radius of 2 or less, only the border circle is drawn.
        if (cr-2>0)
            canvas.drawCircle(vw / 2, vh / 2, cr-2, fillPaint);
    }
}
