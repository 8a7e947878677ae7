/*
 * Draws a static grey skeleton of the home page: one wide featured block with three text bars
 * below it, then image-and-text card rows repeated until the view's height is filled, with a 1dp
 * divider after each row. init reads all sizes from resources once; onDraw sizes the cards from
 * the current width and hands each row to drawPlaceholderCard. One fill paint in the placeholder
 * colour is used for every shape.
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
import androidx.core.content.ContextCompat;

import cz.dornetix.reflex.R;

public class HomePagePlaceholderView extends View {


    private Paint paint;

    private float cornerRadius;
    private float horizontalPadding;
    private float verticalPadding;
    /**
     * The system display density, used as the height of a 1dp divider.
     */
    private float density;

    private float topGap;
    private float titleGap;
    private float lineHeight;
    private float lineGap;
    private float blockGap;
    /**
     * Fixed at 10dp from the system density rather than from a dimension resource.
     */
    private float sectionGap;

    private float shortLineHeight;

    /**
     * Read once in init; it decides how wide a card image is.
     */
    private boolean isTablet;

    /**
     * Only the XML inflation constructor exists.
     */
    public HomePagePlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.placeholder));

        cornerRadius = getResources().getDimension(R.dimen.placeholder_corner_radius);
        horizontalPadding = getResources().getDimension(R.dimen.placeholder_padding_horizontal);
        verticalPadding = getResources().getDimension(R.dimen.placeholder_padding_vertical);
        topGap = getResources().getDimension(R.dimen.placeholder_top_gap);
        titleGap = getResources().getDimension(R.dimen.placeholder_title_gap);
        lineGap = getResources().getDimension(R.dimen.list_spacing);
        blockGap = getResources().getDimension(R.dimen.placeholder_block_gap);
        sectionGap = 10 * Resources.getSystem().getDisplayMetrics().density;

        lineHeight = getResources().getDimension(R.dimen.placeholder_line_height);
        shortLineHeight = getResources().getDimension(R.dimen.placeholder_short_line_height);
        density = Resources.getSystem().getDisplayMetrics().density;

        isTablet = ScreenUtils.isTablet(getContext());
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Getting the card dimensions
        int numCardsPerRow = 3;
        if (isTablet) {
            numCardsPerRow = 2;
        }
        float cardWidth = (getWidth() - 3 * horizontalPadding) / numCardsPerRow;
        float cardHeight = 0.6296296f * cardWidth;

        // Cards are drawn until they reach the bottom of the view
        float textWidth =  getWidth() - 3 * horizontalPadding - cardWidth;
        float rowHeight = cardHeight + 2 * verticalPadding;
        // Draw the featured content card
        canvas.drawRoundRect(horizontalPadding, verticalPadding, getWidth() - horizontalPadding, verticalPadding + (0.6296296f * (getWidth() - 2 * horizontalPadding)), cornerRadius, cornerRadius, paint);

        float x1 = horizontalPadding;
        // The first bar sits blockGap plus topGap below the featured block and is 40% of a card's
        // width.
        float y1 = verticalPadding + (0.6296296f * (getWidth() - 2 * horizontalPadding)) + blockGap + topGap;
        float x2 = x1 + cardWidth * 0.4f;
        float y2 = y1 + lineHeight;
        canvas.drawRoundRect(x1, y1, x2, y2, cornerRadius, cornerRadius, paint);

        x1 = horizontalPadding;
        // Moves down by shortLineHeight, not lineHeight, plus titleGap, even though the bar above
        // is lineHeight tall.
        y1 = y1 + shortLineHeight + titleGap;
        x2 = x1 + getWidth() - (2 * horizontalPadding);
        y2 = y1 + shortLineHeight;
        canvas.drawRoundRect(x1, y1, x2, y2, cornerRadius, cornerRadius, paint);

        x1 = horizontalPadding;
        y1 = y1 + shortLineHeight + sectionGap;
        // Ends four paddings short of the bar above it.
        x2 = x2 - 4 * horizontalPadding;
        y2 = y1 + shortLineHeight;
        canvas.drawRoundRect(x1, y1, x2, y2, cornerRadius, cornerRadius, paint);

        // x starts at 0 because drawPlaceholderCard adds the left padding itself.
        x1 = 0;
        y1 = y2 + horizontalPadding;

        // A row is started whenever its top is still inside the view, so the last row may be cut
        // off at the bottom.
        while (y1 < getHeight()) {
            drawPlaceholderCard(canvas, x1, y1, cardWidth, cardHeight, textWidth);
            y1 += rowHeight;
            // The divider sits at the bottom of the row just drawn and is density pixels tall,
            // which is 1dp.
            canvas.drawRect(x1 + horizontalPadding, y1, getWidth() - 2 * horizontalPadding, y1 + density,  paint);
        }
    }

    /**
     * x and y are the row's origin; padding is applied here. The text column starts one padding
     * right of the image and is textWidth wide.
     */
    private void drawPlaceholderCard(Canvas canvas, float x, float y, float width, float height, float textWidth) {
        // Image on the left, text lines on the right
        x += horizontalPadding;
        y += verticalPadding;
        canvas.drawRoundRect(x, y, x + width, y + height, cornerRadius, cornerRadius, paint);

        float x1 = x + width + horizontalPadding;
        float y1 = y + lineHeight;
        // The title bar is half the column width and top-aligned with the image.
        canvas.drawRoundRect(x1, y, x1 + 0.5f * textWidth, y1, cornerRadius, cornerRadius, paint);

        // Example: with lineHeight 16, blockGap 12 and lineGap 8, the lines start at y+28, y+52,
        // y+76 and y+100.
        y1 = y + lineHeight + blockGap;
        float x2 = x1 + textWidth;
        float y2 = y1+ lineHeight;
        canvas.drawRoundRect(x1, y1, x2, y2, cornerRadius, cornerRadius, paint);

        y1 += lineHeight + lineGap;
        y2 = y1 + lineHeight;
        canvas.drawRoundRect(x1, y1, x2 - 2 * horizontalPadding, y2, cornerRadius, cornerRadius, paint);

        y1 += lineHeight + lineGap;
        y2 = y1 + lineHeight;
        canvas.drawRoundRect(x1, y1, x2 - horizontalPadding, y2, cornerRadius, cornerRadius, paint);

        y1 += lineHeight + lineGap;
        // The last text line is full width only when it ends above the image's bottom; otherwise
        // a shorter last line is drawn.
        if (y1 + lineHeight < y + height) {
            y2 = y1 + lineHeight;
            canvas.drawRoundRect(x1, y1, x2, y2, cornerRadius, cornerRadius, paint);
        }
        else {
            y2 = y1 + lineHeight;
            canvas.drawRoundRect(x1, y1, x2 - 4 * horizontalPadding, y2, cornerRadius, cornerRadius, paint);
        }
    }
}
