/*
 * Animation that moves a ProgressBar linearly, over 300 ms, from the progress it held when
 * constructed to a target value.
 */
package widget;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a progress bar smoothly from its current progress to the target.
 */
public class ProgressAnimation extends Animation {

    private final ProgressBar progressBar;
    private final int from;
    private final int to;

    public ProgressAnimation(ProgressBar progressBar, int to) {
        this.progressBar = progressBar;
        this.from = progressBar.getProgress();
        this.to = to;
        setDuration(300);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // For from 20 and to 80 at interpolatedTime 0.5: 20 + 60 * 0.5 = 50; the int cast
        // truncates any fraction.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
