/*
 * Wraps a bare view or a given view in a RecyclerView holder that has no binding logic, optionally
 * with a fixed height.
 */
package ui.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolderFactory extends RecyclerView.ViewHolder {
    private ViewHolderFactory(View itemView) {
        super(itemView);
        this.view = itemView;
    }

    public static ViewHolderFactory createForContext(Context context) {
        return new ViewHolderFactory(new View(context));
    }

    public static ViewHolderFactory createWithHeight(Context context, int height) {
        View view = new View(context);
        // The width fills the parent and the height is the given pixel value, so the row is an
        // empty view of exactly that height.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return new ViewHolderFactory(view);
    }

    public static ViewHolderFactory createFor(ViewGroup parent) {
        return createForContext(parent.getContext());
    }

    public static ViewHolderFactory createForHeight(ViewGroup parent, int height) {
        return createWithHeight(parent.getContext(), height);
    }

    /**
     * Wraps an existing view as it is; getView returns that same view.
     */
    public static ViewHolderFactory wrap(View view) {
        return new ViewHolderFactory(view);
    }

    private final View view;

    public View getView() {
        return view;
    }
}
