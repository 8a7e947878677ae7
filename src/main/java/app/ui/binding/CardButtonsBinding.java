/*
 * Wraps item_image_grid: it inflates or adopts the root view, resolves eight child views in a
 * fixed order and exposes them as fields for the holder to fill. Both inflate overloads end in
 * bind, so a layout missing any of the eight views throws before a binding object exists.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dornetix.reflex.R;

/**
 * Two issue covers with their action buttons (item_image_grid.xml, the layout of PairCardHolder).
 */
public final class CardButtonsBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final View imageContainer1;

  public final View imageContainer2;

  public final View itemContent1;

  public final View itemContent2;

  public final ImageView mainImage1;

  public final ImageView mainImage2;

  public final FloatingActionButton actionButton1;

  public final FloatingActionButton actionButton2;

  private CardButtonsBinding(LinearLayout rootView, View imageContainer1, View imageContainer2, View itemContent1, View itemContent2, ImageView mainImage1, ImageView mainImage2, FloatingActionButton actionButton1, FloatingActionButton actionButton2) {
    this.rootView = rootView;
    this.imageContainer1 = imageContainer1;
    this.imageContainer2 = imageContainer2;
    this.itemContent1 = itemContent1;
    this.itemContent2 = itemContent2;
    this.mainImage1 = mainImage1;
    this.mainImage2 = mainImage2;
    this.actionButton1 = actionButton1;
    this.actionButton2 = actionButton2;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the root's layout parameters from the XML have no container to resolve
   * against; callers that need them use the three-argument form.
   */
  public static CardButtonsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches the view itself; when attachToParent is true the root is added with
   * addView afterwards, which requires parent to be non-null.
   */
  public static CardButtonsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_image_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookups run in field order and each sets id first. If several views are missing, the
   * exception names the first one, e.g. image_container_2 when both it and action_button_1 are
   * absent.
   */
  public static CardButtonsBinding bind(View rootView) {
    int id;
    // Any break from this block skips the constructor and falls through to the error with id still
    // set to the lookup that failed.
    missingId: {
      id = R.id.image_container_1;
      View imageContainer1 = ViewBindings.findChildViewById(rootView, id);
      if (imageContainer1 == null) {
        break missingId;
      }

      id = R.id.image_container_2;
      View imageContainer2 = ViewBindings.findChildViewById(rootView, id);
      if (imageContainer2 == null) {
        break missingId;
      }

      id = R.id.item_content_1;
      View itemContent1 = ViewBindings.findChildViewById(rootView, id);
      if (itemContent1 == null) {
        break missingId;
      }

      id = R.id.item_content_2;
      View itemContent2 = ViewBindings.findChildViewById(rootView, id);
      if (itemContent2 == null) {
        break missingId;
      }

      id = R.id.main_image_1;
      ImageView mainImage1 = ViewBindings.findChildViewById(rootView, id);
      if (mainImage1 == null) {
        break missingId;
      }

      id = R.id.main_image_2;
      ImageView mainImage2 = ViewBindings.findChildViewById(rootView, id);
      if (mainImage2 == null) {
        break missingId;
      }

      id = R.id.action_button_1;
      FloatingActionButton actionButton1 = ViewBindings.findChildViewById(rootView, id);
      if (actionButton1 == null) {
        break missingId;
      }

      id = R.id.action_button_2;
      FloatingActionButton actionButton2 = ViewBindings.findChildViewById(rootView, id);
      if (actionButton2 == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; a different root type fails here
      // with a ClassCastException instead of the missing-view message.
      return new CardButtonsBinding((LinearLayout) rootView, imageContainer1, imageContainer2, itemContent1, itemContent2, mainImage1, mainImage2, actionButton1, actionButton2);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message shows a
    // readable view name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
