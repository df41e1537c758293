/*
 * Loads an image file stretched to a fixed pixel size, and turns a bitmap into a rounded-corner
 * copy framed by a coloured border. roundBitmap clips the source to a rounded rectangle, then
 * paints over it the ring that createRoundMask builds. Each returned bitmap is newly allocated in
 * ARGB_8888, and the temporary bitmaps these methods create are recycled before they return.
 */
package jp.solvolin.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;

/**
 * Bitmap について補助を提供する。
 *
 */
public class BitmapUtils
{
	/**
	 * ファイルから読み込んで指定サイズにスケールする
	 * @param context
	 * @param bitmapPath Bitmapファイルのパス
	 * @param widthPixel Bitmapの幅
	 * @param heightPixel Bitmapの長さ
	 * @return 生成されたBitmap,nullの場合もあり
	 */
	public static Bitmap loadScaledBitmap(final Context context, final String bitmapPath,
		final int widthPixel, final int heightPixel)
	{
		// Returns null when the path is missing or the file cannot be decoded.
		if(new File(bitmapPath).exists() == false) {return null;}
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		final Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath, options);
		if(bitmap == null) {return null;}
		
		// Setting the bounds makes the drawable stretch the decoded image to exactly widthPixel by
		// heightPixel, ignoring aspect ratio; a 400x300 file drawn at 100x100 is squeezed four
		// times horizontally but three times vertically.
		final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, widthPixel, heightPixel);
		
		final Bitmap scaled = Bitmap.createBitmap(widthPixel, heightPixel, Bitmap.Config.ARGB_8888);
		drawable.draw(new Canvas(scaled));
		
		// The full-size decode is no longer needed once it has been drawn into scaled, so its
		// pixels are freed and only the scaled copy is returned.
		bitmap.recycle();
		
		return scaled;
	}
	
	/**
	 * Bitmap を角丸して枠線を付ける。
	 * @param src
	 * @param borderWidthPixel 線の幅
	 * @param rx 角の丸み半径
	 * @param borderColor 線の色
	 * @return
	 */
	public static Bitmap roundBitmap(final Bitmap src, final int borderWidthPixel, 
		final float rx, final int borderColor)
	{
		final Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), 
			Bitmap.Config.ARGB_8888);
		
		final Canvas c = new Canvas(output);
		
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);// 色は何色でもいい
		
		final Rect r = new Rect(0, 0, output.getWidth(), output.getHeight());
		
		c.drawRoundRect(new RectF(r), rx, rx, p);
		
		// SRC_IN keeps source pixels only where the rounded shape already has alpha, so src shows
		// inside it and the corners stay transparent.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		c.drawBitmap(src, 0, 0, p);
		
		final Bitmap mask = createRoundMask(output.getWidth(), output.getHeight(), borderWidthPixel, rx, borderColor);
		// Drawn with no paint, so normal source-over applies and the border ring covers the outer
		// edge of the image.
		c.drawBitmap(mask, 0, 0, null);
		mask.recycle();
		
		return output;
	}
	
	/**
	 * Fills the whole area with borderColor, then clears an inset rounded rectangle, leaving a
	 * ring; for width 100, height 80 and border 4 the cleared area spans (4,4) to (96,76).
	 */
	public static Bitmap createRoundMask(final int width, final int height,
		final int borderWidthPixel, final float rx, final int borderColor)
	{
		final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		final Canvas c = new Canvas(output);
		
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(borderColor);
		
		final Rect r = new Rect(0, 0, width, height);
		c.drawRoundRect(new RectF(r), rx, rx, p);
		
		final Rect innerR = new Rect(borderWidthPixel, borderWidthPixel, 
			width - borderWidthPixel, height - borderWidthPixel);
		final RectF innerRF = new RectF(innerR);
		p.setColor(Color.TRANSPARENT);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		c.drawRoundRect(innerRF, rx, rx, p);
		
		return output;
	}
}
