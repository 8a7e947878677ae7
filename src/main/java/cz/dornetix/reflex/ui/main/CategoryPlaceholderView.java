/*
 * Draws a static skeleton of an article list. Each row has a rounded image block on the left, five
 * text bars beside it and a thin divider line below it. Rows repeat from the top until the view's
 * height is filled. Every size comes from resources read once in init, and tablets make the image
 * half of the free width instead of a third.
 */
package cz.dornetix.reflex.ui.main;

import app.cnc.ScreenUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dornetix.reflex.R;

public class CategoryPlaceholderView extends View {
    /**
     * One fill paint, used for every block, bar and divider.
     */
    private Paint paint;
    private float cornerRadius;
    private float horizontalPadding;
    private float verticalPadding;
    private float lineSpacing;
    private float blockSpacing;
    private float barHeight;
    private float density;
    private boolean isTablet;

    public CategoryPlaceholderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void drawPlaceholder(Canvas canvas, float left, float top, float imageWidth, float imageHeight, float textWidth) {
        float imageLeft = left + horizontalPadding;
        float imageTop = top + verticalPadding;
        float imageRight = imageLeft + imageWidth;
        float imageBottom = imageTop + imageHeight;
        canvas.drawRoundRect(imageLeft, imageTop, imageRight, imageBottom, cornerRadius, cornerRadius, paint);

        float textLeft = imageRight + horizontalPadding;
        float textTop = imageTop;
        float textRight = textLeft + textWidth;
        float textBottom = textTop + barHeight;
        // The first bar covers half the text width and the second covers the full width; the next
        // ones stop two paddings short, then one.
        canvas.drawRoundRect(textLeft, textTop, textLeft + textWidth * 0.5f, textBottom, cornerRadius, cornerRadius, paint);

        // Only the first gap uses lineSpacing; every later gap uses blockSpacing.
        textTop = textTop + lineSpacing + barHeight;
        textBottom = textTop + barHeight;
        canvas.drawRoundRect(textLeft, textTop, textRight, textBottom, cornerRadius, cornerRadius, paint);

        textTop = textTop + blockSpacing + barHeight;
        textBottom = textTop + barHeight;
        canvas.drawRoundRect(textLeft, textTop, textRight - horizontalPadding * 2f, textBottom, cornerRadius, cornerRadius, paint);

        textTop = textTop + blockSpacing + barHeight;
        textBottom = textTop + barHeight;
        canvas.drawRoundRect(textLeft, textTop, textRight - horizontalPadding, textBottom, cornerRadius, cornerRadius, paint);

        textTop = textTop + blockSpacing + barHeight;
        textBottom = textTop + barHeight;
        // The last bar is full width only when it ends above the image's bottom; otherwise it is
        // shortened by four paddings.
        if (textBottom < imageBottom) {
            canvas.drawRoundRect(textLeft, textTop, textRight, textBottom, cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRoundRect(textLeft, textTop, textRight - horizontalPadding * 4f, textBottom, cornerRadius, cornerRadius, paint);
        }
    }
    private void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.base));
        cornerRadius = getResources().getDimension(R.dimen.imageCorner);
        horizontalPadding = getResources().getDimension(R.dimen.innerPadding);
        verticalPadding = getResources().getDimension(R.dimen.verticalPadding);
        lineSpacing = getResources().getDimension(R.dimen.lineSpacing);
        blockSpacing = getResources().getDimension(R.dimen.blockSpacing);
        barHeight = getResources().getDimension(R.dimen.progressHeight);
        // The system density, not this context's; a divider one density tall is one dp.
        density = Resources.getSystem().getDisplayMetrics().density;
        isTablet = ScreenUtils.isTablet(getContext());
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Example: width 1080 with 30 px padding gives an image (1080 − 90) / 3 = 330 wide and 330
        // × 0.6296296 ≈ 207.8 tall, leaving 660 for text.
        float imageWidth = (getWidth() - 3f * horizontalPadding) / (isTablet ? 2f : 3f);
        float imageHeight = imageWidth * 0.6296296f;
        float textContentWidth = getWidth() - 3f * horizontalPadding - imageWidth;

        // Draw each item
        float y = 0;
        // Rows are drawn while their top is inside the view, so the last one may be cut off.
        while (y < getHeight()) {
            float x = 0;
            drawPlaceholder(canvas, x, y, imageWidth, imageHeight, textContentWidth);
            // Each row is the image height plus twice the vertical padding; the divider sits at
            // the top of the next row, inset by one padding on the left and two on the right.
            y += imageHeight + verticalPadding * 2f;
            canvas.drawRect(x + horizontalPadding, y, getWidth() - 2f * horizontalPadding, y + density, paint);
        }
    }
}
