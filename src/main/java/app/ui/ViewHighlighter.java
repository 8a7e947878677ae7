package app.ui;

import android.view.View;

/**
 * Short alpha animations that show or hide a view.
 */
public final class ViewHighlighter {

    private static final long DURATION = 250;

    private ViewHighlighter() {
    }

    /** Fades the view in from its current alpha. */
    public static void fadeIn(View view) {
        view.animate().alpha(1f).setDuration(DURATION).start();
    }

    /** Fades the view out, hides it, restores its alpha, then runs andThen (may be null). */
    public static void fadeOut(View view, long duration, Runnable andThen) {
        view.animate().alpha(0f).setDuration(duration).withEndAction(() -> {
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
            if (andThen != null) {
                andThen.run();
            }
        }).start();
    }

    /** Fades a view that was just made visible in from transparent. */
    public static void highlight(View view) {
        view.setAlpha(0f);
        fadeIn(view);
    }

    public static void reveal(View view) {
        reveal(view, null);
    }

    /** Makes the view visible with a fade-in, then runs andThen (may be null). */
    public static void reveal(View view, Runnable andThen) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DURATION).withEndAction(andThen != null ? andThen : () -> { }).start();
    }
}
