/*
 * Shows a bitmap cropped to a centered circle. The source is copied into a mutable ARGB_8888
 * bitmap and wrapped in a repeating BitmapDrawable. rebuildImage renders that drawable into a
 * view-sized result bitmap, then clears everything outside the circle with a DST_IN mask. The
 * result is rebuilt when the image, the scale or the view size changes, and rebuildImage waits
 * until both a size and an image exist, so the image may be set before or after layout. onDraw
 * only copies the cached result to the screen.
 */
package jp.solvolin.android.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class ImageCircleView extends View {
    private Bitmap sourceBitmap;
    private BitmapDrawable drawable;
    private int viewWidth;
    private int viewHeight;
    private Bitmap resultBitmap;
    private Paint circlePaint;
    private Paint maskPaint;
    private float circleScale = 1.0f;
    /**
     * Kept to reach resources when creating drawables and decoding resource images.
     */
    private Context context;

    public ImageCircleView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public ImageCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    public ImageCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initPaints();
    }

    private void initPaints() {
        circlePaint = new Paint();
        circlePaint.setColor(Color.BLACK);
        circlePaint.setAntiAlias(true);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * After this, onDraw draws nothing, and setCircleScale cannot rebuild, until a new image is
     * set.
     */
    public void recycleBitmaps() {
        if (sourceBitmap!=null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
            drawable = null;
        }

        if (resultBitmap!=null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
    }

    public void setCircleScale(float scale) {
        circleScale = scale;
        rebuildImage();
        invalidate();
    }

    public void setImageBitmap(Bitmap originalBmp) {
        if (sourceBitmap!=null)
            sourceBitmap.recycle();
        // The caller's bitmap is copied, so the caller keeps ownership of it. Only this view's own
        // copy is recycled when the image is replaced.
        sourceBitmap = originalBmp.copy(Bitmap.Config.ARGB_8888, true);
        drawable = new BitmapDrawable(context.getResources(), sourceBitmap);
        // With a tile mode set, the drawable repeats the bitmap at its own pixel size across the
        // bounds instead of stretching it to fit.
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        rebuildImage();
        invalidate();
    }

    public void setImageResource(int rid) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), rid, options);
        setImageBitmap(bmp);
        // The decoded bitmap can be recycled at once because setImageBitmap keeps only its copy.
        bmp.recycle();
    }

    private void rebuildImage() {
        if (viewWidth>0 && viewHeight>0 && drawable!=null) {
            // イメージ
            drawable.setBounds(0, 0, viewWidth, viewHeight);
            if (resultBitmap!=null)
                resultBitmap.recycle();
            // The previous result is recycled first, so each rebuild keeps just one view-sized
            // result bitmap.
            resultBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            drawable.draw(canvas);

            // 円マスク
            int baseSize = viewWidth;
            if (viewHeight<viewWidth)
                baseSize = viewHeight;
            // Example: a 300x200 view at scale 0.9 gives baseSize 200, 180 after scaling, and a
            // radius of 90 centered at (150, 100).
            int cr = (int)(baseSize * circleScale) / 2;
            Bitmap maskBmp = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(maskBmp);
            // circlePaint is opaque, and DST_IN uses only the mask's alpha, so the circle's color
            // does not show.
            maskCanvas.drawCircle(viewWidth / 2, viewHeight / 2, cr, circlePaint);
            // DST_IN keeps only the result pixels that the opaque circle covers, clearing the
            // corners to transparent.
            canvas.drawBitmap(maskBmp, 0, 0, maskPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        rebuildImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (resultBitmap!=null)
            canvas.drawBitmap(resultBitmap, 0, 0, null);
    }
}
