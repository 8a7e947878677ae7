/*
 * Holds eleven typed child views of one post_detail tree under a LinearLayout root: category
 * container, icon and label, a timestamp, two badge texts, a web container, a preview image, a
 * progress bar, and gallery and attachment containers. Both inflate overloads produce the tree and
 * return the result of bind. bind looks up each id in declaration order and creates the holder
 * only when every lookup succeeds. Otherwise the id of the first failed lookup is turned into a
 * resource name in a NullPointerException. The root is cast only at the end.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/** Binding of layout post_detail (one post of the online feed). */
public final class PostDetailBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final FrameLayout categoryContainer;

  public final ImageView categoryIcon;

  public final TextView categoryLabel;

  public final TextView timestampText;

  /**
   * importantBadge and czechBadge are plain TextViews; this binding only finds them and sets no
   * visibility or text.
   */
  public final TextView importantBadge;

  public final TextView czechBadge;

  /**
   * Bound as a FrameLayout; its content is not set by this binding.
   */
  public final FrameLayout webContainer;

  public final ImageView previewImage;

  public final ProgressBar progress;

  /**
   * galleryContainer and attachmentContainer are only found here; any children they hold come from
   * the layout or from callers.
   */
  public final LinearLayout galleryContainer;

  public final LinearLayout attachmentContainer;

  private PostDetailBinding(LinearLayout rootView, FrameLayout categoryContainer, ImageView categoryIcon, TextView categoryLabel, TextView timestampText, TextView importantBadge, TextView czechBadge, FrameLayout webContainer, ImageView previewImage, ProgressBar progress, LinearLayout galleryContainer, LinearLayout attachmentContainer) {
    this.rootView = rootView;
    this.categoryContainer = categoryContainer;
    this.categoryIcon = categoryIcon;
    this.categoryLabel = categoryLabel;
    this.timestampText = timestampText;
    this.importantBadge = importantBadge;
    this.czechBadge = czechBadge;
    this.webContainer = webContainer;
    this.previewImage = previewImage;
    this.progress = progress;
    this.galleryContainer = galleryContainer;
    this.attachmentContainer = attachmentContainer;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static PostDetailBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PostDetailBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent true, the root is added to parent after inflation, so parent must be
    // non-null in that case.
    View root = inflater.inflate(R.layout.post_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires all eleven ids below rootView and a LinearLayout root; a view of the wrong class
   * under any id throws ClassCastException at its assignment.
   */
  public static PostDetailBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.categoryContainer;
      FrameLayout categoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (categoryContainer == null) {
        break missingId;
      }

      id = R.id.categoryIcon;
      ImageView categoryIcon = ViewBindings.findChildViewById(rootView, id);
      if (categoryIcon == null) {
        break missingId;
      }

      id = R.id.categoryLabel;
      TextView categoryLabel = ViewBindings.findChildViewById(rootView, id);
      if (categoryLabel == null) {
        break missingId;
      }

      id = R.id.timestampText;
      TextView timestampText = ViewBindings.findChildViewById(rootView, id);
      if (timestampText == null) {
        break missingId;
      }

      id = R.id.importantBadge;
      TextView importantBadge = ViewBindings.findChildViewById(rootView, id);
      if (importantBadge == null) {
        break missingId;
      }

      id = R.id.czechBadge;
      TextView czechBadge = ViewBindings.findChildViewById(rootView, id);
      if (czechBadge == null) {
        break missingId;
      }

      id = R.id.webContainer;
      FrameLayout webContainer = ViewBindings.findChildViewById(rootView, id);
      if (webContainer == null) {
        break missingId;
      }

      id = R.id.previewImage;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.galleryContainer;
      LinearLayout galleryContainer = ViewBindings.findChildViewById(rootView, id);
      if (galleryContainer == null) {
        break missingId;
      }

      id = R.id.attachmentContainer;
      LinearLayout attachmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (attachmentContainer == null) {
        break missingId;
      }

      // Every field passed here has passed its null check, so an instance never holds a null view.
      return new PostDetailBinding((LinearLayout) rootView, categoryContainer, categoryIcon, categoryLabel, timestampText, importantBadge, czechBadge, webContainer, previewImage, progress, galleryContainer, attachmentContainer);
    }
    // For example, if everything up to webContainer exists but previewImage does not, id ends as
    // the previewImage id and the message ends in id/previewImage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
