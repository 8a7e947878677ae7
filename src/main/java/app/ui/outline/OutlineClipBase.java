package app.ui.outline;

import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Shared state of the outline clips: the shape, the view's mask bounds and the path drawn for it.
 * A subclass decides whether the view outline can express the shape or the view must clip itself.
 */
abstract class OutlineClipBase {

    final RectF bounds = new RectF();
    final Path path = new Path();
    ShapeAppearanceModel shapeAppearance;
    /** Clip by drawing even where the outline could do it. */
    boolean forceClip = false;
    /** Allow moving a side with square corners outside the view so one radius fits the rest. */
    boolean useCornerInset = false;

    abstract void applyToView(View view);

    abstract boolean shouldClipByDrawing();
}
