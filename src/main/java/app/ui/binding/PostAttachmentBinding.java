/*
 * Holds the container, image, nested paid-badge binding and label of one post_attachment tree
 * under a LinearLayout root. inflate builds the tree and bind resolves container, image, the badge
 * view and label in that order. The badge view is wrapped in its own TextItemBinding before the
 * label is looked up. A missing id ends the labelled block and is reported by its resource name in
 * a NullPointerException.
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

/** Binding of layout post_attachment (one video of a post; paidBadge is the included item_paid_badge). */
public final class PostAttachmentBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final FrameLayout container;

  public final ImageView image;

  /**
   * A nested binding, not a view; it wraps the view found under the paidBadge id.
   */
  public final TextItemBinding paidBadge;

  public final TextView label;

  private PostAttachmentBinding(LinearLayout rootView, FrameLayout container, ImageView image, TextItemBinding paidBadge, TextView label) {
    this.rootView = rootView;
    this.container = container;
    this.image = image;
    this.paidBadge = paidBadge;
    this.label = label;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static PostAttachmentBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PostAttachmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches the view; attaching happens below only on request, and then
    // parent must be non-null.
    View root = inflater.inflate(R.layout.post_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PostAttachmentBinding bind(View rootView) {
    int id;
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

      // The badge view is checked for presence here, before the nested binding is built on it.
      id = R.id.paidBadge;
      View paidBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (paidBadgeView == null) {
        break missingId;
      }
      // Any exception thrown by TextItemBinding.bind propagates out of this method, and in that
      // case the label lookup below is never reached.
      TextItemBinding paidBadge = TextItemBinding.bind(paidBadgeView);

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // Reached only after all four checks succeed; the root is cast to LinearLayout here.
      return new PostAttachmentBinding((LinearLayout) rootView, container, image, paidBadge, label);
    }
    // For example, if the badge and image exist but label does not, the message ends in id/label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
