/*
 * Binds a layout whose root is a ShimmerWrapper with one ShimmerView child, looked up under
 * R.id.shimmerView, the same ID ShimmerCardBinding uses. Apart from the layout it inflates, it
 * works exactly as ShimmerCardBinding does: inflate then bind, with one required child.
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

public final class ShimmerPlaceholderBinding implements ViewBinding {
  private final ShimmerWrapper rootView;

  public final ShimmerView shimmerView;

  private ShimmerPlaceholderBinding(ShimmerWrapper rootView,
      ShimmerView shimmerView) {
    this.rootView = rootView;
    this.shimmerView = shimmerView;
  }

  @Override
  public ShimmerWrapper getRoot() {
    return rootView;
  }

  /**
   * parent only lends layout parameters during inflation. The root joins parent through addView
   * when attachToParent is true.
   */
  public static ShimmerPlaceholderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.shimmer_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The single lookup throws directly when it fails, naming the shimmerView resource. Only after
   * that does the root get cast to ShimmerWrapper.
   */
  public static ShimmerPlaceholderBinding bind(View rootView) {
    int id = R.id.shimmerView;
    ShimmerView shimmerView = ViewBindings.findChildViewById(rootView, id);
    if (shimmerView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ShimmerPlaceholderBinding((ShimmerWrapper) rootView, shimmerView);
  }
}
