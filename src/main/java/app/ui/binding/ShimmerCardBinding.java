/*
 * Binds a layout whose root is a ShimmerWrapper holding one ShimmerView. inflate creates the view
 * tree, and bind checks the single ID, throwing with that ID's resource name when it is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.common.ShimmerView;
import cz.dornetix.reflex.ui.common.ShimmerWrapper;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShimmerCardBinding implements ViewBinding {
  private final ShimmerWrapper rootView;

  public final ShimmerView shimmerView;

  private ShimmerCardBinding(ShimmerWrapper rootView, ShimmerView shimmerView) {
    this.rootView = rootView;
    this.shimmerView = shimmerView;
  }

  @Override
  public ShimmerWrapper getRoot() {
    return rootView;
  }

  /**
   * Inflated unattached so that bind always gets the new root. It is added to parent only when
   * attachToParent is true, which then needs a non-null parent.
   */
  public static ShimmerCardBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.shimmer_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With one lookup there is no labeled block, so the missing-view error is thrown inline. The
   * root cast follows the lookup, so a missing child is reported before a wrong root type.
   */
  public static ShimmerCardBinding bind(View rootView) {
    int id = R.id.shimmerView;
    ShimmerView shimmerView = ViewBindings.findChildViewById(rootView, id);
    if (shimmerView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ShimmerCardBinding((ShimmerWrapper) rootView, shimmerView);
  }
}
