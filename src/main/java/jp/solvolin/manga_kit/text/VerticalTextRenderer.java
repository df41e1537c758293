/*
 * Draws a string into a new ARGB bitmap as horizontal rows or as vertical columns, with an
 * optional outline. createTextBitmap sizes the bitmap with measureBlock. It then draws the text up
 * to twice with the same Paint: first in the border colour with a wider stroke, then in the text
 * colour. splitLines breaks the text on newlines for measuring and for both draw methods. Vertical
 * drawing looks up each character's class in CharClassifier to rotate and shift the glyph.
 */
package jp.solvolin.manga_kit.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class VerticalTextRenderer {

    public static final float[] BORDER_WEIGHTS = {0.0f, 3.5f, 7.0f, 9.5f, 12.0f};

	public static Bitmap render(String text, Typeface typeface, int textColor,
			int borderColor, boolean vertical, float textSize, float borderSize) {
		return createTextBitmap(text, typeface, textColor, borderColor, vertical, textSize, borderSize);
	}

    /**
     * Horizontal: the width is the widest measured line and the height is the line count times the
     * text size. Vertical: the width is the column count times the size and the height is the
     * longest line's character count times the size. For example, two vertical lines of 3 and 5
     * characters at 104 give 256 by 568.
     */
    private static Point measureBlock(String text, Paint paint, boolean vertical) {

    	final float textSize = paint.getTextSize();
        final List<String> lines = splitLines(text);

        final Point point = new Point();

        double blockWidth;
        double blockHeight;

        if(!vertical) {
            blockWidth = 0;
            for(String line : lines) {
                blockWidth = Math.max(blockWidth, paint.measureText(line));
            }
            blockHeight = textSize * lines.size();
        }
        else {
            blockWidth = textSize * lines.size();
            blockHeight = 0;
            for(String line : lines) {
                blockHeight = Math.max(blockHeight, textSize * line.length());
            }
        }

        // 48 pixels of margin on each axis leave room for the border stroke: across the lines, 24
        // pixels on either side of the text.
        point.x = (int)Math.ceil(blockWidth) + 48;
        point.y = (int)Math.ceil(blockHeight) + 48;

        lines.clear();

        return point;
	}

	/**
	 * Every newline ends a piece, and empty pieces are kept: "a\n\nb" gives three lines, a
	 * trailing newline adds a final empty line, and "" gives one empty line.
	 */
	private static List<String> splitLines(String str) {

		List<String> lines = new ArrayList<String>();
		int index = 0;
		do{
			int current = index;
			index = str.indexOf('\n', index);
			if(index == -1) {
				lines.add(str.substring(current, str.length()));
			}
			else {
				lines.add(str.substring(current, index));
				++index;
			}
		} while(index != -1);

		return lines;
	}

	private static Bitmap createTextBitmap(String text, Typeface typeface,
			int textColor, int borderColor, boolean vertical, float textSize,
			float borderSize) {

        Paint paint = new Paint();

        // The border stroke width is set before measuring, so the bitmap size comes from the paint
        // as it stands for the border pass.
        applyPaintStyle(paint, typeface, textColor, textSize + borderSize);

        Point boxSize = measureBlock(text, paint, vertical);

        Bitmap bitmap = Bitmap.createBitmap(boxSize.x, boxSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // the border pass draws the text once more with a thicker stroke underneath
        if(borderSize != 0f) {
	        applyPaintStyle(paint, typeface, borderColor, textSize + borderSize);

	        if(vertical) {
	            drawVertical(canvas, text, paint, bitmap.getWidth());
	        }
	        else {
	            drawHorizontal(canvas, text, paint);
	        }
        }

        // The fill pass narrows the stroke from textSize + borderSize to textSize, so the extra
        // border stroke shows as a rim around the filled glyphs.
        applyPaintStyle(paint, typeface, textColor, textSize);

        if(vertical) {
            drawVertical(canvas, text, paint, bitmap.getWidth());
        }
        else {
            drawHorizontal(canvas, text, paint);
        }

        return bitmap;
	}

    /**
     * The glyph size is fixed at 104, and the strokeWidth argument only thickens outlines under
     * FILL_AND_STROKE. Centre alignment makes every x passed to drawText the glyph's horizontal
     * centre.
     */
    private static void applyPaintStyle(Paint paint, Typeface typeface, int color, float strokeWidth) {
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(104f);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
    }

	private static void drawHorizontal(Canvas canvas, String text, Paint paint) {

        final List<String> lines = splitLines(text);
        final int lineHeight = (int)paint.getTextSize();

        float posX;
        float posY;
        // The first baseline sits one text size plus 6 pixels down; at 104 the baselines fall at
        // 110, 214 and so on.
        posY = lineHeight + 6;

        for(String line : lines) {
            // Empty lines draw nothing but still move the baseline down, matching their share of
            // height in measureBlock.
            if(line.length() > 0) {
                // With centre alignment, x is half the line width plus the 24 pixel inset, which
                // puts the left edge at 24.
                posX = 24 + (int)(Math.ceil(paint.measureText(line)) / 2);
                canvas.drawText(line, posX, posY, paint);
            }
            posY += lineHeight;
        }

        lines.clear();
    }

    private static void drawVertical(Canvas canvas, String text, Paint paint, int blockWidth) {

        final List<String> lines = splitLines(text);
        final float textSize = paint.getTextSize();
        final float halfWidth = textSize / 2f;
        final int posY = (int)textSize + 6;

        char c;
        // The first column is centred half a text size in from the right edge, less the 24 pixel
        // inset.
        float posX = blockWidth - 24 - (textSize / 2f);
        float posY2 = posY;

        // columns run from right to left, characters from top to bottom
        for(String line : lines) {
            if(line.length() > 0) {
                paint.getTextWidths(line, new float[line.length()]);
               	for(int j = 0; j < line.length(); j++) {

               		c = line.charAt(j);
            		CharClassifier.CharSpacing type = CharClassifier.typeOf(c);

               		canvas.save();

               		final float rotation = type.getRotation();
               		final float offsetX = posX + type.getOffsetX() * textSize;
               		// The y value is the glyph cell's centre, the baseline less half the size,
               		// plus the class offset. Rotation pivots on that point, and the glyph is then
               		// drawn at the baseline half a size below it.
               		final float offsetY = (posY2 - halfWidth) + type.getOffsetY() * textSize;

               		canvas.rotate(rotation, offsetX, offsetY);
               		canvas.drawText(String.valueOf(c), offsetX, offsetY + halfWidth, paint);

               		canvas.restore();

                    // Each character moves one text size down the column.
                    posY2 += textSize;
                }
            }
            // The next line starts one column to the left and back at the top baseline.
            posX -= textSize;
            posY2 = posY;
        }

        lines.clear();
    }

}
