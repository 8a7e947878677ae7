/*
 * Draws a one-line divider below chosen RecyclerView rows. getItemOffsets reserves that many
 * pixels under each decorated row, and onDraw paints a translucent rectangle into the reserved
 * gap. Both methods decide through the same check, so a row gets both the space and the line, or
 * neither. Subclasses choose the rows per adapter position by overriding any of the four
 * predicates.
 */
package helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A thin divider under list rows. Screens choose the rows per position by overriding one of the
 * predicates (isSpanEnabled, isEnabled, isFullSpan, shouldDecorate); all default to true.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;

    public DividerDecoration(Context context) {
        // The line is about one density-independent pixel, rounded and never less than one pixel;
        // density 0.75 gives 1 px and 2.625 gives 3 px.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint.setColor(0x1F000000);
    }

    public boolean isSpanEnabled(int position) {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public boolean isFullSpan(int position) {
        return true;
    }

    public boolean shouldDecorate(int position) {
        return true;
    }

    private boolean decorates(int position) {
        // NO_POSITION, seen for rows being removed or not yet bound, is rejected first, so the
        // overridable predicates never receive it; the && chain calls them in order and stops at
        // the first false.
        return position != RecyclerView.NO_POSITION && isSpanEnabled(position) && isEnabled(position)
                && isFullSpan(position) && shouldDecorate(position);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (decorates(parent.getChildAdapterPosition(view))) {
            // Only the bottom gets an offset, leaving exactly height pixels under the row for the
            // line drawn in onDraw.
            outRect.set(0, 0, 0, height);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (decorates(parent.getChildAdapterPosition(child))) {
                // Adds the row's translationY so the divider moves with a row during item
                // animations; for example, a row with bottom 300 shifted up 40 is drawn from 260.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                c.drawRect(child.getLeft(), top, child.getRight(), top + height, paint);
            }
        }
    }
}
