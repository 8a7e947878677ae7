/*
 * Holds the image and overlay views of one item_image_overlay tree under a FrameLayout root.
 * inflate builds the tree and bind looks up the two required ids in order, image first and then
 * overlay. It throws a NullPointerException naming the first id that is missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/**
 * Banner image with a clickable overlay.
 */
public final class ImageOverlayBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final ImageView image;

  /**
   * Typed as plain View, so any view class under this id binds.
   */
  public final View overlay;

  private ImageOverlayBinding(FrameLayout rootView, ImageView image, View overlay) {
    this.rootView = rootView;
    this.image = image;
    this.overlay = overlay;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ImageOverlayBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches the view; parent, when given, only supplies layout params unless
   * attachToParent is true.
   */
  public static ImageOverlayBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_image_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ImageOverlayBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }
      id = R.id.overlay;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }
      // The root cast runs after both lookups, so a wrong root type surfaces as ClassCastException
      // rather than as a missing-id error.
      return new ImageOverlayBinding((FrameLayout) rootView, image, overlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
