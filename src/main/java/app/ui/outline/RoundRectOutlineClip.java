/*
 * The constructor installs a provider that writes bounds and radius into the outline whenever the
 * view asks for it. applyToView must run first to set them. It takes the radius from the top-left
 * corner, then enables the outline when the shape is a plain round rect or when
 * applyUniformCornerInset can rewrite bounds and radius. In every other case, or with forceClip,
 * shouldClipByDrawing is true.
 */
package app.ui.outline;

import android.graphics.Outline;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Ořez pohledu podle zaobleného obdélníku přes {@link Outline#setRoundRect(int, int, int, int, float)}.
 * Pokud tvar nelze takto vyjádřit, použije se kompatibilní ořez.
 */
class RoundRectOutlineClip extends OutlineClipBase {

    /**
     * Stays false until applyToView runs, so clipping falls back to drawing until then.
     */
    private boolean canUseViewOutline = false;
    private float radius = 0;

    RoundRectOutlineClip(View view) {
        setupOutlineProvider(view);
    }

    /**
     * Only the top-left size is read: when isRoundRect holds, all corners are equal, and the inset
     * path replaces this value. A missing shape or missing bounds gives 0.
     */
    private float computeRadius() {
        return (shapeAppearance != null && bounds != null) ? shapeAppearance.getTopLeftCornerSize().getCornerSize(bounds) : 0f;
    }

    private void setupOutlineProvider(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (shapeAppearance == null || bounds.isEmpty())
                    return;
                // The float bounds are truncated to int for setRoundRect.
                outline.setRoundRect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom, radius);
            }
        });
    }

    private boolean hasRectShape() {
        return !bounds.isEmpty() && shapeAppearance != null && shapeAppearance.isRoundRect(bounds);
    }

    /**
     * Pokud jsou zaobleny jen rohy jedné strany stejným poloměrem, rozšíří hranice tak,
     * aby zbylé rohy ležely mimo pohled, a nastaví poloměr.
     */
    private boolean applyUniformCornerInset() {
        ShapeAppearanceModel appearance;

        // Gives up unless bounds are non-empty, a shape is set, useCornerInset is on, the shape is
        // not already a round rect, and every corner uses RoundedCornerTreatment.
        if (bounds.isEmpty() || (appearance = shapeAppearance) == null || !useCornerInset || appearance.isRoundRect(bounds) || !hasPlainCorners(appearance))
            return false;

        float radiusTopLeft = appearance.getTopLeftCornerSize().getCornerSize(bounds);
        float radiusTopRight = appearance.getTopRightCornerSize().getCornerSize(bounds);
        float radiusBottomLeft = appearance.getBottomLeftCornerSize().getCornerSize(bounds);
        float radiusBottomRight = appearance.getBottomRightCornerSize().getCornerSize(bounds);

        // Example: bounds 0,0,100,50 with only right corners of 8 moves left to -8, so the rounded
        // left corners of the outline fall outside the view. The radius, which computeRadius left
        // at 0 because the top-left corner is 0, becomes 8. The change is written into the shared
        // bounds.
        if (radiusTopLeft == 0 && radiusBottomLeft == 0 && radiusTopRight == radiusBottomRight) { // pouze na pravo
            bounds.set(bounds.left - radiusTopRight, bounds.top, bounds.right, bounds.bottom);
            radius = radiusTopRight;
        } else if (radiusTopLeft == 0 && radiusTopRight == 0 && radiusBottomLeft == radiusBottomRight) { // pouze dole
            bounds.set(bounds.left, bounds.top - radiusBottomLeft, bounds.right, bounds.bottom);
            radius = radiusBottomLeft;
        } else if (radiusTopRight == 0 && radiusBottomRight == 0 && radiusTopLeft == radiusBottomLeft) { // pouze vlevo
            bounds.set(bounds.left, bounds.top, bounds.right + radiusTopLeft, bounds.bottom);
            radius = radiusTopLeft;
        } else if (radiusBottomLeft == 0 && radiusBottomRight == 0 && radiusTopLeft == radiusTopRight) { // pouze nahore
            bounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom + radiusTopLeft);
            radius = radiusTopLeft;
        } else
            return false;

        return true;
    }

    private static boolean hasPlainCorners(ShapeAppearanceModel model) {
        return model.getTopLeftCorner() instanceof RoundedCornerTreatment
                && model.getTopRightCorner() instanceof RoundedCornerTreatment
                && model.getBottomLeftCorner() instanceof RoundedCornerTreatment
                && model.getBottomRightCorner() instanceof RoundedCornerTreatment;
    }

    @Override
    void applyToView(View view) {
        radius = computeRadius();
        // The || short-circuits, so bounds are widened only when the plain round-rect test fails.
        canUseViewOutline = hasRectShape() || applyUniformCornerInset();
        // When shouldClipByDrawing is true, outline clipping is turned off and the view is
        // redrawn. Otherwise the outline is recomputed from the provider.
        view.setClipToOutline(!shouldClipByDrawing());
        if (shouldClipByDrawing()) {
            view.invalidate();
        } else {
            view.invalidateOutline();
        }
    }

    @Override
    boolean shouldClipByDrawing() {
        return !canUseViewOutline || forceClip;
    }

}
