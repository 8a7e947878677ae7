/*
 * Holds typed references to the views of layout post_image. inflate builds the view tree and hands
 * it to bind. bind looks up container, image and caption by id and wraps them, with the root, in
 * one object whose fields are final. bind throws a NullPointerException naming the first id it
 * cannot find, so a binding either has all three views or is never created.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/** Binding of layout post_image (one picture of a post). */
public final class PostImageBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final FrameLayout container;

  public final ImageView image;

  public final TextView caption;

  private PostImageBinding(LinearLayout rootView, FrameLayout container, ImageView image, TextView caption) {
    this.rootView = rootView;
    this.container = container;
    this.image = image;
    this.caption = caption;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static PostImageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PostImageBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The view is inflated with attachToParent false so the parent only supplies layout params. It
    // is attached below by hand, and a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.post_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PostImageBinding bind(View rootView) {
    int id;
    // Each step stores its id before searching, so a break leaves id at the first missing view.
    // For example, with container and image present but caption absent, id is R.id.caption when
    // the block is left.
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new PostImageBinding((LinearLayout) rootView, container, image, caption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
