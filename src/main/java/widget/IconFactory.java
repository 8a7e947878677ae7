/*
 * Static helper with no instances that returns a resource drawable tinted with one colour.
 */
package widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Makes a tinted copy of a drawable resource.
 */
public final class IconFactory {

    private IconFactory() {
    }

    public static Drawable create(Context context, int drawableRes, int color) {
        // mutate() comes first so the tint does not reach other drawables of this resource that
        // share its state.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
