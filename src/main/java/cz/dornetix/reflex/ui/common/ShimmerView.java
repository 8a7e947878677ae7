/*
 * A shimmer layout that configures itself during construction with a color-highlight effect. The
 * base color and the highlight color come from app color resources, and the base is fully opaque.
 * The two-argument constructor delegates with a zero style attribute, so both paths run the same
 * setup.
 */
package cz.dornetix.reflex.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import cz.dornetix.reflex.R;

import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerFrameLayout;

public class ShimmerView extends ShimmerFrameLayout {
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
        setShimmer(
                new Shimmer.ColorHighlightBuilder()
                .setBaseColor(mainColor)
                .setHighlightColor(maskColor)
                .setBaseAlpha(1f)
                .build()
        );
    }
}
