package cz.dornetix.reflex.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import cz.dornetix.reflex.R;

import r1.b_2;
import r1.d_2;

/**
 * Shimmer placeholder whose colours come from app resources and are applied once at construction.
 */
public class ShimmerView extends d_2 {
    public ShimmerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupShimmer();
    }

    private void setupShimmer() {
        int mainColor = ContextCompat.getColor(
                getContext(),
                R.color.shimmerMainColor);
        int maskColor = ContextCompat.getColor(
                getContext(),
                R.color.shimmerMaskColor);
        // Builds the shimmer configuration from the two colours and applies it to this view.
        b(
                new b_2.c_2()
                .x(mainColor)
                .y(maskColor)
                .f(1f)
                .a()
        );
    }
}
