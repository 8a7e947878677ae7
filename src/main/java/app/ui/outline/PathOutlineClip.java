/*
 * The constructor installs an outline provider that copies the inherited path into the outline;
 * applyToView picks outline clipping or a plain redraw depending on forceClip.
 */
package app.ui.outline;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Ořez pohledu podle obecné cesty přes {@link Outline#setPath(android.graphics.Path)}.
 */
class PathOutlineClip extends OutlineClipBase {

    PathOutlineClip(View view) {
        setupOutlineProvider(view);
    }

    private void setupOutlineProvider(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // An empty path leaves the outline unset instead of being passed to setPath.
                if (path.isEmpty())
                    return;
                outline.setPath(path);
            }
        });
    }

    /**
     * Outline clipping is on exactly when forceClip is off, and then only the outline is
     * recomputed.
     */
    @Override
    void applyToView(View view) {
        view.setClipToOutline(!shouldClipByDrawing());
        if (shouldClipByDrawing()) {
            view.invalidate();
        } else {
            view.invalidateOutline();
        }
    }

    @Override
    boolean shouldClipByDrawing() {
        return forceClip;
    }
}
