/*
 * Replaces a run of text with the same text drawn over a rounded rectangle, and reserves the
 * padded width in the line.
 */
package views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text on a rounded background (a mention in a comment): text and background colours,
 * horizontal and vertical padding around the text, a vertical offset of the whole span and the
 * corner radius, all in pixels.
 */
public class MarkupSpan extends ReplacementSpan {
    private final int textColor;
    private final int backgroundColor;
    private final float paddingHorizontal;
    private final float paddingVertical;
    private final float offsetVertical;
    private final float cornerRadius;

    public MarkupSpan(int textColor, int backgroundColor, float paddingHorizontal, float paddingVertical, float offsetVertical, float cornerRadius) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.paddingHorizontal = paddingHorizontal;
        this.paddingVertical = paddingVertical;
        this.offsetVertical = offsetVertical;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width is the text width plus padding on both sides, rounded to whole pixels: text of
        // 40.3 px with padding 4 gives 48.3, so 48. fm is not touched, so the vertical padding is
        // not added to the line's metrics.
        return Math.round(paint.measureText(text, start, end) + 2 * paddingHorizontal);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        final float width = paint.measureText(text, start, end);
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        // The box runs from the font's ascent to its descent around baseline y, grows by the
        // vertical padding and moves down by offsetVertical (up when it is negative); the text
        // uses the same offset so both move together.
        final RectF rect = new RectF(x, y + metrics.ascent - paddingVertical + offsetVertical,
                x + width + 2 * paddingHorizontal, y + metrics.descent + paddingVertical + offsetVertical);
        // The paint is shared with the rest of the line, so its colour is saved here and restored
        // after drawing.
        final int color = paint.getColor();
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + paddingHorizontal, y + offsetVertical, paint);
        paint.setColor(color);
    }
}
