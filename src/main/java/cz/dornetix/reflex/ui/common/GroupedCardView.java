/*
 * A card that sets its own margins, radius and content padding, and its parent's bottom padding,
 * from a numeric style (0 to 3). Neighbouring cards can then join into one block. baseMargin and
 * cornerRadius must be set before setCardStyle, because a repeated style returns early and does
 * not reapply them.
 */
package cz.dornetix.reflex.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

public class GroupedCardView extends CardView {
    /**
     * Four density-independent pixels taken from the system display metrics; at density 2.0 this
     * is 8 px.
     */
    private static final int    SPACING_PX  = (int)(4 * Resources.getSystem().getDisplayMetrics().density);
    /**
     * -1 matches no style, so the first setCardStyle call always applies.
     */
    private int                 cardStyle   = -1;
    private int                 baseMargin  = 0;
    private float               cornerRadius = 0.0f;

    public GroupedCardView(Context context,
                           AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup parent = (ViewGroup)getParent();
        if (parent != null) {
            parent.setClipToOutline(true);
            parent.setClipToPadding(true);
        }
    }

    public void setBaseMargin(int base) {
        baseMargin = base;
    }

    public void setCardStyle(int style) {
        if (style == cardStyle) return;
        cardStyle = style;

        // Needs an attached parent and MarginLayoutParams; with no parent yet this throws a
        // NullPointerException.
        ViewGroup parent = (ViewGroup) getParent();
        parent.setClipToOutline(true);
        parent.setClipToPadding(true);
        parent.setPadding(0, 0, 0, (cardStyle == 0) ? SPACING_PX : 0);

        MarginLayoutParams margin = (MarginLayoutParams) getLayoutParams();
        // A style outside 0 to 3 only zeroes the parent's bottom padding and leaves margins,
        // radius and content padding as they were.
        if (style == 0) {
            margin.topMargin = baseMargin;
            // Example: baseMargin 16 and SPACING_PX 8 give a bottom margin of 8, which together
            // with the parent's 8 px bottom padding keeps a 16 px gap.
            margin.bottomMargin = baseMargin  - SPACING_PX;
            setRadius(cornerRadius);
            setContentPadding(0, 0, 0, 0);
        }
        else if (style == 1) {
            margin.topMargin = baseMargin;
            // A negative bottom margin of one radius pulls the following view up by that amount,
            // and the bottom content padding of the same size offsets it; a radius of 12.5
            // truncates to 12.
            margin.bottomMargin = -((int) cornerRadius);
            setRadius(cornerRadius);
            setContentPadding(0, 0, 0, (int) cornerRadius);
        }
        else if (style == 2) {
            margin.topMargin = 0;
            margin.bottomMargin = 0;
            setRadius(0);
            setContentPadding(0, 0, 0, 0);
        }
        else if (style == 3) {
            // The mirror case: the top edge is pulled in by the radius and the content is padded
            // down by the same amount.
            margin.topMargin = -((int) cornerRadius);
            margin.bottomMargin = baseMargin;
            setRadius(cornerRadius);
            setContentPadding(0, (int) cornerRadius, 0, 0);
        }
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
    }
}
