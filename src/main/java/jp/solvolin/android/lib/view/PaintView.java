/*
 * Drawing surface that stacks a base image, a stroke layer for pen and eraser lines, and a tiled
 * tone pattern that appears in tone mode. onSizeChanged sizes the stroke, tone-mask and tone-layer
 * bitmaps to the view, and onTouch draws line segments into them according to drawMode. onDraw
 * paints the base, then the strokes, then in tone mode the tiled tone with toneLayerBitmap over
 * it. rebuildLayers runs when the base, tone or mode changes: it commits the tone cut by the mask
 * into the stroke layer, then remakes the mask and the tone layer. renderBitmap returns base plus
 * strokes scaled to a requested size.
 */
package jp.solvolin.android.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

public class PaintView extends View implements View.OnTouchListener {

	// 描画モード：ペン
	public static final int DRAW_MODE_PEN = 0;
	// 描画モード：トーン
	public static final int DRAW_MODE_TONE = 1;
	// 描画モード：消しゴム
	public static final int DRAW_MODE_ERASER = 2;

	// 描画モード
	private int drawMode = DRAW_MODE_PEN;

	private Context context = null;
	private int viewWidth, viewHeight;
	// すべて描画出来るレイヤー
	private BitmapDrawable baseDrawable;
	/**
	 * Mutable ARGB copy owned by this view, stretched over the view by baseDrawable.
	 */
	private Bitmap baseBitmap = null;
	// 背景のタイルを描画出来るレイヤー
	private BitmapDrawable toneDrawable;
	/**
	 * Mutable ARGB copy, repeated in both directions by toneDrawable.
	 */
	private Bitmap toneBitmap = null;
	// ペン描画結果を持つレイヤー
	private Bitmap strokeBitmap;
	/**
	 * The stroke layer is view-sized and transparent where nothing is drawn. Pen lines and
	 * committed tone land here, and the eraser clears it.
	 */
	private Canvas strokeCanvas;
	// 背景・ペン描画分のマスク
	private Bitmap toneMaskBitmap;
	/**
	 * The mask is opaque only along tone strokes made since the last rebuild. composeTone keeps
	 * the tone only where the mask is opaque.
	 */
	private Canvas toneMaskCanvas;
	// ベースとペン描画分の背景クリッピング
	private Bitmap toneLayerBitmap;
	/**
	 * The tone layer holds base plus strokes and is drawn over the tone in tone mode. Tone strokes
	 * clear lines in it so the tone shows through.
	 */
	private Canvas toneLayerCanvas;
	private Paint penPaint;
	// 背景用マスク描画
	private Paint toneMaskPaint;
	// 背景クリッピング用マスク
	private Paint maskPaint;
	// 背景用線描画
	private Paint tonePenPaint;
	// 消しゴム
	private Paint eraserPaint;
	/**
	 * Previous touch point; each move draws a segment from here to the new point.
	 */
	private float lastX, lastY;

	/**
	 * A null defaultBitmap gives a 1x1 white base stretched over the view.
	 */
	public PaintView(Context context, Bitmap defaultBitmap) {
		super(context);
		this.context = context;
		// Runs before any paint exists. The view has no size yet, so the rebuild inside
		// setToneBitmap skips all bitmap work and only installs a transparent 1x1 tone.
		initBlankBase();
		penPaint = getDefaultPenPaint();
		toneMaskPaint = getDefaultPenPaint();
		toneMaskPaint.setColor(Color.TRANSPARENT);
		// CLEAR makes lines drawn with this paint turn pixels transparent whatever the colour.
		toneMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		tonePenPaint = getDefaultPenPaint();
		eraserPaint = getDefaultPenPaint();
		eraserPaint.setColor(Color.TRANSPARENT);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// マスク描画用Paint
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		// DST_IN keeps destination pixels only where the source is opaque. composeTone uses this
		// to cut the tone down to the mask.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		setBaseBitmap(defaultBitmap);
	}
	
	/**
	 * Touch drawing works only while this view is its own touch listener.
	 */
	public void setPenDrawEnable(boolean enable){
		if(enable){
			setOnTouchListener(this);
		} else {
			setOnTouchListener(null);
		}
	}

	/**
	 * ペンの太さセット
	 * 
	 * @param value
	 */
	public void setPenStroke(float value) {
		penPaint.setStrokeWidth(value);
	}

	/**
	 * ペンの色セット
	 * 
	 * @param value
	 */
	public void setPenColor(int value) {
		penPaint.setColor(value);
	}

	/**
	 * トーンの太さセット(マスク描画とトーン描画共)
	 * 
	 * @param value
	 */
	public void setToneStroke(float value) {
		// Both paints share one width, so the line cleared in the tone layer matches the line
		// marked in the mask.
		toneMaskPaint.setStrokeWidth(value);
		tonePenPaint.setStrokeWidth(value);
	}

	/**
	 * 消しストロークの太さセット
	 * 
	 * @param value
	 */
	public void setEraserStroke(float value) {
		eraserPaint.setStrokeWidth(value);
	}

	/**
	 * トーンビットマップセット
	 * 
	 * @param bitmap
	 */
	public void setToneBitmap(Bitmap bitmap) {
		// The rebuild runs before the old tone is replaced, so tone strokes still pending under
		// the mask are committed with the old pattern.
		rebuildLayers();
		if (toneBitmap != null) {
			toneBitmap.recycle();
		}
		toneBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		toneDrawable = new BitmapDrawable(context.getResources(), toneBitmap);
		toneDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		invalidate();
	}

	/**
	 * ベースLayerビットマップセット
	 * 
	 * @param bitmap
	 */
	public void setBaseBitmap(Bitmap bitmap) {
		// The old base is recycled before replacement. The caller's bitmap is copied, so the
		// caller's bitmap is never recycled here.
		if(baseBitmap != null){
			baseBitmap.recycle();
		}
		if (bitmap == null) {
			baseBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(baseBitmap);
			canvas.drawColor(Color.WHITE);
		} else {
			baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		baseDrawable = new BitmapDrawable(context.getResources(), baseBitmap);
		rebuildLayers();
		invalidate();
	}

	/**
	 * 描画モードセット(ペン・トーン・消しゴム)
	 * 
	 * @param mode
	 */
	public void setDrawMode(int mode) {
		// Setting the current mode again does nothing. Switching modes, for example from tone to
		// pen, first copies the masked tone into the stroke layer.
		if (mode != drawMode) {
			drawMode = mode;
			rebuildLayers();
			invalidate();
		}
	}

	/**
	 * 指定サイズでベースとストロークを合成したビットマップを生成
	 * 
	 * @param width
	 * @param height
	 * @return
	 */
	public Bitmap renderBitmap(int width, int height) {
		// Stays null only when no base drawable is set.
		Bitmap bitmap = null;
		if (baseDrawable == null) {

		} else {
			// Pending tone is committed to the strokes first. The mask and tone layer are then
			// freed while the output bitmap exists, and refreshLayers remakes them afterwards.
			rebuildLayers();
			recycleLayers();
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Base and strokes are both stretched to width by height, so asking for twice the view
			// size scales both.
			baseDrawable.setBounds(0, 0, width, height);
			baseDrawable.draw(canvas);
			if (strokeBitmap != null) {
				BitmapDrawable strokeDrawable = new BitmapDrawable(context.getResources(), strokeBitmap);
				strokeDrawable.setBounds(0, 0, width, height);
				strokeDrawable.draw(canvas);
			}
			refreshLayers();
		}
		return bitmap;
	}

	/**
	 * Layerなどの再生成
	 */
	public void refreshLayers() {
		// Mask再生成
		createToneMask();
		// Together with the call above, this gives an empty mask and a tone layer built from the
		// current base and strokes. Nothing is composed into the stroke layer.
		createToneLayer();
	}

	/**
	 * トーン用レイヤーの解放
	 */
	public void recycleLayers() {
		// The fields are set to null so the create methods do not recycle these bitmaps a second
		// time.
		if (toneMaskBitmap != null) {
			toneMaskBitmap.recycle();
			toneMaskBitmap = null;
		}
		if (toneLayerBitmap != null) {
			toneLayerBitmap.recycle();
			toneLayerBitmap = null;
		}
	}

	/**
	 * 全ビットマップの解放
	 */
	public void recycleAll() {
		if (toneMaskBitmap != null) {
			toneMaskBitmap.recycle();
		}
		if (toneLayerBitmap != null) {
			toneLayerBitmap.recycle();
		}
		if (strokeBitmap != null) {
			strokeBitmap.recycle();
		}
		if (baseBitmap != null) {
			baseBitmap.recycle();
		}
		if (toneBitmap != null) {
			toneBitmap.recycle();
		}
		System.gc();
	}

	private void initBlankBase() {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		setToneBitmap(bitmap);
	}

	/**
	 * Default paint: round caps and joins, stroke style, black, antialiased, width 25.
	 */
	private Paint getDefaultPenPaint() {
		Paint paint = new Paint();
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(25);
		return paint;

	}

	/**
	 * 背景マスク生成
	 */
	private void createToneMask() {
		// No bitmap is made while either size is zero.
		if ((viewWidth != 0) && (viewHeight != 0)) {
			if (toneMaskBitmap != null) {
				toneMaskBitmap.recycle();
			}
			toneMaskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			toneMaskCanvas = new Canvas(toneMaskBitmap);
			// A fresh mask is fully transparent, so composeTone adds no tone until new tone
			// strokes are drawn.
			toneMaskCanvas.drawColor(Color.TRANSPARENT);
		}
	}

	/**
	 * ベースとストロークを合成したトーン用レイヤー生成
	 */
	private void createToneLayer() {
		if ((viewWidth != 0) && (viewHeight != 0)) {
			if (toneLayerBitmap != null) {
				toneLayerBitmap.recycle();
			}
			toneLayerBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			toneLayerCanvas = new Canvas(toneLayerBitmap);
			// This reads strokeBitmap, which exists once onSizeChanged has run with a non-zero
			// size.
			baseDrawable.setBounds(0, 0, viewWidth, viewHeight);
			baseDrawable.draw(toneLayerCanvas);
			toneLayerCanvas.drawBitmap(strokeBitmap, 0, 0, null);
		}
	}

	/**
	 * レイヤーの再生成
	 */
	private void rebuildLayers() {
		// Order matters. composeTone must read the old mask before createToneMask replaces it, and
		// the tone layer is rebuilt afterwards so it includes the tone just committed.
		composeTone();
		createToneMask();
		createToneLayer();
	}

	/**
	 * トーンストローク
	 */
	private void composeTone() {
		if ((viewWidth != 0) && (viewHeight != 0)) {
			Bitmap baseMask = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(baseMask);
			toneDrawable.setBounds(0, 0, viewWidth, viewHeight);
			toneDrawable.draw(c);
			// baseMask now holds the tiled tone only where the mask is opaque. It is then drawn
			// over the strokes and recycled.
			c.drawBitmap(toneMaskBitmap, 0, 0, maskPaint);
			strokeCanvas.drawBitmap(baseMask, 0, 0, null);
			baseMask.recycle();
		}
	}

	/**
	 * ストロークレイヤー生成
	 */
	private void createStrokeLayer() {
		// A zero size makes no bitmap; the layers are made when the view has a size again.
		if ((viewWidth == 0) || (viewHeight == 0)) {
			return;
		}
		if (strokeBitmap != null) {
			strokeBitmap.recycle();
		}
		// Every resize starts a blank stroke layer, so existing drawing is discarded.
		strokeBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		strokeCanvas = new Canvas(strokeBitmap);
		strokeCanvas.drawColor(Color.TRANSPARENT);
		// The tone layer is rebuilt from the base and the new empty strokes, and the mask is
		// reset.
		createToneLayer();
		createToneMask();
	}

	/**
	 * Only this method sets the view size. Every layer bitmap is created only after it has run
	 * with non-zero sizes.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		createStrokeLayer();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The base is stretched to the view each frame, then the strokes are drawn at their own
		// pixel size.
		baseDrawable.setBounds(0, 0, viewWidth, viewHeight);
		baseDrawable.draw(canvas);
		canvas.drawBitmap(strokeBitmap, 0, 0, null);
		if (drawMode == DRAW_MODE_TONE) {
			toneDrawable.setBounds(0, 0, viewWidth, viewHeight);
			toneDrawable.draw(canvas);
			// The tone layer hides the tone everywhere except where tone strokes have cleared it.
			canvas.drawBitmap(toneLayerBitmap, 0, 0, null);
		}
	}

	/**
	 * ACTION_DOWN only records the point, and ACTION_MOVE draws. Returning true keeps the
	 * gesture's later events coming here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drawMode value other than the three constants draws nothing, but the view is still
			// invalidated.
			switch (drawMode) {
			case DRAW_MODE_PEN:
				strokeCanvas.drawLine(lastX, lastY, x, y, penPaint);
				break;
			case DRAW_MODE_TONE:
				// A tone stroke clears a line in the tone layer so the tone shows, and marks the
				// same line opaque in the mask for the next composeTone.
				toneLayerCanvas.drawLine(lastX, lastY, x, y, toneMaskPaint);
				toneMaskCanvas.drawLine(lastX, lastY, x, y, tonePenPaint);
				break;
			case DRAW_MODE_ERASER:
				strokeCanvas.drawLine(lastX, lastY, x, y, eraserPaint);
				break;
			}
			invalidate();
			break;
		default:
			break;
		}
		// Set after every action, so the next move draws from this point.
		lastX = x;
		lastY = y;
		return true;
	}

}
