/*
 * A view that draws a bitmap stamp centered inside itself, scaled by stampScale, rotated by
 * stampRotate degrees and optionally mirrored. A translucent white rectangle marks the stamp while
 * it is active. The view is moved by a DragTouchListener that changes its margins. The corner
 * getters use those margins, the layout size, the scale and the angle to give corner points in the
 * parent's coordinates. The scale, angle, flip and active setters only store values, so the caller
 * must invalidate to redraw.
 */
package jp.solvolin.android.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

public class StampView extends View {
	// 選択状態ステータス
	private boolean active;

	// 拡大率(=1.0)
	private double stampScale = 1.0;

	// 回転角度(度)
	private double stampRotate = 0d;

	// 水平反転状態
	private boolean flipHorizontal = false;

	// スタンプイメージ
	private BitmapDrawable stampDrawable;

	// スタンプイメージの元サイズ
	private int originalWidth;
	private int originalHeight;

	// 描画座標
	private Rect bounds;

	// 選択状態Paint
	private Paint paint;

	// スタンプ移動制御
	private DragTouchListener dragListener;

	public StampView(Context context, Bitmap stampImage) {
		super(context);

		// スタンプイメージ等を設定
		stampDrawable = new BitmapDrawable(stampImage);

		// 元のスタンプイメージサイズを記憶しておく
		originalWidth  = stampImage.getWidth();
		originalHeight = stampImage.getHeight();

		// Rect, Paint
		bounds = new Rect();
		paint  = new Paint();
		// Half-transparent white, drawn under the stamp as the active highlight.
		paint.setARGB(128, 255, 255, 255);

		// Touch制御
		dragListener = new DragTouchListener();
		// The drag listener is attached from the start; detachTouchListener and
		// attachTouchListener turn dragging off and on again.
		attachTouchListener();
	}

	// スタンプイメージを解放
	public void recycleStamp() {
		// onDraw and getStampDrawable use stampDrawable, so this should be called only once the
		// view will no longer draw.
		stampDrawable.getBitmap().recycle();
		stampDrawable = null;
	}

	// スタンプイメージDrawableを取得
	public BitmapDrawable getStampDrawable() {
		return(stampDrawable);
	}

	// スタンプイメージの元サイズを取得
	public int[] getOriginalStampSize() {
		return(new int[] { originalWidth, originalHeight });
	}

	// スタンプの大きさを設定
	public void setStampScale(double stampScale) {
		this.stampScale = stampScale;
	}

	// スタンプの大きさを取得
	public double getStampScale() {
		return(stampScale);
	}

	// スタンプの回転角度を設定
	public void setStampRotate(double stampRotate) {
		this.stampRotate = stampRotate;
	}

	// スタンプの回転角度を取得
	public double getStampRotate() {
		return(stampRotate);
	}

	// スタンプの水平反転を設定
	public void setFlipHorizontal(boolean flip) {
		flipHorizontal = flip;
	}

	// スタンプの水平反転をトグル
	public void toggleFlipHorizontal() {
		flipHorizontal = (flipHorizontal) ? false : true;
	}

	// スタンプの水平反転状態を取得
	public boolean getFlipHorizontal() {
		return(flipHorizontal);
	}

	// Drag操作を検出するためのリスナーを設定
	public void setDragControllerListener(DragListener dlistener) {
		dragListener.setDragListener(dlistener);
	}

	// スタンプ選択状態/非選択状態を設定
	public void setActive(boolean isActive) {
		active = isActive;
	}

	// Touch制御リスナーを設定
	public void attachTouchListener() {
		setOnTouchListener(dragListener);
	}

	// Touch制御リスナーを解除
	public void detachTouchListener() {
		setOnTouchListener(null);
	}

	// スタンプの中心位置を取得
	public int[] getStampCenterPosition() {
        // lp.width and lp.height must hold pixel sizes, as DragTouchListener sets them during a
        // move. The center is then the margin plus half the size.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
        int l = lp.leftMargin;
        int t = lp.topMargin;
        int w = lp.width;
        int h = lp.height;
        return(new int[] { l+(w/2), t+(h/2) });
	}

	// スタンプの右下端位置を取得
	public int[] getStampRightBottomPosition() {
        // Corners are worked out with y pointing up: the bottom offset is negated, rotated
        // counterclockwise by stampRotate, then ny is negated back to screen y. Example: a 100x60
        // stamp at scale 1 and 0 degrees gives (50, 30). At 90 degrees it gives nx 30 and ny -50,
        // above and to the right of the center.
        int xx = (int)((originalWidth*stampScale) / 2.0);
        int yy = (int)((originalHeight*stampScale) / 2.0)*-1;
        double rad = Math.toRadians(stampRotate);
        int nx = (int)(xx * Math.cos(rad) - yy * Math.sin(rad));
        int ny = (int)(xx * Math.sin(rad) + yy * Math.cos(rad))*-1;
        int[] pp = getStampCenterPosition();
		return(new int[] { pp[0]+nx, pp[1]+ny });
	}

	// スタンプの右上端位置を取得
	public int[] getStampRightTopPosition() {
        int xx = (int)((originalWidth*stampScale) / 2.0);
        int yy = (int)((originalHeight*stampScale) / 2.0);
        double rad = Math.toRadians(stampRotate);
        int nx = (int)(xx * Math.cos(rad) - yy * Math.sin(rad));
        int ny = (int)(xx * Math.sin(rad) + yy * Math.cos(rad))*-1;
        int[] pp = getStampCenterPosition();
		return(new int[] { pp[0]+nx, pp[1]+ny });
	}

	// スタンプの左下端位置を取得
	public int[] getStampLeftBottomPosition() {
        // Same rotation as the other corner getters, starting from the offset (-w/2, -h/2) in y-up
        // coordinates.
        int xx = (int)((originalWidth*stampScale) / 2.0)*-1;
        int yy = (int)((originalHeight*stampScale) / 2.0)*-1;
        double rad = Math.toRadians(stampRotate);
        int nx = (int)(xx * Math.cos(rad) - yy * Math.sin(rad));
        int ny = (int)(xx * Math.sin(rad) + yy * Math.cos(rad))*-1;
        int[] pp = getStampCenterPosition();
		return(new int[] { pp[0]+nx, pp[1]+ny });
	}

	@Override
	protected void onDraw(Canvas canvas) {
        int vw = getWidth();
        int vh = getHeight();

        // 回転
        canvas.rotate((float)(stampRotate*-1.0), vw/2, vh/2);

        // 水平反転
        if (flipHorizontal) {
            // Applied after the rotation, so the mirror works on the stamp's own horizontal axis
            // about the view center.
            canvas.scale(-1, 1, vw/2, vh/2);
        }

        // スタンプ描画座標
        bounds.set(
        		(int)((vw-(originalWidth*stampScale))/2.0),
        		(int)((vh-(originalHeight*stampScale))/2.0),
        		(int)((vw-(originalWidth*stampScale))/2.0+(originalWidth*stampScale)),
        		(int)((vh-(originalHeight*stampScale))/2.0+(originalHeight*stampScale))
        		);

        // 選択状態表示
        if (active) {
        	// The highlight is drawn before the image, so the stamp covers it and only its
        	// transparent parts show the highlight.
        	canvas.drawRect(bounds, paint);
        }

        // スタンプイメージ描画
        stampDrawable.setBounds(bounds);
        stampDrawable.draw(canvas);
	}

}
