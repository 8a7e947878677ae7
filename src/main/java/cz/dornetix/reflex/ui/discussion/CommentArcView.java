/*
 * Draws one stroked arc in the comment color. Its oval is about twice the view's width and height
 * and is anchored at the view's left edge, so only part of the arc falls inside the view.
 */
package cz.dornetix.reflex.ui.discussion;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cz.dornetix.reflex.R;

public class CommentArcView extends View {
    private Paint paint;
    private float strokeWidth = 1.0f;

    public CommentArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        // The stroke is 2 dp from the system display metrics; at density 3.0 it is 6 px wide.
        strokeWidth = 2.0f * Resources.getSystem().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(
                ContextCompat.getColor(
                        getContext(),
                        R.color.colorComment));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The left and bottom edges are inset by half the stroke so the line is not clipped there.
        // Angles run clockwise from 3 o'clock, so the arc ends at 180°, the oval's left end, level
        // with the top edge. Example: width 40, height 60 and stroke 4 give the oval (2, -60, 80,
        // 58).
        canvas.drawArc(
                strokeWidth / 2
                , -getHeight()
                , getWidth() * 2
                , getHeight() - strokeWidth / 2
                , 70.0f
                , 110.0f
                , false
                , paint);
    }
}
