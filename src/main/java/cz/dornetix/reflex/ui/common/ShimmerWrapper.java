/*
 * A frame that shows or hides a single ShimmerView child and starts or stops its animation to
 * match. The child is found in onFinishInflate, so show, hide and fadeOut need an inflated layout.
 * That layout must have exactly one ShimmerView child; no child, a second child or another child
 * type throws.
 */
package cz.dornetix.reflex.ui.common;

import app.ui.ViewHighlighter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ShimmerWrapper extends FrameLayout {
    private ShimmerView shimmerView;

    public ShimmerWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hide() {
        // The default fade lasts 220 ms and has no follow-up action.
        fadeOut(220, null);
    }

    public void fadeOut(long duration, Runnable andThen) {
        shimmerView.stopShimmer();
        // A zero duration hides at once and runs andThen synchronously, before returning.
        if (duration == 0) {
            hideImmediately();
            if (andThen != null) andThen.run();
        }
        else {
            ViewHighlighter.fadeOut(this, duration, andThen);
        }
    }

    public void hideImmediately() {
        // A running fade is cancelled first so it cannot alter alpha after the view has been
        // hidden.
        animate().cancel();
        shimmerView.stopShimmer();
        setVisibility(View.GONE);
        // Alpha goes back to fully opaque so a later show does not start from a partly faded
        // state.
        setAlpha(1F);
    }

    public void show() {
        // Cancels a pending fade-out so it cannot hide the view right after it is shown.
        animate().cancel();
        setAlpha(1f);
        setVisibility(View.VISIBLE);
        shimmerView.startShimmer();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1)
            throw new IllegalStateException("ShimmerWrapper can only have one child");

        View child = getChildAt(0);
        if (child instanceof ShimmerView) {
            shimmerView = (ShimmerView) child;
        }
        else {
            throw new IllegalStateException("ShimmerView not found as child");
        }
    }
}
